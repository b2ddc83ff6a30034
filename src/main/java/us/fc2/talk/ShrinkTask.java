/*
 * Shrinks and re-orients an image off the UI thread, then saves it as a JPEG in external storage.
 * doInBackground first resolves the input URI; a file path is converted to a media-store URI. It
 * then runs readPreferences, readBitmapParams, createResizingBitmap and saveBitmap in that order,
 * because each later step reads fields the earlier ones set: the output size, the MIME type and
 * the orientation. Every failure is posted to the listener's onError through a Handler and makes
 * the task return null. A non-null file URI string reaches onResized in onPostExecute.
 */
package us.fc2.talk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Pattern;

import us.fc2.util.Logger;

/**
 * 画像縮小や向き調整などを行うAsyncTask
 */
public class ShrinkTask extends AsyncTask<Uri, Integer, String> {

	private Context mContext;
	/**
	 * Created in the constructor, so it posts to the Looper of the thread that built the task. The
	 * task must therefore be constructed on a thread that has a Looper, normally the UI thread,
	 * for onError to run there.
	 */
	private Handler mHandler;
	/**
	 * Static, so every ShrinkTask instance copies data through this same 1 KB array.
	 */
	static private byte[] sBuf = new byte[1024];
	private static final int BUF_SIZE = 1024;
	
	/**
	 * Pixel budget for decoding: 2097152 is 2048 × 1024. calcInSampleSize subsamples any image
	 * whose width × height exceeds it.
	 */
	private static final int MAX_RESOLUTION = 2097152;
	
	private OnBitmapResizedListener mResizedListener;
	
	// 入力画像のURI
	private Uri mInputBitmapUri;
	/** 出力フォーマットの選択の為に保持する */
	private String mInputMimeType;
	
	/**
	 * Target box. readPreferences sets it, and createResizingBitmap swaps it to portrait when the
	 * input is taller than it is wide.
	 */
	private int mOutputWidth;
	private int mOutputHeight;
	
	/**
	 * Clockwise rotation in degrees (0, 90, 180 or 270) that the matrix in createResizingBitmap
	 * applies.
	 */
	private int mInputOrientation;

	public ShrinkTask(Context context) {
		mContext = context;
		mHandler = new Handler();
	}
	
	public void setOnBitmapResizedListener(OnBitmapResizedListener l) {
		mResizedListener = l;
	}
	
	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(Uri... uris) {

		Logger.d("# doInBackground(Uri...)");
		
		String ret = null;
		
		// 引数が空の場合
		if(uris == null || uris.length <= 0) {
			if(mResizedListener != null) {
				mHandler.post(new Runnable() {
					/* (非 Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						mResizedListener.onError(new IllegalArgumentException("no argument"));
					}
				});
			}
			
			return ret;
		}
		// URIがnullの場合
		else if(uris[0] == null) {
			if(mResizedListener != null) {
				mHandler.post(new Runnable() {
					/* (非 Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						mResizedListener.onError(new NullPointerException());
					}
				});
			}
			
			return ret;
		}
		// エラーでない場合

		// 縮小処理
		String scheme = uris[0].getScheme();
		Logger.d("  scheme : " + scheme);
		
		// A file path is mapped to its media-store URI so that the later content-resolver query
		// can find its MIME type. Any other scheme is used as given.
		if(uris[0].getScheme().equals("file")) {
			
			String path = uris[0].getPath();
			Logger.d("  path : " + path);
			
			// This can yield null, which the check below reports as onError.
			mInputBitmapUri = ImageUtils.convertPathToMediaUri(mContext, path);
			
		} else {
			mInputBitmapUri = uris[0];
		}
		
		// URIが読み取り出来ない場合
		if(mInputBitmapUri == null) {
			if(mResizedListener != null) {
				mHandler.post(new Runnable() {
					/* (非 Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						mResizedListener.onError(new NullPointerException("uri is null"));
					}
					
				});
				
				return ret;
			}
		} else {
			Logger.d("  input uri : " + mInputBitmapUri.toString());
		}
	
		// Must run before createResizingBitmap, which reads the output size and may swap it.
		readPreferences();

		// かなりここ危なそうな処理
		try {
			// 画像読みこみや向きの取得
			readBitmapParams();

			// 画像縮小
			Bitmap outBitmap = createResizingBitmap();

			// 縮小後の画像を保存して、保存先URIを返す
			ret = saveBitmap(outBitmap);
			
		} catch(final NullPointerException e) {
			// Also reached for an undecodable image: createResizingBitmap returns null, and
			// saveBitmap then rejects it.
			e.printStackTrace();
			if(mResizedListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mResizedListener.onError(e);
					}
				});
			}
		} catch(final IOException e){
			e.printStackTrace();
			if(mResizedListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mResizedListener.onError(e);
					}
				});
			}
		} catch(final OutOfMemoryError e) {
			e.printStackTrace();
			if(mResizedListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// onError takes an Exception, so the Error is wrapped in one.
						mResizedListener.onError(new Exception(e));
					}
				});
			}
		}
		
		Logger.d("  output path : " + ret);
	
		return ret;
	}
	
	/**
	 * Sets the output box to 1024 × 768 (landscape) on every run. createResizingBitmap turns it to
	 * 768 × 1024 for portrait input.
	 */
	private void readPreferences() {

		Logger.d("- readPreferences()");
		
		// ハードコーディング
		mOutputWidth = 1024;
		mOutputHeight = 768;
		
		Logger.d("  output width : " + mOutputWidth);
		Logger.d("  output height : " + mOutputHeight);
		
	}
	
	/**
	 * 画像保存用情報を読み取る
	 *
	 */
	private void readBitmapParams() throws IOException {
		// Orientationとmimetypeを取得
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = contentResolver.query(mInputBitmapUri, null, null, null, null);
		// The MIME type comes from the provider's row when the row has that column. Otherwise the
		// input is treated as JPEG, so its EXIF data is read.
		if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE) >= 0) {
			mInputMimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
		} else {
			mInputMimeType = "image/jpeg";
		}
		if (cursor != null) cursor.close();
		
		if("image/jpeg".equalsIgnoreCase(mInputMimeType)) {
	
			InputStream istream = null;
			OutputStream ostream = null;
	
			// ExifInterface is given a file path here, so the content is first copied into this
			// cache file.
			File filename = new File(mContext.getCacheDir(), "shrink_temp.jpg");
			
			try {
				istream = new BufferedInputStream(contentResolver.openInputStream(mInputBitmapUri));
				ostream = new BufferedOutputStream(new FileOutputStream(filename));
	
				int len = 0;
				// read returns -1 only at the end of the stream, which ends the copy.
				while ((len = istream.read(sBuf)) >= 0) {
					ostream.write(sBuf, 0, len);
				}
				ostream.close();
				ostream = null;
	
				// 向きを取得
				final ExifInterface exif = new ExifInterface(filename.getPath());
				// EXIF values other than the four listed (undefined and the mirrored ones) leave
				// mInputOrientation unchanged, which is 0 on a new task.
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
					case ExifInterface.ORIENTATION_NORMAL:
						mInputOrientation = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						mInputOrientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						mInputOrientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						mInputOrientation = 270;
						break;
				}
	
				// いらないから消す。
				filename.delete();
	
			} finally {
				// Closing in finally also covers an exception thrown during the copy or the EXIF
				// read.
				if (istream != null) try { istream.close(); } catch(IOException e) {}
				if (ostream != null) try { ostream.close(); } catch(IOException e) {}
			}
		} else {
			mInputOrientation = 0;
		}
		
		Logger.d("  orientation : " + mInputOrientation);
		Logger.d("  mime type : " + mInputMimeType);
		
	}
	
	/**
	 * 画像を縮小して作成する
	 * @return 縮小後の画像。デコードできない場合はnull
	 * @throws IOException 
	 * @throws OutOfMemoryError 
	 */
	private Bitmap createResizingBitmap() throws IOException, OutOfMemoryError {
		
		Logger.d("- createResizingBitmap()");
		
		Logger.d("  uri : " + mInputBitmapUri);
		
		// Dimensions are read before decoding, so the sample size can be chosen without loading
		// the full image.
		int imageWidth = ImageUtils.getImageWidth(mContext, mInputBitmapUri);
		int imageHeight = ImageUtils.getImageHeight(mContext, mInputBitmapUri);

		// Example: a 3000 × 4000 input turns the 1024 × 768 box into 768 × 1024. A square input
		// keeps the landscape box.
		if(imageWidth < imageHeight) {
			// 縦向きの撮影データの場合、出力サイズも縦向きにする
			int tmp = mOutputWidth;
			mOutputWidth = mOutputHeight;
			mOutputHeight = tmp;
		}
		
		Logger.d("  input width : " + imageWidth);
		Logger.d("  input height : " + imageHeight);
		
		// サンプリング係数を計算
		int inSampleSize = calcInSampleSize(imageWidth, imageHeight);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		Logger.d("  inSampleSize : " + inSampleSize);

		ContentResolver contentResolver = mContext.getContentResolver();
		InputStream istream = contentResolver.openInputStream(mInputBitmapUri);
		
		// 簡略化したBitmap
		Bitmap lowRezBitmap;
		try {
			lowRezBitmap = BitmapFactory.decodeStream(istream, null, options);
		} finally {
			istream.close();
		}

		if(lowRezBitmap == null) {
			return null;
		}
		
		int lowRezWidth = lowRezBitmap.getWidth();
		int lowRezHeight = lowRezBitmap.getHeight();
		
		// 出力サイズにフィットするように拡大
		float scale = getFitScale(lowRezWidth, lowRezHeight, mOutputWidth, mOutputHeight);
		Logger.d("  scale : " + scale);
		
		// 行列でリサイズと回転処理を行う
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Rotation is added after scaling and pivots on the centre of the output box. createBitmap
		// sizes the result to the transformed bounds, so a 90° turn swaps the bitmap's width and
		// height.
		matrix.postRotate(mInputOrientation, mOutputWidth / 2, mOutputHeight / 2);
		
		Bitmap ret = Bitmap.createBitmap(lowRezBitmap, 0, 0, lowRezWidth, lowRezHeight, matrix, true);
		
		return ret;
		
	}
	
	/**
	 * 縮小率が1/nになるnの値を求める
	 * 画素数がMAX_RESOLUTIONを超える場合、超過比の平方根に1を足した値とする
	 * @param srcWidth
	 * @param srcHeight
	 * @return
	 */
	private int calcInSampleSize(int srcWidth, int srcHeight) {

		// Example: 4000 × 3000 = 12,000,000 pixels, and 12,000,000 / 2,097,152 ≈ 5.72. Its root is
		// ≈ 2.39; adding 1 and truncating gives 3, so the decode is about 1333 × 1000. Because
		// (int)(root + 1) is always above the root, the decoded pixel count stays under the
		// budget.
		int originalResolution = srcWidth * srcHeight;
		int inSampleSize = 1;

		if (MAX_RESOLUTION < originalResolution) {
			double k = originalResolution /(double) MAX_RESOLUTION;
			inSampleSize = (int) (Math.sqrt(k) + 1);
		}
		return inSampleSize;

	}
	
	/**
	 * 画像をフィットさせるのに必要なscaleを計算
	 * @param inWidth
	 * @param inHeight
	 * @param outWidth
	 * @param outHeight
	 * @return 不正値の場合は0
	 */
	private float getFitScale(int inWidth, int inHeight, int outWidth, int outHeight) {
		
		float outputScale = 0;
		
		// 不正値チェック
		if(inWidth < 1 || inHeight < 1 || outWidth < 1 || outHeight < 1) {
			return outputScale;
		}
		
		// Each branch fits one side first and checks the other side only where it could overflow.
		// In a portrait box, a landscape input fitted to the width cannot exceed the height; the
		// same holds the other way round in a landscape box.
		if(outWidth < outHeight) {
			// 縦向きの出力
			if(inWidth < inHeight) {
				// 縦長
				
				outputScale = (float) outHeight / (float) inHeight; // 高さフィットにして
				if(outWidth < inWidth * outputScale) {
					// 出力高さで合わせた場合、出力幅からあふれる場合
					outputScale = (float) outWidth / (float) inWidth; // 幅フィットにする
				}
				
			} else {
				// 横長
				outputScale = (float) outWidth / (float) inWidth; // 幅フィットにする
			}
		} else { // 横向きの出力

			if(inWidth < inHeight) {
				// 縦長
				outputScale = (float) outHeight / (float) inHeight; // 高さフィットにする
				
			} else {
				// 横長
				outputScale = (float) outWidth / (float) inWidth; // 幅フィットにする
				// Example for the 1024 × 768 box: a 1500 × 1000 input takes 1024/1500 ≈ 0.683,
				// giving 1024 × 683, which fits. A 1000 × 1000 input first gets 1.024, whose
				// height of 1024 overflows 768, so the scale becomes 0.768.
				if(outHeight < inHeight * outputScale) {
					// 出力幅で合わせた場合、出力高さからあふれる場合
					outputScale = (float) outHeight / (float) inHeight;
				}
			}
		}
		
		return outputScale;
		
	}
	
	/**
	 * 書き出し
	 * @param bitmap
	 * @return 保存先ファイルのURI文字列
	 * @throws IOException 
	 */
	private String saveBitmap(Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			throw new NullPointerException("bitmap is null");
		}
		
		// 画像保存
		String dirText = Environment.getExternalStorageDirectory().getPath()
					+ "/DCIM/FC2/";
		
		File dir = new File(dirText);
		if (!dir.exists()) {
			// mkdir creates only the last directory level. If it fails, the FileOutputStream below
			// throws an IOException, which doInBackground reports.
			dir.mkdir();
		}
		
		// The file is named by the current time in milliseconds with a .jpg suffix.
		File outputFile = new File(dir, Long.toString(new Date().getTime()) + ".jpg");
		FileOutputStream out = new FileOutputStream(outputFile);
		Bitmap.CompressFormat format = null;
		int quality = 90;
		
		// 画像保存
		format = Bitmap.CompressFormat.JPEG;
		
		bitmap.compress(format, quality, out);
		out.flush();
		out.close();
		
		// データベースへの登録
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, outputFile.getName());
		// The recorded MIME type is the encoded format's.
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, outputFile.getAbsolutePath());

		// The media store of Android 10 and later refuses the _data path; the file is used anyway.
		try {
		mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values);
		} catch (IllegalArgumentException e) {
			Logger.w("  not registered in the media store : " + e.getMessage());
		}
		
		// A file: URI string for the saved file is returned even when the media-store insert was
		// rejected.
		String retUri = Uri.fromFile(outputFile).toString();
		
		return retUri;
	}
	
	/**
	 * ファイル名から、圧縮フォーマットを取得
	 * @param name
	 * @return
	 */
	public Bitmap.CompressFormat getFormat(String name) {
		// The extension match is case-insensitive letter by letter. .jpg and .jpeg give JPEG, .png
		// and .gif give PNG, and any other name falls back to JPEG.
		Bitmap.CompressFormat format;

		Pattern p = Pattern.compile("\\.[Jj][Pp][Ee]?[Gg]$");
		if (p.matcher(name).find()) {
			format = Bitmap.CompressFormat.JPEG;
		}
		else {
			p = Pattern.compile("\\.[Pp][Nn][Gg]$");
			if (p.matcher(name).find()) {
				format = Bitmap.CompressFormat.PNG;
			}
			else {
				p = Pattern.compile("\\.[Gg][Ii][Ff]$");
				if (p.matcher(name).find()) {
					format = Bitmap.CompressFormat.PNG;
				}
				else {
					format = Bitmap.CompressFormat.JPEG;
				}
			}
		}

		return format;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread. A null result means failure, which was already reported through
		// onError.
		if(result != null && mResizedListener != null) {
			mResizedListener.onResized(result);
		}
	}
	
	/**
	 * 画像縮小完了時のリスナ
	 */
	public interface OnBitmapResizedListener {
		/**
		 * onResized is called from onPostExecute on the UI thread, and onError runs on mHandler's
		 * thread. At most one of them fires per run.
		 */
		void onResized(String path);
		void onError(Exception e);
	}
}
