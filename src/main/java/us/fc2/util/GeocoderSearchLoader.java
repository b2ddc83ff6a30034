/*
 * Runs one Google Geocoding web service request on a loader thread and turns the JSON reply into a
 * list of SearchResult records. Which constructor is used sets the mode: a search word means
 * forward geocoding, and a Bundle with lat and lng means reverse geocoding. loadInBackground first
 * checks the input with isValidInput and builds the request URL with getGeocoderApiUrl. It then
 * sends an HTTP GET with 10-second connect and read timeouts and parses each element of the
 * results array into an address, a point and a viewport.
 */
package us.fc2.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.util.GeocoderUtil.SearchResult;

/**
 * ジオコーディングライブラリ。
 * {@link https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%1$s}
 */
public class GeocoderSearchLoader extends AbstructAsyncTaskLoader<List<SearchResult>> {

    /**
     * In the address URL, %1$s is the URL-encoded address and %2$s the device language code; the
     * latlng URL takes latitude, longitude and language, in that order.
     */
    private static final String URL_GEO_CODE_API_FROM_ADDR = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%1$s&language=%2$s";
    private static final String URL_GEO_CODE_API_FROM_LATLNG = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%1$s,%2$s&language=%3$s";

    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 10000;
    
    private String mSearchWord;
    private LatLng mSearchLatlng;
    
    private Mode mMode;
    enum Mode {
        FromAddr,
        FromLatLng
    }
    
    public static final String TAG_FORMATTED_ADDRESS = "formatted_address";
    /**
     * lat and lng are the Bundle keys read by the Bundle constructor and also the JSON keys of the
     * location and of each viewport corner.
     */
    public static final String TAG_LATITUDE = "lat";
    public static final String TAG_LONGITUDE = "lng";
    
    public GeocoderSearchLoader(Context context, String searchKeyword) {
        super(context);
        mSearchWord = searchKeyword;
        mMode = Mode.FromAddr;
    }

    public GeocoderSearchLoader(Context context, Bundle arg) {
        super(context);
        // Bundle.getDouble returns 0.0 for a missing key, so a Bundle without coordinates searches
        // for the point 0,0.
        double lat = arg.getDouble(TAG_LATITUDE);
        double lng = arg.getDouble(TAG_LONGITUDE);
        mSearchLatlng = new LatLng(lat, lng);
        mMode = Mode.FromLatLng;
    }
    
    @Override
    public List<SearchResult> loadInBackground() {
        // Stays null when the input is invalid, so the caller then gets null rather than an empty
        // list.
        List<SearchResult> resultList = null;
        if (isValidInput()) {
            final String url = getGeocoderApiUrl();
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpGet httpGet = new HttpGet(url);
            httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,CONNECTION_TIMEOUT);
            httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            try {
                final HttpResponse response = httpClient.execute(httpGet);
                String result = null;
                // Any status other than 200, or a response without a body, leaves result null and
                // the method returns null; the finally block still shuts the client down.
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

                // The list is created before parsing, so a JSON or number error caught below
                // returns the records parsed up to that point, or an empty list if the body was
                // not valid JSON.
                resultList = new ArrayList<SearchResult>();

                JSONObject responseObject = new JSONObject(result);
                JSONArray resultArray = responseObject.getJSONArray("results");
                final int arrayLength = resultArray.length();
                for (int i=0; i<arrayLength; i++) {
                    // Each record must hold formatted_address, geometry.location and
                    // geometry.viewport with southwest and northeast corners; a missing key makes
                    // getJSONObject or getString throw, which ends the loop.
                    JSONObject record = resultArray.getJSONObject(i);
                    final String addr = record.getString("formatted_address");
                    JSONObject geometory = record.getJSONObject("geometry");
                    JSONObject location = geometory.getJSONObject("location");
                    // getString returns numeric JSON values as text, and parseDouble turns that
                    // text back into a double.
                    final LatLng latlng = new LatLng(
                            Double.parseDouble(location.getString(TAG_LATITUDE)),
                            Double.parseDouble(location.getString(TAG_LONGITUDE)));
                    JSONObject viewbounds = geometory.getJSONObject("viewport");
                    JSONObject sw = viewbounds.getJSONObject("southwest");
                    JSONObject ne = viewbounds.getJSONObject("northeast");
                    final LatLng southwest = new LatLng(
                            Double.parseDouble(sw.getString(TAG_LATITUDE)),
                            Double.parseDouble(sw.getString(TAG_LONGITUDE)));
                    final LatLng northeast = new LatLng(
                            Double.parseDouble(ne.getString(TAG_LATITUDE)),
                            Double.parseDouble(ne.getString(TAG_LONGITUDE)));
                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                    SearchResult map = new SearchResult(addr, latlng, bounds);
                    resultList.add(map);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            if (resultList!=null) {
                for (SearchResult map: resultList) {
                    Logger.d(map.addr() + " : " + map.lat() + ", " + map.lng());
                }
            }
        }
        return resultList;
    }

    private boolean isValidInput() {
        if (mMode==Mode.FromAddr) {
            // TextUtils.isEmpty is true for null as well as for the empty string.
            if (mSearchWord==null || TextUtils.isEmpty(mSearchWord)) {
                return false;
            }
            return true;
        } else {
            if (mSearchLatlng==null) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    private String getGeocoderApiUrl() {
        String url = null;
        if (mMode==Mode.FromAddr) {
            String word = mSearchWord;
            try {
                // If UTF-8 encoding throws, the word is used unencoded.
                word = URLEncoder.encode(mSearchWord, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // For example, with a Japanese locale the word Tokyo gives address=Tokyo&language=ja.
            url = String.format(URL_GEO_CODE_API_FROM_ADDR, word, Locale.getDefault().getLanguage());
        } else {
            // Latitude and longitude are boxed and formatted with %s, that is by Double.toString,
            // so 35.5 and 139.7 give latlng=35.5,139.7.
            url = String.format(URL_GEO_CODE_API_FROM_LATLNG,
                    (Double)mSearchLatlng.latitude, (Double)mSearchLatlng.longitude,
                    Locale.getDefault().getLanguage());
        }
        return url;
    }
}
