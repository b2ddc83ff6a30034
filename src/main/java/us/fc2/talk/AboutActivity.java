package us.fc2.talk;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fc2.util.versioncheck.VersionCheck;
import com.fc2.util.versioncheck.VersionCheckCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.GooglePlayServicesUtil;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.fragments.TermOfServiceDialogFragment;
import us.fc2.talk.fragments.VersionupProgressDialogFragment;
import us.fc2.util.AlertDialogFragment;

/**
 * The activity serves both as the list's click listener and as the VersionCheck callback.
 */
public class AboutActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener,VersionCheckCallback{

	private static final String FRAGMENT_DIALOG = "dialog";

	/**
	 * These positions must match the order of sLabelIds, because onItemClick switches on the
	 * tapped row's position; reordering one without the other opens the wrong entry.
	 */
	private final static int INDEX_VERSIONUP = 0;
	private final static int INDEX_INFORMATION = 1;
	private final static int INDEX_TERM_OF_SERVICE = 2;
	private final static int INDEX_PRIVACY_POLICY = 3;
	private final static int INDEX_COPYRIGHT_GUIDLINE = 4;
	private final static int INDEX_SUPPORT_FORM = 5;
	private final static int INDEX_OPEN_SOURCE_SOFTWARE = 6;

	private static int[] sLabelIds = new int[]{
		R.string.version_up_check,
		R.string.title_information,
		R.string.term_of_service,
		R.string.privacy_policy,
		R.string.copyright_guideline_title,
		R.string.support_form,
		R.string.open_source_software
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.page_title_about);
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		showVersionName();

		// Each label id is resolved to its string in the same order, so list row i shows
		// sLabelIds[i].
		String[] list = new String[sLabelIds.length];
		for(int i = 0; i < sLabelIds.length; i++) {
			list[i] = getString(sLabelIds[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(),
				R.layout.simple_list_item_1,
				list
		);
		ListView lv = (ListView)findViewById(R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch(item.getItemId()) {
		// The action-bar home/up button simply closes this screen.
		case android.R.id.home:
			finish();
			processed = true;
			break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}


	private void showVersionName() {
		TextView tv = (TextView)findViewById(R.id.text_version);
		tv.setText(((Fc2Talk)getApplication()).getVersionName());
	}

	private void showLicenseDialog() {
		// The isFinishing check keeps a fragment transaction from starting while the activity is
		// closing.
		if(!isFinishing()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Any dialog already shown under the shared tag is removed in the same transaction, so
			// at most one such dialog is on screen, and addToBackStack lets Back undo the change.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
			if(prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			String message = getString(R.string.open_source_software);
			// String concatenation turns the Play Services license info into the String used as
			// the dialog message.
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(
					message,
					GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this) + "",
					R.drawable.ic_launcher);
			fragment.setPositiveButton(android.R.string.ok, null);
			fragment.setOnPauseDismiss(true);
			fragment.show(ft, FRAGMENT_DIALOG);
		}
	}

	private void showTermOfServiceDialog() {
		if(!isFinishing()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
			if(prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			TermOfServiceDialogFragment dialog = TermOfServiceDialogFragment.newInstance(new TermOfServiceDialogFragment.OnClickButtonListener() {
				@Override
				public void onPause(FragmentActivity activity) {
				}
				@Override
				public void onError(FragmentActivity activity) {
					// A load failure inside the terms dialog is reported through the shared
					// ErrorHandler as an Fc2TalkException with code 1001.
					ErrorHandler.getInstance().showErrorDialog(AboutActivity.this, new Fc2TalkException(0, "", 1001));
				}
				@Override
				public void onClickButton(FragmentActivity activity) {
				}
			}, android.R.string.ok);
			dialog.show(ft, FRAGMENT_DIALOG);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		// Entries that open another screen only set intent, while the dialog and version-check
		// entries act directly and leave it null. For example, position 3 builds a browser intent
		// for the privacy-policy URL resource.
		switch(position) {
		case INDEX_INFORMATION:
			showInfo();
			break;
		case INDEX_TERM_OF_SERVICE:
			showTermOfServiceDialog();
			break;
		case INDEX_PRIVACY_POLICY:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
			break;
		case INDEX_COPYRIGHT_GUIDLINE:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.copyright_guideline_url)));
			break;
		case INDEX_VERSIONUP:
			startVersionCheck();
			break;
		case INDEX_SUPPORT_FORM:
			// The support form gets the account name under the extra "name", so Fc2Talk.account
			// must already be set when this entry is tapped.
			intent = new Intent(getApplicationContext(), MailFormActivity.class);
			intent.putExtra("name", Fc2Talk.account.getName());
			break;
		case INDEX_OPEN_SOURCE_SOFTWARE:
			showLicenseDialog();
			break;
		}
		if(intent != null) {
			startActivity(intent);
		}

	}

	private void showInfo() {
		if(!isFinishing()) {
			// The information page address is built by appending a string resource to the API
			// server base via Servers.getApiUri.
			AlertDialogFragment.newInstance(this, R.string.title_information, Servers.getApiUri(getString(R.string.url_information)))
			.setPositiveButton(android.R.string.ok, null).setOnPauseDismiss(true)
			.show(getSupportFragmentManager(), "info");
		}
	}

	private void startVersionCheck() {
		// Showing the spinner and disabling the list blocks further taps until onComplete restores
		// both.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.list).setEnabled(false);
		// The VersionCheck object is not kept; its result arrives only through onComplete on this
		// activity.
		new VersionCheck(this, this, VersionupProgressDialogFragment.getVersionCheckURL(this));
	}

	@Override
	public void onComplete(int result, final String url, String description) {
		findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		findViewById(R.id.list).setEnabled(true);
		// Results 1 and 3 open the update dialog; every other result shows the not-needed toast.
		switch(result) {
		case 1:
		case 3:
			AlertDialogFragment.newInstance(
				this,
				R.string.updated,
				R.string.info_app_updated,
				android.R.drawable.ic_dialog_info
			)
			.setPositiveButton(R.string.version_up, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(Fc2Talk.strayCat && url == null || url != null && !url.startsWith("market://")) {
						VersionupProgressDialogFragment.startVersionup(AboutActivity.this, url);
					} else {
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						if(url != null && url.startsWith("market://")) {
							uri = Uri.parse(url);
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch(ActivityNotFoundException e) {
							uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
							intent.setData(uri);
							try {
								startActivity(intent);
							} catch(ActivityNotFoundException e2) {
								Toast.makeText(AboutActivity.this, R.string.error_no_market, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setOnPauseDismiss(true)
			.show(getSupportFragmentManager(), "info");
			break;
		default:
			Toast.makeText(this, R.string.version_up_not_needed, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
