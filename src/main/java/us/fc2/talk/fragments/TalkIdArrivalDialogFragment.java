/*
 * Shows a dialog with a register button and an OK button, and reports the user's choice to a
 * FragmentFinishListener. OK reports Result.OK with RESULT_OK. The register button opens
 * AccountSettingsActivity with mode 1 and reports Result.OK with RESULT_TRY_NOW. A pause reports
 * CANCELED unless one of these results was already sent, because the listener is cleared after
 * each of them. dismiss closes the dialog only while the activity is not finishing and the
 * fragment is resumed.
 */
package us.fc2.talk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import us.fc2.talk.AccountSettingsActivity;
import us.fc2.talk.R;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.Logger;

public class TalkIdArrivalDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	/**
	 * These codes are put into the result intent under RESULT_TAG.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCEL = 1;
	public static final int RESULT_TRY_NOW = 2;
	public static final String RESULT_TAG = "result";
	
    private View mParentView;
	/**
	 * Each id listed here gets this fragment as its click listener in onCreateDialog, so each must
	 * exist in the talkid_arrival layout.
	 */
	private static int[] sActionIds = {
		R.id.btn_talkid_regist,
	};
	private FragmentFinishListener mFinishListener;
	
	public static TalkIdArrivalDialogFragment newInstance() {
		TalkIdArrivalDialogFragment instance = new TalkIdArrivalDialogFragment();
		return instance;
	}
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logger.d("TalkIdArrivalDialogFragment : onCreateDialog.");
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParentView = inflator.inflate(R.layout.talkid_arrival, null);
        int count = sActionIds.length;
        for(int i = 0; i < count; i++) {
        	int id = sActionIds[i];
        	// findViewById returns null for an id missing from the layout, and the next line then
        	// fails.
        	View btn = mParentView.findViewById(id);
        	btn.setOnClickListener(this);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setView(mParentView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mFinishListener != null) {
	            	Intent intent = new Intent();
	            	intent.putExtra(RESULT_TAG, RESULT_OK);
	            	mFinishListener.onFragmentFinish(FragmentFinishListener.Result.OK, intent);
	            	// Clearing the listener keeps the later onPause from also reporting CANCELED.
	            	mFinishListener = null;
	            }
				dismiss();
			}
        });
        Dialog dlg = builder.create();
        return dlg;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// getResourceEntryName turns the numeric id into its resource name for the log.
		Logger.d("+ onClick(View) : id = " + getResources().getResourceEntryName(id));
		if(id == R.id.btn_talkid_regist) {
			Intent intent = new Intent(this.getSherlockActivity(), AccountSettingsActivity.class);
			intent.putExtra("mode", 1);
			// The activity is started before the result is reported and before the dialog closes,
			// with request code 0.
			startActivityForResult(intent, 0);
			if(mFinishListener != null) {
            	Intent resultIntent = new Intent();
            	resultIntent.putExtra(RESULT_TAG, RESULT_TRY_NOW);
            	mFinishListener.onFragmentFinish(FragmentFinishListener.Result.OK, resultIntent);
            	mFinishListener = null;
            }
			dismiss();
		}
	}
	
	/**
	* 一時停止時はキャンセルを通知してダイアログを閉じる
	*/
	@Override
	public void onPause() {
		super.onPause();
		// CANCELED is sent on pause unless OK or TRY_NOW was already reported, since the
		// listener is cleared once another result has been sent.
		if(mFinishListener != null) {
			// A cancel carries no intent, so the listener receives null.
			mFinishListener.onFragmentFinish(FragmentFinishListener.Result.CANCELED, null);
		}
		// 閉じる
		dismiss();
	}

	/** 問い合わせ結果を通知するリスナをセット */
	public void setFragmentFinishListener(FragmentFinishListener listener) {
		// Replaces any earlier listener, and only the current one gets results.
		mFinishListener = listener;
	}


	@Override
	public void dismiss() {
		SherlockFragmentActivity activity = getSherlockActivity();

		// アクティビティがfinish状態でなく、フラグメントがresume中のときだけ閉じる
		if(activity != null && !activity.isFinishing() && isResumed()) {
			super.dismiss();
		}
	}
}
