/*
 * Shows the app settings menu as a list and routes each tap either to a settings activity or to a
 * built-in action: the store review page, a share chooser to recommend the app, or the help page.
 * onCreateView builds the shown list from the static element table and skips the review entry when
 * Fc2Talk.strayCat is true. It also records the shown positions of the three built-in actions in
 * static indices, which onItemClick compares against. Account settings is opened for a result, and
 * onActivityResult may then end the app or restart it at the splash screen.
 */
package us.fc2.talk.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import us.fc2.net.Servers;
import us.fc2.talk.AboutActivity;
import us.fc2.talk.AccountSettingsActivity;
import us.fc2.talk.AppHelpActivity;
import us.fc2.talk.BaseContentActivity;
import us.fc2.talk.BlogpartsSettingsActivity;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.FriendsManagementActivity;
import us.fc2.talk.LocationSettingsActivity;
import us.fc2.talk.MyProfileActivity;
import us.fc2.talk.NotificationSettingsActivity;
import us.fc2.talk.OfficialAppActivity;
import us.fc2.talk.PrivacySettingsActivity;
import us.fc2.talk.PurchaseSettingsActivity;
import us.fc2.talk.R;
import us.fc2.talk.SplashLogoActivity;
import us.fc2.talk.TalkRoomSettingsActivity;
import us.fc2.util.Logger;

/**
 * 
 * アプリ設定のフラグメントクラス。
 *
 */
public class AppSettingsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * アカウント設定から戻ってきたことを表す結果値。
	 */
	public static final int RESULT_ALL_FINISH = 2;
	/**
	 * Result from account settings that ends the app and also relaunches the splash screen; see
	 * onActivityResult.
	 */
	public static final int RESULT_RETURN_SPLASH = 3;

	/**
	 * リクエストコード。
	 */
	private static final int REQUEST_ACCOUNT_SETTINGS = 1001;

	/**
	 * Menu entries in display order; a null activity marks an entry that onItemClick handles
	 * itself instead of launching an activity.
	 */
	private static final SettingElement [] sSettingElements = {
		new SettingElement (R.string.account_settings, AccountSettingsActivity.class),
		new SettingElement (R.string.point_settings, PurchaseSettingsActivity.class),
		new SettingElement (R.string.profile_settings, MyProfileActivity.class),
		new SettingElement (R.string.location_settings, LocationSettingsActivity.class),
		new SettingElement (R.string.privacy_settings, PrivacySettingsActivity.class),
		new SettingElement (R.string.blogparts_setting, BlogpartsSettingsActivity.class),
		new SettingElement (R.string.friends_management, FriendsManagementActivity.class),
		new SettingElement (R.string.talk_settings, TalkRoomSettingsActivity.class),
		new SettingElement (R.string.notification_settings, NotificationSettingsActivity.class),
		new SettingElement (R.string.about_application, AboutActivity.class),
		new SettingElement (R.string.write_review, null),
		new SettingElement (R.string.pref_title_recommended_apps, null),
		new SettingElement (R.string.pref_group_help, null),
		new SettingElement (R.string.fc2_apps, OfficialAppActivity.class)
	};

	/**
	 * These are positions in the shown list, not in sSettingElements, so they shift when an entry
	 * is skipped; they are static and rewritten by each onCreateView, and -1 never matches a real
	 * list position.
	 */
	private static int INDEX_WRITE_REVIEW = -1;
	private static int INDEX_RECOMMENDED_APPS = -1;
	private static int INDEX_HELP = -1;

	/** リストに表示している設定項目。 */
	private ArrayList<SettingElement> mShownElements;

	/**
	 * 設定項目を各レイアウトへセットするメソッド。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.i("+ onCreateView(LayoutInflater, ViewGroup, Bundle)");

		View parent = inflater.inflate(R.layout.common_list, null);

		int length = sSettingElements.length;
		ArrayList<String> labels = new ArrayList<String>();
		mShownElements = new ArrayList<SettingElement>();
		for (int i = 0; i < length; ++i) {

			// * strayCat の場合、「Write a review」は非表示に
			if( Fc2Talk.strayCat == true ){
				// Skipping here removes the entry from both labels and mShownElements, which keeps
				// the two lists aligned with adapter positions.
				if( sSettingElements[i].mLabelId == R.string.write_review )
					continue;
			}
			
			// Recorded before the add, so labels.size() is the position this entry is about to
			// get; for example, with strayCat true the review entry at array index 10 is skipped,
			// so recommended apps lands at 10 and help at 11 instead of 11 and 12.
			if (sSettingElements [i].mLabelId == R.string.pref_title_recommended_apps) {
				INDEX_RECOMMENDED_APPS = (int) labels.size ();
			} else if ( sSettingElements[i].mLabelId == R.string.write_review) {
				INDEX_WRITE_REVIEW = (int) labels.size ();
			} else if (sSettingElements [i].mLabelId == R.string.pref_group_help) {
				INDEX_HELP = (int) labels.size ();
			}

			labels.add(getString(sSettingElements[i].mLabelId));
			mShownElements.add(sSettingElements[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1, labels);
		ListView lv = (ListView) parent.findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		return parent;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		Tracker tracker = Fc2Talk.getTracker ( Fc2Talk.TrackerName.APP_TRACKER );
		tracker.setScreenName(getClass().getCanonicalName());
		tracker.send( new HitBuilders.AppViewBuilder ().build() );
	}

	/**
	 * アカウント設定から戻るときの処理を行うメソッド。
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("# onActivityResult(int, int, Intent)");

		super.onActivityResult(requestCode, resultCode, data);
		// Only results from account settings are handled; other request codes and unknown result
		// codes do nothing.
		if (requestCode == REQUEST_ACCOUNT_SETTINGS) {
			switch (resultCode) {
			case RESULT_ALL_FINISH:
				((BaseContentActivity) getActivity()).finishMyApplication();
				break;
			case RESULT_RETURN_SPLASH:
				((BaseContentActivity) getActivity()).finishMyApplication();
				// The splash screen is started right after finishMyApplication, so the app comes
				// back at its start.
				Intent intent = new Intent(getActivity(), SplashLogoActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * リストがクリックされたときの処理を行うメソッド。
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Compared with the full table length; the shown list is never longer, because entries are
		// only ever skipped.
		if (position < sSettingElements.length) {

			if (position == INDEX_WRITE_REVIEW) {
				Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
				Intent myAppStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
				// If no app handles the market URI, the exception is printed and the analytics
				// event is still sent.
				try {
				    startActivity(myAppStoreIntent);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace ();
				}

				Tracker tracker = Fc2Talk.getTracker ( Fc2Talk.TrackerName.APP_TRACKER );
				tracker.send( new HitBuilders.EventBuilder("App Settings", "Clicked").setLabel( "Write Review" ).setValue( 0 ).build());

			} else if (position == INDEX_RECOMMENDED_APPS) {
				final String text = String.format (getString (R.string.mail_recommended_body), Fc2Talk.account.getName ());
				final String title = getString (R.string.mail_recommended_title) ;
				Intent recommended = new Intent (Intent.ACTION_SEND);
				recommended.setType ("text/plain");
				recommended.putExtra (Intent.EXTRA_TEXT, text);
				recommended.putExtra (Intent.EXTRA_SUBJECT, title);
				try {
					startActivity (Intent.createChooser(recommended, ""));
				} catch(ActivityNotFoundException e){
					e.printStackTrace();
				}

				Tracker tracker = Fc2Talk.getTracker ( Fc2Talk.TrackerName.APP_TRACKER );
				tracker.send( new HitBuilders.EventBuilder("App Settings", "Clicked").setLabel( "Recommended Apps" ).setValue( 0 ).build());

			} else if (position == INDEX_HELP) {
				startHelp();

			} else {
				// Looked up in mShownElements, not sSettingElements, because the position counts
				// only the shown entries.
				Class<?> activity = mShownElements.get(position).mActivity;
				Intent intent = new Intent(getActivity(), activity);
				// Account settings is opened for a result so that its RESULT_ALL_FINISH or
				// RESULT_RETURN_SPLASH reaches onActivityResult.
				if (activity == AccountSettingsActivity.class) {
					startActivityForResult(intent, REQUEST_ACCOUNT_SETTINGS);
				} else if (activity != null) {
					startActivity(intent);
				} else {
					Logger.e("Cannot start activity : position = " + position);
				}
			}
		}
	}

	/**
	 * Opens the help page, resolved through Servers.getApiUri, in AppHelpActivity, passing the
	 * title string resource and a no_reload flag as extras.
	 */
	private void startHelp() {
		Uri uri = Servers.getApiUri(getString(R.string.url_top_help_page));
		Intent intent = new Intent (getSherlockActivity (), AppHelpActivity.class);
		intent.setData(uri);
		intent.putExtra("extra_title", R.string.pref_group_help);
		intent.putExtra("no_reload", true);
		startActivity(intent);
	}

	/**
	 * 設定項目のデータを表現する設定要素クラス。
	 *
	 */
	private static class SettingElement {

		/** 表示名。 */
		public final int mLabelId;

		/** アクティビティークラス。 */
		public final Class<?> mActivity;

		/**
		 * コンストラクター。
		 * @param labelId 表示名
		 * @param activity アクティビティークラス
		 */
		public SettingElement(int labelId, Class<?> activity) {
			mLabelId = labelId;
			mActivity = activity;
		}
	}
}
