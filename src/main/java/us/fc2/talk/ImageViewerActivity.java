/*
 * Full-screen viewer that downloads one image from the intent's data URI, fits it to the view, and
 * lets the user pan with one finger and pinch-zoom with two by editing an image Matrix. The
 * download callback sets the first matrix and mBaseScale. onTouch then works from mSavedMatrix, a
 * copy taken when each gesture starts, so every move rebuilds the transform from that copy instead
 * of compounding small steps. The save menu item writes the downloaded bitmap as a JPEG under
 * external storage and asks the media scanner to index it.
 */
package us.fc2.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import us.fc2.talk.data.ImageDownloadTask;

public class ImageViewerActivity extends SherlockFragmentActivity implements View.OnTouchListener {

	public static final String EXTRA_TITLE = "title";

	/**
	 * Gesture states for onTouch: DRAG after the first finger goes down, ZOOM after a second
	 * finger lands more than 10 pixels away, NONE after any finger lifts.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * Limits on the matrix X scale factor relative to the fitted scale, checked against the result
	 * of each pinch step.
	 */
	private static final float MIN_ZOOM = 0.5f;
	private static final float MAX_ZOOM = 5.0f;

	private Matrix mMatrix = new Matrix();
	/**
	 * Copy of mMatrix taken when a drag or pinch starts; each move resets mMatrix to it before
	 * applying the total offset or scale since then.
	 */
	private Matrix mSavedMatrix = new Matrix();
	private int mMode = NONE;
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	/**
	 * Finger spacing when the pinch began; each move's scale is the current spacing divided by
	 * this.
	 */
	private float mOldDist = 1f;
	/**
	 * The scale that fitted the image to the view on load, used as the reference for MIN_ZOOM and
	 * MAX_ZOOM.
	 */
	private float mBaseScale = 1f;

	private String mImageUri;
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private Bitmap mSourceBitmap;
	private int mImageWidth;
	private int mImageHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		ab.setTitle(intent.getStringExtra(EXTRA_TITLE));
		mImageUri = intent.getDataString();
		// Without a data URI there is nothing to load, so the activity closes before any views are
		// set up.
		if (mImageUri == null) {
			finish();
		}
		else {

			mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
			mProgressBar.setVisibility(View.VISIBLE);

			mImageView = (ImageView) findViewById(R.id.image_content);
			mImageView.setOnTouchListener(this);

			new ImageDownloadTask(mImageUri, new ImageDownloadTask.OnImageDownloadedListener() {

				@Override
				public void onImageDownloaded(String src, Bitmap bitmap) {
					if (bitmap != null) {
						mSourceBitmap = bitmap;
						mProgressBar.setVisibility(View.INVISIBLE);

						// set default image size and location
						mImageWidth = bitmap.getWidth();
						mImageHeight = bitmap.getHeight();
						mImageView.setImageBitmap(bitmap);

						// The view's size at the moment the download finishes stands in for the
						// screen size when centring and fitting.
						int screenWidth = mImageView.getWidth();
						int screenHeight = mImageView.getHeight();

						// The translation goes first so the bitmap's centre lands on the view's
						// centre, e.g. a 400x300 image in a 1080x1920 view moves by (340, 810).
						int centerX = (screenWidth / 2 - (int) mImageWidth / 2);
						int centerY = (screenHeight / 2 - (int) mImageHeight / 2);
						mMatrix.postTranslate(centerX, centerY);

						// A portrait view fits the image's width and a landscape view its height,
						// scaling about the view centre so the centred image stays centred; in the
						// example, 1080/400 gives 2.7.
						boolean isPort = (screenWidth < screenHeight);
						if (isPort) {
							float scaleRatio = (float) screenWidth / mImageWidth;
							mBaseScale = scaleRatio;
							mMatrix.postScale(scaleRatio, scaleRatio, screenWidth / 2, screenHeight / 2);
						}
						else {
							float scaleRatio = (float) screenHeight / mImageHeight;
							mBaseScale = scaleRatio;
							mMatrix.postScale(scaleRatio, scaleRatio, screenWidth / 2, screenHeight / 2);
						}
						mImageView.setImageMatrix(mMatrix);
					}
				}

			}).execute();
		}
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.image_viewer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			// Saves only once the download has delivered a bitmap; an IO failure shows a toast
			// instead of propagating.
			case R.id.menu_save:
				if (mSourceBitmap != null) {
					try {
						saveBitmap(mSourceBitmap);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Failed to save image", Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;

		// ACTION_MASK strips the pointer-index bits so second-finger down and up events match the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mMode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			// A second finger 10 pixels or less from the first does not start a zoom, which also
			// keeps tiny values out of the later division by mOldDist.
			if (10f < mOldDist) {
				mSavedMatrix.set(mMatrix);
				midPoint(mMid, event);
				mMode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, and a finger still down does not drag again
			// until the next ACTION_DOWN.
			mMode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG) {
				mMatrix.set(mSavedMatrix);
				// The offset is measured from the first touch and applied to the saved matrix, so
				// the image tracks the finger without drift.
				mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
			}
			else if (mMode == ZOOM) {
				float newDist = spacing(event);
				if (10f < newDist) {
					mMatrix.set(mSavedMatrix);
					float scale = newDist / mOldDist;

					float[] f = new float[9];
					mMatrix.getValues(f);
					// f[0] is the X scale of the saved matrix. Times the pinch ratio and over the
					// fitted scale, it gives the zoom that would result. Example: saved 2.0 on a
					// fitted 1.0 and fingers spreading 3x gives 6.0, which is rejected.
					float currentScaleRatio = f[0] * scale / mBaseScale;
					if (MIN_ZOOM <= currentScaleRatio && currentScaleRatio <= MAX_ZOOM) {
						mMatrix.postScale(scale, scale, mMid.x, mMid.y);
					}
					else {
						// Out of range, mMatrix stays equal to the matrix saved at pinch start,
						// because a scale of 1 changes nothing.
						mMatrix.postScale(1, 1, mMid.x, mMid.y);
					}
				}
			}
			break;
		}

		// The matrix goes to the view on every event, including events that left it unchanged.
		view.setImageMatrix(mMatrix);
		return true;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so the event must hold two pointers; e.g. fingers at
		// (0,0) and (30,40) are 50 apart.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Save Bitmap to external storage
	 */
	private void saveBitmap(Bitmap bitmap) throws IOException {
		// The file name is the last path segment of the image URI, so saving the same image again
		// writes to the same file.
		final String fileName = getFileName(mImageUri);

		if (bitmap == null) {
			throw new IOException("bitmap is null");
		}

		// External storage must be mounted for writing; otherwise the IOException reaches the menu
		// handler's toast.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("media is not mounted");
		}

		File image = null;
		FileOutputStream fos = null;
		try {
			File storage = Environment.getExternalStorageDirectory();
			// outDir is created if missing, since opening the stream would otherwise throw.
			File outDir = new File(storage, "/FC2/talk/downloads");
			outDir.mkdirs();
			image = new File(outDir, fileName);
			fos = new FileOutputStream(image);
			// JPEG, as the kept name (talk images end in .jpg) and the scanner's type say.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			Context context = getApplicationContext();
			String path = image.getCanonicalPath();
			Toast.makeText(context, path, Toast.LENGTH_SHORT).show();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

		// insert into the gallery
		final String[] paths = { image.getPath() };
		// The scanner is given the JPEG type so the file shows in the gallery; with a null
		// callback the save does not wait for the scan.
		final String[] minetypes = { "image/jpeg" };
		MediaScannerConnection.scanFile(getApplicationContext(), paths, minetypes, null);
	}

	/**
	 * Returns the text after the last slash, e.g. "a/b/photo.jpg" gives "photo.jpg"; with no
	 * slash, or one only at index 0, the string comes back unchanged, so "/photo.jpg" stays
	 * "/photo.jpg".
	 */
	private String getFileName(String imageUri) {
		int index = imageUri.lastIndexOf("/");
		return (index > 0) ? imageUri.substring(index, imageUri.length()).replace("/", "") : imageUri;
	}

}
