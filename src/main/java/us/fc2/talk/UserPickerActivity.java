/*
 * Shows the friend contacts as a checkable list and returns the user ids that were ticked.
 * onCreate builds the list from the intent's optional exclusion array. A parallel boolean array
 * indexed by list position holds each row's checked state, and row taps, checkbox changes and
 * getView all read or write it. The done button gathers the ticked ids into a result intent and
 * finishes, while tapping a row's icon opens a user details dialog. Thumbnails load on a Volley
 * queue that is started and stopped with the activity's resume and pause.
 */
package us.fc2.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import us.fc2.talk.data.Contact;
import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.util.Logger;

public class UserPickerActivity extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String EXTRA_TITLE               = "title";
	/**
	 * Optional string array of user ids to leave out of the list; when it is absent, every friend
	 * contact is listed.
	 */
	public static final String EXTRA_EXCEPT_USER_ID_ARRAY = "except_users";
	/**
	 * Key under which the picked user ids come back in the result intent.
	 */
	public static final String EXTRA_PICKED_USER_ID_ARRAY = "picked_users";

	private MultipleChoiceContactAdapter mAdapter;
	private ListView          mListView;
	/**
	 * One entry per contact in mContactList, in the same order. It is sized in createAdapter and
	 * never resized, so the two must stay in step.
	 */
	private boolean[]         mCheckStates;
	private List<Contact>     mContactList;

	/**
	 * Ids of layout views that get this activity as their click listener; onClick dispatches on
	 * them.
	 */
	private static int[]sActionIds = new int[]{
		R.id.btn_done,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_picker);

		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null) {
			ab.setTitle(title);
		}

		mListView = (ListView)findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		for (int id : sActionIds) {
			findViewById(id).setOnClickListener(this);
		}

		createAdapter();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.resumeLoading();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.pauseLoading();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doneFlag = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			doneFlag = true;
			break;
		}
		return doneFlag ? doneFlag : super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			collectChoiceUser();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.d("+ onItemClick(AdapterView<?>, View, int, long)");

		if (position != ListView.INVALID_POSITION) {
			// Flips the stored state, then invalidates the list so getView rebinds each visible
			// checkbox from mCheckStates; the checkbox view itself is not touched here.
			mCheckStates[position] = mCheckStates[position] ? false : true;
			mAdapter.notifyDataSetInvalidated();
		}
	}

	private void createAdapter() {
		String[] exceptUsers = getIntent().getStringArrayExtra(EXTRA_EXCEPT_USER_ID_ARRAY);

		// With no exclusion array the unfiltered lookup is used. A null result below is replaced
		// by an empty list so the sizing and loops still work, and an empty list swaps the list
		// view for the empty-state text.
		if (exceptUsers == null) {
			mContactList = Fc2Talk.talk.getFriendContacts();
		} else {
			mContactList = Fc2Talk.talk.getFriendContacts(exceptUsers);
		}

		if (mContactList == null) {
			mContactList = new ArrayList<Contact>();
		}

		if (mContactList.isEmpty()) {
			findViewById(R.id.list).setVisibility(View.INVISIBLE);
			findViewById(R.id.text_empty).setVisibility(View.VISIBLE);
		}

		// Allocated only after the contact list is final, so index i always refers to
		// mContactList.get(i); every entry starts unchecked.
		mCheckStates = new boolean[mContactList.size()];
		mAdapter     = new MultipleChoiceContactAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void collectChoiceUser() {
		List<String> resultList = new ArrayList<String>();
		// Walks positions in list order, so the picked ids keep display order; for example, states
		// [true, false, true] yield the ids of contacts 0 and 2.
		for (int i = 0, end = mCheckStates.length; i < end; ++i) {
			if (mCheckStates[i]) {
				Contact contact = mContactList.get(i);
				resultList.add(contact.getUserId());
				Logger.d("  selected user : " + contact.getUserName());
			}
		}
		String[] pickedUsers = resultList.toArray(new String[0]);

		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_PICKED_USER_ID_ARRAY, pickedUsers);
		// With nothing ticked no result is set, so the caller gets the default cancelled result
		// and no id array.
		if (resultList.size() > 0) {
			setResult(RESULT_OK, resultIntent);
		}
		finish();
	}

	/**
	 * Cached on each recycled row view through setTag. request keeps the pending thumbnail load so
	 * it can be cancelled when the row is rebound.
	 */
	static class ViewHolder {
		ImageLoader.ImageContainer request;
		TextView nameView;
		TextView statusView;
		ImageView iconView;
		CheckBox checkBox;
	}

	class MultipleChoiceContactAdapter extends BaseAdapter {
		private LayoutInflater mInflator;
		private RequestQueue mQueue;
		private ImageLoader mImageLoader;

		public MultipleChoiceContactAdapter() {
			mInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mQueue = Volley.newRequestQueue(getApplicationContext());
			mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
		}

		/**
		 * Shared by all row checkboxes. The row is looked up from the view's current list position
		 * rather than stored, so it stays correct after recycling.
		 */
		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Logger.d("+ onCheckedChanged(CompoundButton, boolean)");
				int position = mListView.getPositionForView(buttonView);
				if (position != ListView.INVALID_POSITION) {
					mCheckStates[position] = isChecked;
				}
			}
		};

		/**
		 * Bound to each row's icon; it opens the details dialog for the contact at the icon's
		 * current position.
		 */
		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("+ onClick(View)");
				int position = mListView.getPositionForView(v);
				if (position != ListView.INVALID_POSITION) {
					Contact contact = mContactList.get(position);
					String userId = contact.getUserId();
					UserDataDialogFragment fragment = UserDataDialogFragment.newInstance(userId);
					if (fragment != null) {
						fragment.show(getSupportFragmentManager(), "tag");
					}
				}
			}
		};

		@Override
		public int getCount() {
			return mContactList == null ? -1 : mContactList.size();
		}

		@Override
		public Object getItem(int position) {
			return mContactList == null ? null : mContactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View inflatedView;
			if (convertView == null) {
				holder = new ViewHolder();
				inflatedView = mInflator.inflate(R.layout.contact_multiple_choice_row, null);
				holder.nameView   = (TextView)  inflatedView.findViewById(R.id.text_name);
				holder.statusView = (TextView)  inflatedView.findViewById(R.id.text_status);
				holder.iconView   = (ImageView) inflatedView.findViewById(R.id.image_icon);
				holder.iconView.setOnClickListener(mOnClickListener);
				holder.checkBox   = (CheckBox)  inflatedView.findViewById(R.id.check_selected);
				inflatedView.setTag(holder);
			} else {
				inflatedView = convertView;
				holder = (ViewHolder)inflatedView.getTag();
			}

			// A recycled row may still be loading the previous contact's image; cancelling it
			// keeps that image off this row's icon.
			if (holder.request != null) {
				holder.request.cancelRequest();
			}

			Contact contact = mContactList.get(position);

			// Get thumbnail url and load thumbnail
			String thumbnailUrl = contact.getThumbnailUrl();

			// thumbnail
			if (thumbnailUrl != null && thumbnailUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
				// Only URLs matching the http, https or ftp pattern are loaded. The listener shows
				// the default contact picture both while loading and on error.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconView, R.drawable.ic_contact_picture, R.drawable.ic_contact_picture);
				holder.request = mImageLoader.get(thumbnailUrl, listener);
			} else {
				// With no loadable URL, the default picture is shown and request is cleared, so
				// the next rebind has nothing to cancel.
				holder.iconView.setImageResource(R.drawable.ic_contact_picture);
				holder.request = null;
			}

			// name
			String name = contact.getUserName();
			holder.nameView.setText(name);

			// status
			String statusComment = contact.getStatusComment();
			// The literal string "null" is treated like a missing comment and hides the status
			// line.
			if (statusComment == null || "null".equals(statusComment) || statusComment.length() == 0) {
				holder.statusView.setVisibility(View.GONE);
			} else {
				holder.statusView.setText(statusComment);
				holder.statusView.setVisibility(View.VISIBLE);
			}

			// checkbox
			holder.checkBox.setOnCheckedChangeListener(null);
			// setChecked runs with the listener just removed, so restoring a recycled checkbox
			// cannot fire onCheckedChanged and overwrite mCheckStates. Reattaching it on the next
			// line lets later user taps reach the array.
			holder.checkBox.setChecked(mCheckStates[position]);
			holder.checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);

			return inflatedView;
		}

		/**
		 * Called from onResume and onPause so thumbnail requests only run while the activity is in
		 * front.
		 */
		public void resumeLoading() {
			mQueue.start();
		}

		public void pauseLoading() {
			mQueue.stop();
		}
	}
}
