/*
 * Shows a small dialog summarizing one website placed on the map. newInstance copies the site's
 * fields into the fragment arguments, and onCreateDialog inflates the layout and fills it from
 * those arguments. Tapping anywhere on the content forwards the same arguments to
 * WebsiteDetailActivity under the same keys, then closes the dialog.
 */
package us.fc2.talk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fc2.util.shortTime.ShortTimeAgo;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.WebsiteDetailActivity;
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.talk.data.WebsiteOnMap;

public class WebsiteDataDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	/**
	 * Each flag is a distinct power of two, so several can be combined in one int with bitwise OR.
	 */
	public static final int FLAG_FRIEND_REQUEST = 1;
	public static final int FLAG_START_TALK = 2;
	public static final int FLAG_CURRENT_LOCATION = 4;
	public static final int FLAG_SHOW_PROFILE = 8;
	public static final int FLAG_SHOW_MY_PROFILE = 16;
	public static final int FLAG_SEX_INDICATOR = 32;

	/**
	 * These keys name both the dialog arguments and the extras sent to the detail screen, so both
	 * sides read the same names.
	 */
	public static final String KEY_ID = "wsId";
	public static final String KEY_TITLE = "title";
	public static final String KEY_OWNER_NAME = "uName";
	public static final String KEY_OWNER_ID = "uId";
	public static final String KEY_CATEGORY_ID = "wscId";
	public static final String KEY_URL = "siteUrl";
	public static final String KEY_THUMB_URL = "thmUrl";
	public static final String KEY_LAST_UPDATED = "wsUpdated";

	public static WebsiteDataDialogFragment newInstance(WebsiteOnMap site) {
		WebsiteDataDialogFragment fragment = new WebsiteDataDialogFragment();

		Bundle args = new Bundle();
		// Site and owner ids are stored as strings, but the category id stays an int and the
		// update time a long; onClick copies each with the same type.
		args.putString(KEY_ID, Integer.toString(site.getId()));
		args.putString(KEY_TITLE, site.getTitle());
		args.putString(KEY_OWNER_NAME, site.getOwnerName());
		args.putString(KEY_OWNER_ID, Integer.toString(site.getOwnerUserId()));
		args.putInt(KEY_CATEGORY_ID, site.getCategoryId());
		args.putString(KEY_URL, site.getUrl());
		args.putString(KEY_THUMB_URL, site.getThumbnailUrl());
		args.putLong(KEY_LAST_UPDATED, site.getSettingUpdateTime());
		fragment.setArguments(args);

		return fragment;
	}

	private View mParentView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// レイアウト設定
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mParentView = inflater.inflate(R.layout.website_data_dialog, null);
		// The click listener is on the root view, so a tap anywhere inside the content opens the
		// detail screen.
		mParentView.setOnClickListener(this);

		AlertDialog.Builder dlg = new AlertDialog.Builder(getSherlockActivity());
		dlg.setView(mParentView);

		applyWebsiteData();

		AlertDialog ad = dlg.create();
		ad.setCanceledOnTouchOutside(true);

		return ad;
	}

	private void applyWebsiteData() {
		if (mParentView != null) {
			ImageView iconView = (ImageView)mParentView.findViewById(R.id.image_website_icon);
			ImageView clockView = (ImageView)mParentView.findViewById(R.id.image_clock);
			TextView nameView = (TextView)mParentView.findViewById(R.id.text_website_name);
			TextView ownerNameView = (TextView)mParentView.findViewById(R.id.text_owner_name);
			TextView categoryNameView = (TextView)mParentView.findViewById(R.id.text_category);
			TextView checkInView = (TextView)mParentView.findViewById(R.id.text_last_check_in);
			String checkIn = null;

			Bundle args = getArguments();

			int categoryId = args.getInt(KEY_CATEGORY_ID);
			// The category is looked up by the id stored in the arguments, and its name and
			// list-style icon are shown.
			WebsiteCategory category = Fc2Talk.websiteCategoryManager.findCategoryById(categoryId);
			Bitmap categoryIcon = category.getIcon(WebsiteCategory.IconType.SETTING_LIST);

			String name = args.getString(KEY_TITLE);
			String ownerName = args.getString(KEY_OWNER_NAME);
			long time = args.getLong(KEY_LAST_UPDATED);
			// An update time of 0 means there is none, so no relative time is built and the clock
			// row is hidden.
			if (time != 0) {
				checkIn = ShortTimeAgo.getShortTime(getActivity(), time);
			}

			categoryNameView.setText(category.getName());
			// Without an icon, the layout's default image stays.
			if (categoryIcon != null) {
				iconView.setImageBitmap(categoryIcon);
			}
			nameView.setText(name);
			if (ownerName != null) {
				ownerNameView.setText(ownerName);
			}
			if (checkIn != null) {
				checkInView.setText(checkIn);
				checkInView.setVisibility(View.VISIBLE);
				clockView.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the row's space, so the dialog's layout does
				// not shift.
				checkInView.setVisibility(View.INVISIBLE);
				clockView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Bundle args = getArguments();

		Intent intent = new Intent(getActivity(), WebsiteDetailActivity.class);
		intent.putExtra(KEY_ID, args.getString(KEY_ID));
		intent.putExtra(KEY_TITLE, args.getString(KEY_TITLE));
		intent.putExtra(KEY_OWNER_NAME, args.getString(KEY_OWNER_NAME));
		intent.putExtra(KEY_OWNER_ID, args.getString(KEY_OWNER_ID));
		intent.putExtra(KEY_CATEGORY_ID, args.getInt(KEY_CATEGORY_ID));
		intent.putExtra(KEY_URL, args.getString(KEY_URL));
		intent.putExtra(KEY_THUMB_URL, args.getString(KEY_THUMB_URL));
		intent.putExtra(KEY_LAST_UPDATED, args.getLong(KEY_LAST_UPDATED));

		if (intent != null) {
			startActivity(intent);
			// Dismisses after starting the detail screen, so the dialog does not remain behind it.
			dismiss();
		}
	}
}
