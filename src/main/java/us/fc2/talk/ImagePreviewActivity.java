/*
 * Gets one image from the camera or a picker, has ShrinkTask resize it, shows a thumbnail, and on
 * Done returns the resized image's URI with its width and height. onCreate starts the capture or
 * pick only on a fresh start, and the camera output URI is saved in the instance state so
 * onActivityResult still has it after a recreation. The result is RESULT_CANCELED unless Done
 * succeeds, and a cancelled or failed step finishes the activity.
 */
package us.fc2.talk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileNotFoundException;

import us.fc2.util.Logger;

public class ImagePreviewActivity extends SherlockFragmentActivity {

	/**
	 * Required: without a room id onCreate finishes at once.
	 */
	public static final String EXTRA_ROOM_ID		= "roomId";
	public static final String EXTRA_MODE			= "mode";

	/**
	 * Extras set on the result intent, holding the size read in showImage.
	 */
	public static final String EXTRA_IMAGE_WIDTH	= "image_width";
	public static final String EXTRA_IMAGE_HEIGHT	= "image_height";

	public static final int MODE_TAKE_PHOTO			= 0;
	public static final int MODE_PICK_IMAGE			= 1;

	private static final String KEY_CAMERA_URI		= "key_camera_uri";

	private static final int REQUEST_TAKE_PHOTO		= 0;
	private static final int REQUEST_PICK_IMAGE		= 1;

	/**
	 * Set only by showImage; until then Done does nothing.
	 */
	private Uri mImageUri			= null;
	/**
	 * Where the camera writes. It starts as a file in the external cache and takePhoto replaces it
	 * with a new MediaStore entry.
	 */
	private Uri mUriForCamera		= null;
	private int mMode				= MODE_TAKE_PHOTO;
	private String mRoomId			= null;

	private int mImageWidth;
	private int mImageHeight;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_preview);
		getSupportActionBar().setTitle(R.string.page_title_image_preview);
		getSupportActionBar().setIcon(R.drawable.splash_logo_small);

		Intent intent = getIntent();
		mRoomId = intent.getStringExtra(EXTRA_ROOM_ID);
		if ( mRoomId == null ) {
			finish();
			return;
		}

		View progress = findViewById(R.id.progress_bar);
		// Shown until showImage hides it after a successful resize.
		progress.setVisibility(View.VISIBLE);

		if ( savedInstanceState != null ) {
			mUriForCamera = (Uri)savedInstanceState.getParcelable(KEY_CAMERA_URI);
		} else {
			mUriForCamera = Uri.fromFile(new File(getExternalCacheDir(),
					"image_preview.jpg"));
		}
		mMode = intent.getIntExtra(EXTRA_MODE, MODE_TAKE_PHOTO);
		// Launches only on first creation, so a recreated activity waits for the pending result
		// instead of opening the camera or picker again.
		if ( savedInstanceState == null ) {
			switch ( mMode ) {
			case MODE_TAKE_PHOTO:
				takePhoto();			break;
			case MODE_PICK_IMAGE:
				pickImage();			break;
			}
		}
		// Stays cancelled unless Done replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_CAMERA_URI, mUriForCamera);
	}


	// Menus ------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(getApplicationContext()).inflate(R.menu.image_preview, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if ( item.getItemId() == R.id.menu_done ) {
			// Done is consumed but ignored while no image has been shown.
			if ( mImageUri == null ) {
				Logger.e("  image url is null");
				return true;
			}

			Intent intent = new Intent();
			intent.setData(mImageUri);
			intent.putExtra(EXTRA_IMAGE_WIDTH, mImageWidth);
			intent.putExtra(EXTRA_IMAGE_HEIGHT, mImageHeight);
			setResult(RESULT_OK, intent);
			finish();
		}
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled camera or picker ends this screen with the cancelled result.
		if ( resultCode != RESULT_OK ) {
			finish();
			return;
		}

		switch ( requestCode ) {
		case REQUEST_TAKE_PHOTO:
			Uri imageUri;
			boolean isCallback = false;
			// When the camera returns an intent, its data URI is tried first and retry is set, so
			// a failed resize falls back to mUriForCamera; with no intent, mUriForCamera is used
			// with no fallback.
			if ( data != null ) {
				imageUri = data.getData();
				isCallback = true;
			} else {
				imageUri = mUriForCamera;
			}
			resizingImage(imageUri, isCallback);
			break;
		case REQUEST_PICK_IMAGE:
			// A picked image has no fallback URI.
			resizingImage(data.getData(), false);
			break;
		}
	}


	// ------------------------------------------------------------------------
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


	// ------------------------------------------------------------------------
	private void takePhoto() {
		try {
			Intent intent = new Intent();
			intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			// 出力先
			ContentValues values = new ContentValues();
			// The title is built from the current time in milliseconds plus ".jpg".
			String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
			values.put(MediaStore.Images.Media.TITLE, filename);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Creates the MediaStore entry that the camera is told to write to; an
			// UnsupportedOperationException from this block shows a storage error and finishes.
			mUriForCamera = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriForCamera);

			// キャプチャーモード起動
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} catch ( UnsupportedOperationException e) {
			Toast.makeText(this,
					getResources().getString(R.string.error_place_not_found, "SD Card"),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}


	private void pickImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}


	/**
	 * When the URI's last segment is a number, as in ".../media/42", it is used as a MediaStore id
	 * to fetch a mini thumbnail. Otherwise, or when no thumbnail comes back, the full URI is
	 * loaded into the view.
	 */
	@SuppressWarnings("deprecation")
	private void showImage(Uri uri) {
		ContentResolver cr = getContentResolver();
		long originId = -1;
		try {
			originId = Long.parseLong(uri.getLastPathSegment());
		} catch ( NumberFormatException nfe ) {
			// nop
		}
		mImageUri = uri;
		Bitmap thumbnail;

		ImageView iv = (ImageView)findViewById(R.id.image_thumbnail);
		if ( originId < 0 ) {
			iv.setImageURI(uri);
		} else {
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr,
					originId, MediaStore.Images.Thumbnails.MINI_KIND , null);
			if ( thumbnail == null ) {
				iv.setImageURI(uri);
			} else {
				iv.setImageBitmap(thumbnail);
			}
		}

		// 選択された画像のオリジナルのサイズを取得
		// Reads only the dimensions, without allocating pixels. On failure the width and height
		// keep their previous values, 0 at first.
		try {
			BitmapFactory.Options options = ImageUtils.generateBitmapOptions(this, uri);
			mImageWidth = options.outWidth;
			mImageHeight = options.outHeight;
		} catch (FileNotFoundException exception) {
			// nop
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		Logger.d("  image size : " + mImageWidth + "x" + mImageHeight);

		// プログレスをGone
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}


	/**
	 * onResized shows the resized image. On error with retry set, it calls itself once with
	 * mUriForCamera and retry false, so there is at most one retry; after that it shows an error
	 * and finishes.
	 */
	private void resizingImage(final Uri imageUri, final boolean retry) {
		Logger.d("- resizingImage()");
		ShrinkTask task = new ShrinkTask(this);
		task.setOnBitmapResizedListener(new ShrinkTask.OnBitmapResizedListener() {

			@Override
			public void onResized(String uriText) {
				Logger.d("+ onResized(String)");
				showImage(Uri.parse(uriText));
				Logger.d("  uri : " + uriText);
			}

			@Override
			public void onError(Exception ex) {
				if ( retry ) {
					// 再チャレンジ
					resizingImage(mUriForCamera, false);
					return;
				}
				Logger.d("  resize error : uri = " + String.valueOf(imageUri)
						+ "\n" + ex.getMessage());
				Toast.makeText(ImagePreviewActivity.this,
						R.string.error_invalid_image_url, Toast.LENGTH_LONG).show();
				finish();
			}
		});
		task.execute(imageUri);
	}

}
