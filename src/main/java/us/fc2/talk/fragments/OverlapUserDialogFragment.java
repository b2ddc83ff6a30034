/*
 * Shows the contacts of a supplied ContactAdapter as a list inside a dialog. Tapping an entry
 * opens UserDataDialogFragment for that contact and closes this dialog. The adapter must be set
 * through newInstance or setAdapter before the dialog is built. Its loading pauses and resumes
 * with the fragment, and its pending requests are cancelled whenever the dialog closes, whether by
 * dismiss or by cancel.
 */
package us.fc2.talk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import us.fc2.talk.R;
import us.fc2.talk.data.Contact;
import us.fc2.talk.view.ContactAdapter;

public class OverlapUserDialogFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener {
	private View mParentView = null;
	private ContactAdapter mAdapter = null;
	
	
	public static OverlapUserDialogFragment newInstance(ContactAdapter adapter) {
		OverlapUserDialogFragment instance = new OverlapUserDialogFragment();
		instance.setAdapter(adapter);
		return instance;
	}
	
	public void setAdapter(ContactAdapter adapter) {
		mAdapter = adapter;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent because the AlertDialog takes it as its content
		// view.
		mParentView = inflator.inflate(R.layout.map_overlay_list, null);
		ListView listView = (ListView) mParentView.findViewById(R.id.overlay_list);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setView(mParentView);
		Dialog dlg = builder.create();
		// A touch outside the dialog cancels it, and that path reaches onCancel rather than
		// dismiss.
		dlg.setCanceledOnTouchOutside(true);
		
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		return dlg;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Contact contact = mAdapter.getContact(pos);
		UserDataDialogFragment uddf = null;
		String uid = contact.getUserId();
		// A contact without a user id still opens a user dialog, but through the no-argument
		// newInstance.
		if(uid == null) {
			uddf = UserDataDialogFragment.newInstance();
		}
		else {
			uddf = UserDataDialogFragment.newInstance(uid);
		}
		if(uddf != null) {
			uddf.show(getFragmentManager(), "user");
		}
		// The user dialog is shown before this one closes, and dismiss also cancels the adapter's
		// pending requests.
		dismiss();
	}
	

	@Override
	public void dismiss() {
		// Requests are cancelled before the superclass closes the dialog.
		mAdapter.cancelRequestAll();
		super.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel by back or outside touch does not pass through dismiss().
		mAdapter.cancelRequestAll();
		super.onCancel(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter can be null if neither newInstance nor setAdapter supplied one.
		if(mAdapter != null) {
			mAdapter.resumeLoading();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mAdapter != null) {
			mAdapter.pauseLoading();
		}
	}
}
