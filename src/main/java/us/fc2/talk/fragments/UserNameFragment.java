/*
 * Wizard step for entering the user name. The field is filled from a restored value or from the
 * account name. A name must pass both a local rule check (Account.isValidName) and a remote
 * NG-word check. needRequestCheckRemote stays true until a check response arrives.
 * requestCheckRemote sends the text and stores the wizard's listener. onCallFinished either
 * reports OK or shows an error dialog whose button reports CANCELED. Any edit to the field resets
 * the check state, so changed text is checked again. onPause cancels a pending request.
 */
package us.fc2.talk.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import us.fc2.talk.ApiCaller;
import us.fc2.talk.ErrorHandler;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WizardActivity;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.FragmentFinishListener;

public class UserNameFragment extends AbsWizardFragment
        implements RequestCallback {

    public static final String TAG_FRAGMENT = "UserNameFragment";

    private EditText mNameView;
    private String mNameValue;

    // for NG Word check
    private boolean mRequestedNgWordCheck = false;
    /**
     * True only when the last check response was not "NG". isValid blocks when a response arrived
     * but this flag is false.
     */
    private boolean mCompleteNgWordCheck = false;
    /**
     * Reason text from the last NG response. It is shown both in the dialog and as the field error
     * in onInvalid.
     */
    private String mNgWordReasonString = null;
    /**
     * Set by requestCheckRemote and called from onCallFinished, onException and the error dialog.
     * requestCheckRemote must therefore run before any of those callbacks.
     */
    private FragmentFinishListener mListener;
    /**
     * Outstanding check request. It is cleared when a response or exception arrives, and cancelled
     * in onPause.
     */
    private Request mRequest = null;


    public UserNameFragment() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
     * , android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wizard_user_name, null);

        mNameView = (EditText) v.findViewById(R.id.field_name);

        // mNameValue holds a name restored before the view existed. It is applied once and
        // cleared, so a later view creation falls back to the account name.
        if (mNameValue != null) {
            mNameView.setText(mNameValue);
            mNameValue = null;
        } else {
            mNameView.setText(Fc2Talk.account.getName());
        }
        mNameView.addTextChangedListener(new TextWatcher() {

            // TextWatcherの実装
            @Override
            public void afterTextChanged(Editable arg0) {
                // Any edit makes needRequestCheckRemote true again and removes the NG block in
                // isValid and onInvalid, so the edited name is checked again.
                mRequestedNgWordCheck = false;
                mCompleteNgWordCheck = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        return v;
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#isEnabled(us.fc2.talk.
     * WizardActivity)
     */
    @Override
    public boolean isEnabled(WizardActivity activity) {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.fragments.AbsWizardFragment#isValid()
     */
    @Override
    public boolean isValid() {

        // Trace: before any response both flags are false, so only the local rule applies. After
        // an NG response the flags are true and false, so the step is invalid whatever the text.
        // After an OK response both are true, so only the local rule applies.
        if (mRequestedNgWordCheck && !mCompleteNgWordCheck) {
            return false;
        }

        String name = getTextValue();
        // getTextValue returns null when there is no view, and that null is passed to the local
        // rule check as is.
        return Account.isValidName(name);
    }

    @Override
    public void onInvalid() {
        View v = getView();
        if (v == null)
            return;

        EditText nameEdit = (EditText) v.findViewById(R.id.field_name);

        // Uses the same condition as isValid, so the error shown matches the reason validation
        // failed: the server's NG reason or the local rule's message.
        if (mRequestedNgWordCheck && !mCompleteNgWordCheck) {
            // NG Word Error
            nameEdit.setError(mNgWordReasonString);
        } else {
            String name = getTextValue();
            String msg = Account.getNameErrorMessage(getActivity(), name);

            nameEdit.setError(msg);
        }
        nameEdit.requestFocus();
    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#getValues()
     */
    @Override
    public Map<String, String> getValues() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uName", getTextValue());
        return map;
    }

    /**
     * Returns null when the view is gone. The view check guards the use of mNameView.
     */
    private String getTextValue() {
        String name = null;
        View v = getView();
        if (v != null) {
            name = mNameView.getText().toString();
        }

        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        View v = getView();

        if (v != null) {
            mNameView.setError(null);
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Cancels the outstanding name check, if one is pending.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.fragments.AbsWizardFragment#needRequestCheckRemote()
     */
    @Override
    public boolean needRequestCheckRemote() {
        // True until a check response has arrived for the current text.
        return !mRequestedNgWordCheck;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.fragments.AbsWizardFragment
     * #requestCheckRemote(us.fc2.util.FragmentFinishListener)
     */
    @Override
    public void requestCheckRemote(FragmentFinishListener listener) {
        // Request code 0 is the only case onCallFinished handles.
        ApiCaller caller = new ApiCaller(Fc2Talk.account);

        mRequest = caller.checkUserInputText(0, this,
                ApiCaller.NgWordCheckType.NAME, getTextValue());
        mListener = listener;

    }

    /*
     * (non-Javadoc)
     * 
     * @see us.fc2.talk.fragments.AbsWizardFragment#restoreValues(android.os.
     * Bundle)
     */
    @Override
    public void restoreValues(Bundle params) {
        // With a view, the field is written directly. Without one, the value waits in mNameValue
        // for onCreateView.
        if (getView() != null) {
            mNameView.setText(params.getString("uName"));
        } else {
            mNameValue = params.getString("uName");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.api.v1.RequestCallback#onCallFinished(int, us.fc2.talk.api.v1
     * .Response)
     */
    @Override
    public void onCallFinished(int requestCode, Response response) {
        mRequest = null;
        switch (requestCode) {
        case 0: // Check Text
            mRequestedNgWordCheck = true;

            String status = response.getStringValue("status");

            // Only an exact "NG" status counts as a failure. A missing status or any other value
            // is treated as passing.
            if (status != null && status.equals("NG")) {
                mNgWordReasonString = response.getStringValue("reason");
                mCompleteNgWordCheck = false;

                showErrorDialog(mNgWordReasonString);
            } else {
                mCompleteNgWordCheck = true;
                mListener.onFragmentFinish(
                        FragmentFinishListener.Result.OK, null);
            }

            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * us.fc2.talk.api.v1.RequestCallback#onException(int, us.fc2.talk.api.v1.
     * Response)
     */
    @Override
    public void onException(int requestCode, Response response) {
        mRequest = null;
        // The listener is told CANCELED before the activity check, so the wizard is always
        // informed even when no dialog can be shown. The check flags are left unchanged, so a new
        // check will be requested.
        mListener.onFragmentFinish(FragmentFinishListener.Result.CANCELED, null);
        if (getSherlockActivity() == null) {
            return;
        }

        ErrorHandler.getInstance().showErrorDialog(this,
                response.getException());
    }

    /**
     * エラーダイアログ表示.
     * 
     * @param errMsg
     */
    private void showErrorDialog(String errMsg) {
        // Shows the NG reason. Its OK button reports CANCELED so the wizard stays on this step for
        // the user to re-enter the name.
        final AlertDialogFragment adf = AlertDialogFragment.newInstance(
                getString(R.string.dlg_title_error_input), errMsg,
                android.R.drawable.ic_dialog_alert);

        // The dialog is dismissed on pause.
        adf.setOnPauseDismiss(true);
        adf.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    /*
                     * (non-Javadoc)
                     * 
                     * @see
                     * android.content.DialogInterface.OnClickListener#onClick
                     * (android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // 再入力
                        mListener.onFragmentFinish(
                                FragmentFinishListener.Result.CANCELED, null);
                    }
                });
        adf.show(getFragmentManager(), "error_dialog");
    }

}
