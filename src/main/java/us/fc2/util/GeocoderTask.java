/*
 * Sends the same Google Geocoding request from an AsyncTask and passes the outcome to a Callback
 * on the main thread. The caller hands one Bundle to execute, holding either ARG_KEYWORD for
 * forward geocoding or ARG_LATITUDE and ARG_LONGITUDE for reverse geocoding. doInBackground builds
 * the URL, sends an HTTP GET with 10-second timeouts, parses each element of the results array
 * into a SearchResult, and stores any failure in the exception field. onPostExecute then checks
 * that field to choose between onFailure and onSuccess.
 */
package us.fc2.util;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import us.fc2.util.GeocoderUtil.SearchResult;

/**
 * ジオコーディングタスク。{@link Bundle}に必要な値を入れて引き渡すことで
 * １レコード以上のジオコーディング結果をリストにして返す。
 * Args: {@link #ARG_KEYWORD} or {@link #ARG_LATITUDE} and {@link #ARG_LONGITUDE}
 * 
 * <p>This Geocoder supports Google Geocoding Web Service.
 * <a href="https://developers.google.com/maps/documentation/geocoding/index">Google Geocoding Web Service</a></p>
 */
public class GeocoderTask extends AsyncTask<Bundle, Void, List<SearchResult>> {

    public static final String ARG_KEYWORD = "keyword";
    public static final String ARG_LATITUDE = "latitude";
    public static final String ARG_LONGITUDE = "longitude";

    private static final String URL_GEO_CODE_API_FROM_ADDR = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%1$s&language=%2$s";
    private static final String URL_GEO_CODE_API_FROM_LATLNG = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%1$s,%2$s&language=%3$s";

    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 10000;
    
    public static final String TAG_FORMATTED_ADDRESS = "formatted_address";
    
    public interface Callback {
        void onSuccess(List<SearchResult> resultList);
        void onFailure(Exception e);
    }
    
    private Callback mCallback;
    /**
     * doInBackground writes this field and onPostExecute reads it; a non-null value means the run
     * failed, whatever list was returned.
     */
    private Exception exception = null;
    
    public GeocoderTask(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected List<SearchResult> doInBackground(Bundle... params) {
        List<SearchResult> resultList = null;
        // Only the first Bundle is used, and any further arguments to execute are ignored.
        final String url = getGeocoderApiUrl(params[0]);
        // Without either a keyword or both coordinates, the task fails with
        // IllegalArgumentException before any network access.
        if (url==null) {
            exception = new IllegalArgumentException("Not Enough Argument");
            return null;
        }
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpGet = new HttpGet(url);
        httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,CONNECTION_TIMEOUT);
        httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
        try {
            final HttpResponse response = httpClient.execute(httpGet);
            String result = null;
            // A non-200 status or an empty body returns null without setting exception, so the
            // callback receives onSuccess(null) rather than onFailure.
            if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)){
                final HttpEntity httpEntity = response.getEntity();
                if(httpEntity != null){
                    result = EntityUtils.toString(httpEntity,"UTF-8").trim();
                }
            }
            if (result==null) {
                Logger.e("  result is null");
                return null;
            }

            resultList = new ArrayList<SearchResult>();

            JSONObject responseObject = new JSONObject(result);
            JSONArray resultArray = responseObject.getJSONArray("results");
            final int arrayLength = resultArray.length();
            for (int i=0; i<arrayLength; i++) {
                // Each record needs formatted_address, geometry.location and a viewport with
                // southwest and northeast corners; a missing key throws JSONException, which the
                // catch below handles.
                JSONObject record = resultArray.getJSONObject(i);
                final String addr = record.getString("formatted_address");
                JSONObject geometory = record.getJSONObject("geometry");
                JSONObject location = geometory.getJSONObject("location");
                final LatLng latlng = new LatLng(
                        Double.parseDouble(location.getString("lat")),
                        Double.parseDouble(location.getString("lng")));
                JSONObject viewbounds = geometory.getJSONObject("viewport");
                JSONObject sw = viewbounds.getJSONObject("southwest");
                JSONObject ne = viewbounds.getJSONObject("northeast");
                final LatLng southwest = new LatLng(
                        Double.parseDouble(sw.getString("lat")),
                        Double.parseDouble(sw.getString("lng")));
                final LatLng northeast = new LatLng(
                        Double.parseDouble(ne.getString("lat")),
                        Double.parseDouble(ne.getString("lng")));
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                SearchResult map = new SearchResult(addr, latlng, bounds);
                resultList.add(map);
            }
        } catch (Exception e) {
            // Any exception, including IOException, JSONException and NumberFormatException,
            // discards the partial list and returns null, so the callback never receives part of a
            // reply.
            exception = e;
            return null;
        } finally {
            // Runs on every path, including the early return above, and releases the client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }
        if (resultList!=null) {
            for (SearchResult map: resultList) {
                Logger.d(map.addr() + " : " + map.lat() + ", " + map.lng());
            }
        }
        return resultList;
    }

    private String getGeocoderApiUrl(Bundle args) {
        // When a Bundle holds both a keyword and coordinates, the keyword wins.
        if (args.containsKey(ARG_KEYWORD)) {
            try {
                final String word = URLEncoder.encode(args.getString(ARG_KEYWORD), "UTF-8");
                return String.format(URL_GEO_CODE_API_FROM_ADDR, word, Locale.getDefault().getLanguage());
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else if (args.containsKey(ARG_LATITUDE) && args.containsKey(ARG_LONGITUDE)) {
            // The doubles are autoboxed and rendered by %s as Double.toString, so 35.0 and 139.0
            // become latlng=35.0,139.0.
            return String.format(URL_GEO_CODE_API_FROM_LATLNG, args.getDouble(ARG_LATITUDE), args.getDouble(ARG_LONGITUDE),
                    Locale.getDefault().getLanguage());
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<SearchResult> result) {
        super.onPostExecute(result);
        if (mCallback!=null) {
            // If mCallback is null, the result is dropped without notice.
            if (exception!=null) {
                mCallback.onFailure(exception);
            } else {
                mCallback.onSuccess(result);
            }
        }
    }
}
