package us.fc2.talk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import us.fc2.util.Logger;

/**
 * Downloads one image over HTTP and hands the decoded bitmap, or null on failure, to the
 * listener on the UI thread.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    private static final int TIMEOUT = 10000;

    /**
     * Receives the result of an ImageDownloadTask.
     */
    public interface OnImageDownloadedListener {
        /**
         * @param src the requested URL
         * @param bitmap the image, or null when it could not be loaded
         */
        void onImageDownloaded(String src, Bitmap bitmap);
    }

    private final String mUrl;
    private final OnImageDownloadedListener mListener;

    public ImageDownloadTask(String url, OnImageDownloadedListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.e("image download failed: " + mUrl, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onImageDownloaded(mUrl, bitmap);
        }
    }
}
