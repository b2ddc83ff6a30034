/*
 * Builds an alert dialog with one text field, plus an optional title, an HTML-rendered message, an
 * icon, preset text and a hint taken from the fragment arguments. newInstance stores those values
 * in a Bundle, and the chained setters then set the listener and the input type. The input type is
 * read when onCreateDialog builds the dialog, so setInputType must be called before the dialog is
 * shown. The Yes and No buttons both go to onClick, which passes the entered text to onSettled or
 * calls onCanceled, then dismisses the dialog.
 */
package us.fc2.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

import us.fc2.talk.R;

public class EditTextDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ICON = "icon_id";
    public static final String KEY_HINT = "hint";
    public static final String KEY_PRESET_VALUE = "value";

    private EditText mEditText;
    private OnTextSettledListener mTextSettledListener;
    /**
     * Holds the instance from the latest newInstance call. The setters return this field rather
     * than the receiver, and it is the same object only when they are chained straight after
     * newInstance.
     */
    private static EditTextDialogFragment mDialogFragment;
    private int mPositiveButtonLabelId;
    private int mNegativeButtonLabelId;
    private int mInputType;

    public static EditTextDialogFragment newInstance(String title, String message, int iconId, String presetValue, String hint) {
        mDialogFragment = new EditTextDialogFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putInt(KEY_ICON, iconId);
        args.putString(KEY_PRESET_VALUE, presetValue);
        args.putString(KEY_HINT, hint);
        mDialogFragment.setArguments(args);
        return mDialogFragment;
    }

    public EditTextDialogFragment setOnTextSettledListener(OnTextSettledListener listener) {
        mTextSettledListener = listener;
        return mDialogFragment;
    }

    public EditTextDialogFragment setInputType(int inputType) {
        mInputType = inputType;
        return mDialogFragment;
    }

    /**
     * These defaults apply unless changed: yes and no button labels from resources, and plain text
     * input.
     */
    public EditTextDialogFragment() {
        mPositiveButtonLabelId = R.string.yes;
        mNegativeButtonLabelId = R.string.no;
        mInputType = InputType.TYPE_CLASS_TEXT;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context c = getSherlockActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(c);
        final Bundle args = getArguments();
        final String title = args.getString(KEY_TITLE);
        if (title!=null && title.length()>0) {
            builder.setTitle(title);
        }
        final String message = args.getString(KEY_MESSAGE);
        if (message!=null && message.length()>0) {
            CharSequence cs = Html.fromHtml(message);
            builder.setMessage(cs);
        }
        // A missing key gives -1, and only positive values are used as a drawable resource id, so
        // 0 or a negative value means no icon.
        final int iconId = args.getInt(KEY_ICON, -1);
        if (iconId>0) {
            builder.setIcon(iconId);
        }
        mEditText = new EditText(c);
        // Applies the type given to setInputType, or the TYPE_CLASS_TEXT default set in the
        // constructor.
        mEditText.setRawInputType(mInputType);
        builder.setView(mEditText);
        final String value = args.getString(KEY_PRESET_VALUE);
        if (value!=null && value.length()>0) {
            mEditText.setText(value);
        }
        String hint = args.getString(KEY_HINT);
        if (hint!=null && hint.length()>0) {
            mEditText.setHint(hint);
        }
        builder.setPositiveButton(mPositiveButtonLabelId, this);
        builder.setNegativeButton(mNegativeButtonLabelId, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The field is read only here, and mEditText stays null until onCreateDialog has
                // run.
                if (mTextSettledListener!=null && mEditText!=null) {
                    String text = mEditText.getText().toString();
                    mTextSettledListener.onSettled(text);
                }
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (mTextSettledListener!=null) {
                    mTextSettledListener.onCanceled();
                }
                dialog.dismiss();
                break;
            // Any other button value is ignored, since the dialog defines only a positive and a
            // negative button.
            default:
                break;
        }
    }

    /**
     * EditTextダイアログ用リスナー
     */
    public interface OnTextSettledListener {
        void onSettled(String text);
        void onCanceled();
    }
}
