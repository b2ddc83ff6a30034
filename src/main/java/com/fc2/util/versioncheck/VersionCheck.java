/*
 * Asks a version-check endpoint whether the installed app is up to date, then reports the answer
 * to a VersionCheckCallback. Each constructor reads this package's versionCode and name, builds
 * the request URL or takes one, and starts mVersionCheckTask on a new thread. That task fetches
 * the body and chooses a parser by whether the top level is a JSON object or an array. Both
 * parsers compare the installed versionCode with "current" and "require" and post one result code
 * with its URL and description. Any caught failure posts RESULT_FAILED instead.
 */
package com.fc2.util.versioncheck;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * バージョンチェック
 */
public class VersionCheck {

    /**
     * Codes passed to onComplete; RESULT_NEED_UPDATE means the installed version is below the
     * required one.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_HAS_UPDATE_VERSION = 1;
    public static final int RESULT_IS_CURRENT_VERSION = 2;
    public static final int RESULT_NEED_UPDATE = 3;
    public static final int RESULT_NONE = -1;

    /**
     * Each mode picks the host and path string resources for the request URL.
     */
    public static final int REQUEST_MODE_GLOBAL = 0;
    public static final int REQUEST_MODE_CHINA = 1;
    public static final int REQUEST_MODE_DEBUG = 2;

    private int mVersionCode;
    private String mPackageName;
    private String mApiUrl;
    /**
     * Created during construction, so it binds to the constructing thread's Looper; that thread
     * must have one, and onComplete runs there.
     */
    private Handler mHandler = new Handler();
    private VersionCheckCallback mCallback;

    public VersionCheck(Context context, VersionCheckCallback callback) {
        // With no mode given, the China host and path are used.
        this(context, callback, REQUEST_MODE_CHINA);
    }

    public VersionCheck(Context context, VersionCheckCallback callback, int requestMode) {
        mCallback = callback;
        collectVersionInfo(context);

        // 申請を送るURLの設定
        Resources res = context.getResources();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");

        // An unknown mode sets neither host nor path, leaving only the scheme and the query
        // parameters.
        switch (requestMode) {
            case REQUEST_MODE_GLOBAL:
                builder.appendPath(res.getString(R.string.path_global));
                builder.authority(res.getString(R.string.authority_global));
                break;
            case REQUEST_MODE_CHINA:
                builder.appendPath(res.getString(R.string.path_china));
                builder.authority(res.getString(R.string.authority_china));
                break;
            case REQUEST_MODE_DEBUG:
                builder.appendPath(res.getString(R.string.path_debug));
                builder.authority(res.getString(R.string.authority_debug));
                break;
            default:
                break;
        }

        builder.appendQueryParameter("p", "vc");
        builder.appendQueryParameter("package", mPackageName);

        // 最終的なURLを取得する
        mApiUrl = builder.build().toString();

        // バージョンチェック開始
        new Thread(mVersionCheckTask).start();
    }

    public VersionCheck(Context context, VersionCheckCallback callback, String requestUrl) {
        // A null URL is rejected before any work starts; any other URL is used as given.
        if (requestUrl == null) {
            throw new IllegalArgumentException("URL has not been specified!!");
        }
        mCallback = callback;
        collectVersionInfo(context);

        // 申請を送るURLの設定
        mApiUrl = requestUrl;

        // バージョンチェック開始
        new Thread(mVersionCheckTask).start();
    }

    private void collectVersionInfo(Context context) {
        // パッケージ情報からVersionCheckに必要な情報のみを取得する
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mVersionCode = pi.versionCode;
            mPackageName = pi.packageName;

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version code stays 0 and the package name null, and the
            // check still runs.
            e.printStackTrace();
        }
    }

    /**
     * 実際にバージョンチェックの通信を行う
     *
     * @throws MalformedURLException
     * @throws IOException
     * @throws JSONException
     * @throws NumberFormatException
     */
    private void startVersionCheck() throws IOException, JSONException, NumberFormatException {
        URL targetUrl = new URL(mApiUrl);

        HttpURLConnection httpURL = (HttpURLConnection) targetUrl.openConnection();
        try {
            httpURL.setDoInput(true);
            httpURL.setInstanceFollowRedirects(true);

            // getResponseCode sends the request and blocks, which is acceptable because this runs
            // on the worker thread.
            int code = httpURL.getResponseCode();

            // Only 200 and 201 count as success; any other status throws an IOException with no
            // message, so the callback's description is null.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                InputStream is = httpURL.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    // readLine strips line terminators, so each line gets "\n" added back.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                } finally {
                    in.close();
                }

                JSONTokener json = new JSONTokener(sb.toString());
                // nextValue only identifies the top-level type; the chosen parser then parses the
                // whole string again.
                Object json_obj = json.nextValue();
                if (json_obj instanceof JSONObject) {
                    // JSONObject、つまりただのJSONだった場合の処理
                    parseJsonObject(sb.toString());

                } else if (json_obj instanceof JSONArray) {
                    // JSONArray つまり複数のパッケージ情報だったときの処理
                    parseJsonArray(sb.toString());
                } else {
                    // A top-level string, number or literal is rejected and ends as RESULT_FAILED.
                    throw new JSONException("Unexpected JSON type");
                }

            } else {
                throw new IOException();
            }
        } finally {
            httpURL.disconnect();
        }
    }

    /**
     * JSONObjectで帰ってきた場合の処理
     *
     * @param jsonStr
     * @throws JSONException
     */
    private void parseJsonObject(String jsonStr) throws JSONException, NumberFormatException {
        JSONObject jso = new JSONObject(jsonStr);
        // getInt and getString throw JSONException when a key is missing or has the wrong type,
        // and that becomes RESULT_FAILED.
        int current = jso.getInt("current");
        int request = jso.getInt("require");
        String description = jso.getString("description");
        String url = jso.getString("url");
        int result = VersionCheck.RESULT_IS_CURRENT_VERSION;

        // versionを比較して処理を分けてやるよ！
        if (mVersionCode < current) {
            result = VersionCheck.RESULT_HAS_UPDATE_VERSION;
        }

        // Checked after current so a required update wins: with versionCode 5, current 7 and
        // require 6 the result is NEED_UPDATE, and with require 3 it is HAS_UPDATE_VERSION.
        if (mVersionCode < request) {
            result = VersionCheck.RESULT_NEED_UPDATE;
        }

        sendCallbackFromHandler(result, url, description);

    }

    /**
     * JSONArrayとして帰ってきた場合の処理
     *
     * @param jsonStr
     * @throws JSONException
     */
    private void parseJsonArray(String jsonStr) throws JSONException, NumberFormatException {
        JSONArray jsa = new JSONArray(jsonStr);
        String url = "";
        String description = "";
        int length = jsa.length();
        // Stays RESULT_FAILED, with empty url and description, when no entry names this package.
        int result = VersionCheck.RESULT_FAILED;

        for (int i = 0; i < length; i++) {
            JSONObject jso = jsa.getJSONObject(i);

            // Every entry needs a "package" key, matching or not, or the whole check fails.
            String packName = jso.getString("package");

            if (packName.equals(mPackageName)) {
                int current = jso.getInt("current");
                int request = jso.getInt("require");
                description = jso.getString("description");
                url = jso.getString("url");
                result = VersionCheck.RESULT_IS_CURRENT_VERSION;

                // A match that needs or offers an update stops the scan; a match at the current
                // version keeps scanning, so a later match can overwrite url, description and
                // result.
                if (mVersionCode < request) {
                    result = VersionCheck.RESULT_NEED_UPDATE;
                    break;
                }

                if (mVersionCode < current) {
                    result = VersionCheck.RESULT_HAS_UPDATE_VERSION;
                    break;
                }
            }
        }

        sendCallbackFromHandler(result, url, description);
    }

    private void sendCallbackFromHandler(final int result, final String url, final String description) {
        // With no callback, the result is dropped.
        if (mCallback != null) {
            // Moves delivery from the worker thread to the Handler's Looper thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onComplete(result, url, description);
                }
            });
        }
    }

    /**
     * Instance field initializers run before constructor bodies, so this task is already set when
     * a constructor starts the thread.
     */
    private Runnable mVersionCheckTask = new Runnable() {

        @Override
        public void run() {
            // MalformedURLException is an IOException subclass, so its clause must come first;
            // other runtime exceptions are not caught and end the thread without a callback.
            try {
                startVersionCheck();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                sendCallbackFromHandler(VersionCheck.RESULT_FAILED, null, e.getLocalizedMessage());

            } catch (IOException e) {
                e.printStackTrace();
                sendCallbackFromHandler(VersionCheck.RESULT_FAILED, null, e.getLocalizedMessage());

            } catch (JSONException e) {
                e.printStackTrace();
                sendCallbackFromHandler(VersionCheck.RESULT_FAILED, null, e.getLocalizedMessage());

            } catch (NumberFormatException e) {
                e.printStackTrace();
                sendCallbackFromHandler(VersionCheck.RESULT_FAILED, null, e.getLocalizedMessage());
            }
        }
    };

}
