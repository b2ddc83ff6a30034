/*
 * Handles updating the app from inside itself. getVersionCheckURL picks a release or test
 * version-check URL, depending on whether the app is debuggable. startVersionup queues an APK
 * download with DownloadManager into the external cache, records its id in the shared Account, and
 * shows this progress dialog. ProgressUpdateHandler polls the download every 500 ms and finishes
 * the host activity once the Account's download status is no longer negative. DownloadReceiver
 * sets that status when the download completes, but only after checking that the APK has this
 * app's package name and signatures, and then launches the installer. The Account download id and
 * status are the state these pieces share.
 */
package us.fc2.talk.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import us.fc2.net.Servers;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.talk.data.Account;
import us.fc2.util.Logger;

@TargetApi(9)
public class VersionupProgressDialogFragment extends DialogFragment {
	private static final String KEY_DOWNLOAD_ID = "key_download_id";
	private static final String DIALOG_PROGRESS = "progress_dialog";

	/**
	 * The %s is replaced by the package name in getVersionCheckURL.
	 */
	private static final String PATH_VERSIONUP_CHECK = "/download/%s-version.json";
	private static final String PATH_VERSIONUP_CHECK_TEST = "/download/%s-version_test.json";

	// 本番の新バージョンリリースチェック用URL
	private static String getUrlVersionupCheck() {
		return Servers.getApiUrl(PATH_VERSIONUP_CHECK);
	}
	private static String getUrlVersionupCheckTest() {
		return Servers.getApiUrl(PATH_VERSIONUP_CHECK_TEST);
	}

	// 新バージョンリリースチェック用URL
	public static String getVersionCheckURL(Context context) {
		String url;
		final String packagename = context.getPackageName();
		try {
			// A debuggable build is sent to the test version-check path and any other build to the
			// release path. Either failure caught below yields null, and startVersionup then opens
			// the website instead.
			int flag = context.getPackageManager().getPackageInfo(packagename, 0).applicationInfo.flags;
			boolean isDebuggable =  (flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			if (!isDebuggable) {
				url = String.format(getUrlVersionupCheck(), packagename);
			}
			else {
				url = String.format(getUrlVersionupCheckTest(), packagename);
			}
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			url = null;
		}
		return url;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startVersionup(FragmentActivity activity, String url) {
    	File cachedir = activity.getExternalCacheDir();

		// In-app download needs a URL, API 9 or later for DownloadManager, and an external cache
		// directory; if any is missing the browser is opened instead.
		if (url == null || url.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				|| cachedir == null) {
    		// アプリ内でダウンロードできない場合はWebサイトを開く
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://talk.example/"));
			activity.startActivity(intent);
			return;
    	}

		// Stays -1 when the Account already holds an active download id; the dialog then follows
		// that existing download instead of queuing a second one.
		long downloadId = -1;
		Account account = Fc2Talk.account;
		if (account.getDownloadId() < 0) {
			Resources r = activity.getResources();
			String title = r.getString(R.string.app_name);
			String description = activity.getString(R.string.version_up);

			// ダウンロード要求
			DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			DownloadManager.Request req = new DownloadManager.Request(uri)
					.setTitle(title)
					.setDescription(description);

			// ダウンロード一覧には表示しない。
			req.setVisibleInDownloadsUi(false);

			// Cacheディレクトリに一旦保存して、ダウンロードが終わったら自力でインストールするようにする
			final File dstFile = new File(cachedir, "FC2Talk.apk");
			// Removes an APK left by an earlier run at the same path before the new download
			// targets it.
			if (dstFile.exists()) {
				dstFile.delete();
			}
			req.setDestinationUri(Uri.fromFile(dstFile));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			}

			// Resets the status before queuing, because the poller keeps running until the status
			// is set again.
			account.clearDownloadStatus();
			downloadId = dm.enqueue(req);
			// The receiver and the poller match events against this stored id.
			account.setDownloadId(downloadId);
		}

		VersionupProgressDialogFragment dialog = newInstance(downloadId);
		dialog.show(activity.getSupportFragmentManager(), DIALOG_PROGRESS);
	}

    private static VersionupProgressDialogFragment newInstance(long downloadId) {
    	Bundle bundle = new Bundle();
    	bundle.putLong(KEY_DOWNLOAD_ID, downloadId);

    	VersionupProgressDialogFragment dlg = new VersionupProgressDialogFragment();
    	dlg.setArguments(bundle);

    	return dlg;
    }

	private DownloadManager mDownloadManager;
    private Handler mHandler;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		mHandler = new Handler();

		final Bundle bundle = getArguments();
		// Either the id just queued or -1 when an existing download is being shown.
		final long downloadId = bundle.getLong(KEY_DOWNLOAD_ID);

		// The first progress poll runs 500 ms after the dialog is created; each poll then
		// schedules the next one itself.
		mHandler.postDelayed(new ProgressUpdateHandler(), 500);

		mDownloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		dialog.setCanceledOnTouchOutside(false);

		Resources r = getActivity().getResources();
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// downloadId is -1 when an earlier download was resumed, and then the
							// id recorded in Account is removed instead.
							mDownloadManager.remove(downloadId >= 0 ? downloadId : Fc2Talk.account.getDownloadId());
						} catch(Exception e) {
							// ダウンロードIDが既に無効な場合は無視する
						}

						final Account account = Fc2Talk.account;
						// A non-negative status makes the next poll finish the activity, so
						// cancelling ends the update screen.
						account.setDownloadStatus(DownloadManager.STATUS_FAILED);
						account.clearDownloadId();
					}
				});
		// Back-press dismissal is off, so the cancel button is the only way to leave, and it
		// always updates the Account.
		setCancelable(false);

		return dialog;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mHandler != null) {
			// Drops pending polls, so none run against a dialog whose view is gone.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@TargetApi(9)
	public static class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle extras = intent.getExtras();
			final String action = intent.getAction();
			if (extras == null || action == null || !action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				return;
			}

			long id = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Account account = Fc2Talk.account;
			if (account == null || id != account.getDownloadId()) {
				return; // 無関係のダウンロード完了イベント
			}

			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(id);
			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

			// Stays FAILED if the query finds no row for the id.
			int status = DownloadManager.STATUS_FAILED;
			Cursor cursor = null;
			try {
				cursor = dm.query(q);
				if (cursor.moveToFirst()) {
					int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

					status = cursor.getInt(statusIndex);

					Logger.v("filename : " + cursor.getString(filenameIndex));
					Logger.v("status : " + status);

					String filename;
					// A successful download whose file fails the package and signature check is
					// treated as failed and never installed.
					if (status == DownloadManager.STATUS_SUCCESSFUL && !cursor.isNull(filenameIndex)
							&& !isOwnPackageArchive(context, Uri.parse(cursor.getString(filenameIndex)).getPath())) {
						status = DownloadManager.STATUS_FAILED;
						Toast.makeText(context, R.string.download_error, Toast.LENGTH_LONG).show();
					}
					else if (status == DownloadManager.STATUS_SUCCESSFUL && !cursor.isNull(filenameIndex)) {
						filename = cursor.getString(filenameIndex);

						Uri file = Uri.parse(filename);
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						// The receiver's context is not an activity, so the installer has to start
						// in a new task.
						installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						installIntent.setDataAndType(file, "application/vnd.android.package-archive");
						context.startActivity(installIntent);
					}
					else {
						Toast.makeText(context, R.string.download_error, Toast.LENGTH_LONG).show();
					}
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Recording the status here is what lets the progress poller see that the download is
			// over and close the screen.
			account.setDownloadStatus(status);
			account.clearDownloadId();
		}

		// ダウンロードしたAPKがこのアプリと同じパッケージ名・同じ署名かを確認する
		private static boolean isOwnPackageArchive(Context context, String path) {
			if (path == null) {
				return false;
			}
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || !packageName.equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			try {
				PackageInfo own = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				// The comparison uses sets, so order does not matter. Installed {A,B} matches an
				// archive with {B,A}, but not one with only {A}.
				return own.signatures != null
						&& new HashSet<Signature>(Arrays.asList(own.signatures))
								.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

    /**
     * Polls the Account's current download id, which also covers the case where the dialog
     * received -1.
     */
    private class ProgressUpdateHandler implements Runnable {
		@Override
		public void run() {
			Account account = Fc2Talk.account;
			long downloadId = account.getDownloadId();
			if (downloadId >= 0) {
				Cursor cursor = null;
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);

				try {
					cursor = mDownloadManager.query(query);
					if (cursor != null && cursor.moveToFirst()) {
						int columnTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						long total = cursor.getLong(columnTotalSize);
						// An unknown size (0 or less) leaves the bar as it is until
						// DownloadManager reports a total.
						if (total > 0) {
							ProgressDialog dialog = (ProgressDialog)getDialog();
							if (dialog != null) {
								// Works in units of 1000 bytes to stay within int range. A total
								// of 12,345,678 bytes gives a max of 12345, and 6,000,000 bytes
								// downloaded gives progress 6000.
								dialog.setMax((int) (total / 1000));

								int columnSize = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
								long size = cursor.getLong(columnSize);

								dialog.setProgress((int) (size / 1000));
							}
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			// ダイアログ更新処理
			if (account.getDownloadStatus() < 0) {
				mHandler.postDelayed(new ProgressUpdateHandler(), 500);
			}
			else {
				if (getActivity() != null) {
					getActivity().finish();
				}

				account.clearDownloadId();
			}
		}
    }
}
