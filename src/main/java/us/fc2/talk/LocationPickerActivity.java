/*
 * Shows a Google map in one of two modes and, in picker mode, returns a chosen point to the
 * caller. An ACTION_VIEW intent whose URI uses the app's own scheme opens viewer mode, which only
 * pins the lat, lng and title carried in the URI. Any other launch opens picker mode: a selection
 * marker follows the camera centre, each camera move starts a reverse-geocoding loader whose first
 * address becomes the marker snippet, and tapping the info window returns the centre as RESULT_OK.
 * The action bar search runs forward geocoding and pins the chosen result. Map setup waits until
 * SafeMapFragment reports its map, and the camera centre and zoom are saved to preferences on
 * pause and restored in picker mode.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import us.fc2.talk.fragments.SafeMapFragment;
import us.fc2.util.GeocoderSearchLoader;
import us.fc2.util.GeocoderUtil;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

/**
 * 位置情報表示・選択画面
 */
public class LocationPickerActivity extends SherlockFragmentActivity {

    /**
     * These keys name the URI query parameters in viewer mode, the result extras in picker mode
     * and the loader arguments for reverse geocoding.
     */
    public static final String EXTRA_LATITUDE = "lat";
    public static final String EXTRA_LONGITUDE = "lng";
    public static final String EXTRA_TITLE = "title";

    /**
     * onCreate switches to viewer mode only for an ACTION_VIEW URI with the app's scheme; every
     * other launch keeps picker mode.
     */
    private static final int LAUNCH_MODE_PICKER = 0;
    private static final int LAUNCH_MODE_VIEWER = 1;
    private int mLaunchMode = LAUNCH_MODE_PICKER;

    /**
     * LoaderManager keeps one loader per id, so a new request of either kind replaces the pending
     * request of the same kind.
     */
    private static final int SEARCH_ADDR_LOADER = 0;
    private static final int SEARCH_LATLNG_LOADER = 1;

    /**
     * Bundle key that carries the search text from requestSearchAddress to
     * SearchAddressLoaderCallback.onCreateLoader.
     */
    private static final String LOADER_SEARCH_WORD_KEY = "keyword";

    /**
     * Stays null until the map fragment delivers a map; setupMap, onPause and onPrepareOptionsMenu
     * all depend on that null state.
     */
    private GoogleMap mGoogleMap;

    /** 表示位置情報 */
    private double mLatitude;
    /**
     * Read only in viewer mode, where they come from the URI.
     */
    private double mLongitude;

    /** 表示位置のタイトル */
    private String mMarkerTitle;

    /** 選択した位置のマーカー */
    private Marker mSelectMarker;

    /** 最後に検索した位置のマーカー */
    private Marker mSearchMarker;

    /** 最後に検索した文字列 */
    private String mQueryWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker);

        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setTitle(R.string.title_send_location);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // 何も選択しなかった場合の標準戻り値
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        final String action = intent.getAction();
        // In this branch the intent data must be present, and for the app scheme its lat and lng
        // parameters must parse as doubles.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {

            Uri data = intent.getData();
            Logger.i("data : " + data.toString());

            // An ACTION_VIEW URI with another scheme stays in picker mode and sets no marker
            // title.
            if (getString(R.string.app_scheme_fc2geo).equals(data.getScheme())) {
                mLatitude = Double.parseDouble(data.getQueryParameter(EXTRA_LATITUDE));
                mLongitude = Double.parseDouble(data.getQueryParameter(EXTRA_LONGITUDE));
                mMarkerTitle = data.getQueryParameter(EXTRA_TITLE);
                mLaunchMode = LAUNCH_MODE_VIEWER;
                // The summary view is hidden and the URI title is shown in the action bar instead.
                findViewById(R.id.summary).setVisibility(View.GONE);
                ab.setTitle(mMarkerTitle);
            }
        } else if (intent != null && intent.hasExtra(EXTRA_TITLE)){
            // A picker-mode caller may pass a title, which labels the selection marker.
            mMarkerTitle = intent.getStringExtra(EXTRA_TITLE);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // A NullPointerException from starting the activity is turned into a short
            // error_no_market toast instead of being thrown.
            super.startActivityForResult(intent, requestCode);
        } catch (NullPointerException e) {
            Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    private void setupMap(GoogleMap map) {

        // onResume registers the map-created listener on every resume, so this guard keeps markers
        // and listeners from being added twice; a null map leaves the field null so a later call
        // can still set up.
        if (mGoogleMap != null) {
            // すでに初期化済みの場合は何もしない
            return;
        }

        mGoogleMap = map;
        if (mGoogleMap != null) {
            // The menu is rebuilt now so that onPrepareOptionsMenu returns true and the search
            // item appears.
            supportInvalidateOptionsMenu();

            mGoogleMap.setMyLocationEnabled(true);

            if (mLaunchMode == LAUNCH_MODE_VIEWER) {
                // ビューワーモード
                moveCamera(mLatitude, mLongitude);
                // The camera keeps its current zoom, and the non-empty title opens the marker's
                // info window at once.
                showMarker(mLatitude, mLongitude, mMarkerTitle, R.drawable.map_pin_picker);
            } else {
                // ピッカーモード
                restoreMapPramas();

                CameraPosition pos = mGoogleMap.getCameraPosition();
                if (pos != null) {
                    mSelectMarker = showMarker(pos.target.latitude, pos.target.longitude, mMarkerTitle, R.drawable.map_pin_picker);
                    // Looks up the address for the starting centre at once instead of waiting for
                    // the first camera move.
                    requestSearchLatLng(pos.target);
                }

                // Mapイベント Listener
                mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition pos) {
                        // The marker jumps to the new centre, and its snippet is cleared until the
                        // reverse-geocoding result for this position arrives.
                        if (mSelectMarker != null) {
                            mSelectMarker.hideInfoWindow();
                            mSelectMarker.setPosition(pos.target);
                            mSelectMarker.setSnippet(null);
                            mSelectMarker.showInfoWindow();
                            requestSearchLatLng(pos.target);
                        }
                    }

                });
                mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker _marker) {

                        // The camera target is returned rather than the marker position; they
                        // match because every camera change moves the marker to the target.
                        CameraPosition pos = mGoogleMap.getCameraPosition();
                        LatLng latLng = pos.target;

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_LATITUDE, latLng.latitude);
                        intent.putExtra(EXTRA_LONGITUDE, latLng.longitude);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cast assumes the layout's map fragment is a SafeMapFragment.
        SafeMapFragment mapFragment =
                (SafeMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.setOnMapCreateListener(new SafeMapFragment.OnMapCreateListener() {

            @Override
            public void onMapCreated(GoogleMap map) {
                setupMap(map);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving also runs in viewer mode, so the next picker session starts wherever the viewer
        // camera was left.
        if (mGoogleMap != null) {
            // Map表示パラメータを保存
            saveMapParams();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from the application context, and the search view is built from the
        // action bar's themed context so it matches the bar.
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.location_picker, menu);

        // ActionBar サーチ・有効化
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        // Looks up the ActionBarSherlock internal text field by id to colour the hint; the cast
        // assumes it is a SearchAutoComplete.
        SearchView.SearchAutoComplete searchText =
                (SearchView.SearchAutoComplete) searchView.findViewById(R.id.abs__search_src_text);
        searchText.setHintTextColor(getResources().getColor(R.color.searchview_hint));
        searchView.setQueryHint(getString(R.string.hint_place));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                Logger.d("+ onQueryTextSubmit(String)");

                requestSearchAddress(query);
                // The query is kept for the "place not found" message built when the search
                // finishes.
                mQueryWord = query;

                // Clearing focus fires the focus listener below, which hides the soft keyboard.
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.d("+ onQueryTextChange(String)");
                return true;
            }
        });
        
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden only when focus is lost, not when it is gained.
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });

        MenuItem item = menu.findItem(R.id.menu_search);
        item.setActionView(searchView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false keeps the menu, and so the search, hidden until setupMap has a map.
        return mGoogleMap != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            // Finishing here leaves the RESULT_CANCELED set in onCreate.
            finish();
            return true;
        }
        return false;
    }

    /**
     * MAP一時表示パラメータ再設定
     */
    private void restoreMapPramas() {
        PreferenceProvider pp = new PreferenceProvider(getApplicationContext());
        // Stored as integer microdegrees, so the default 35685326 becomes 35.685326 degrees; zoom
        // defaults to 15.5.
        final double lat = pp.readInt(R.string.pref_key_map_latitude, 35685326) / 1E6;
        final double lng = pp.readInt(R.string.pref_key_map_longitude, 139753099) / 1E6;
        final float zoom = pp.readFloat(R.string.pref_key_map_zoom, 15.5f);

        CameraPosition position = CameraPosition.builder().target(new LatLng(lat, lng))
                .zoom(zoom).build();
        // moveCamera, unlike animateCamera, applies the position immediately, so setupMap reads
        // the restored target right after this call.
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Map一時表示パラメータ保存
     */
    private void saveMapParams() {

        // The cast truncates toward zero, so 35.6853269 is stored as 35685326; any latitude or
        // longitude times 1E6 fits in an int.
        int lat = (int) (mGoogleMap.getCameraPosition().target.latitude * 1E6);
        int lng = (int) (mGoogleMap.getCameraPosition().target.longitude * 1E6);
        float zoom = mGoogleMap.getCameraPosition().zoom;

        PreferenceProvider pp = new PreferenceProvider(getApplicationContext());
        pp.writeInt(R.string.pref_key_map_latitude, lat);
        pp.writeInt(R.string.pref_key_map_longitude, lng);
        pp.writeFloat(R.string.pref_key_map_zoom, zoom);
    }


    /**
     * 住所文字検索
     * @param query 検索文字列
     */
    private void requestSearchAddress(String query) {

        Logger.d("request Geo Coder :" + query);

        Bundle args = new Bundle();
        args.putString(LOADER_SEARCH_WORD_KEY, query);
        // forceLoad starts the search now, and each request gets a new callback object.
        getSupportLoaderManager().restartLoader(SEARCH_ADDR_LOADER, args, new SearchAddressLoaderCallback()).forceLoad();
    }

    /**
     * 緯度経度→住所を検索
     * @param latlng 緯度経度
     */
    private void requestSearchLatLng(LatLng latlng) {

        Logger.d("request Search LatLng :" + latlng.latitude + " , " + latlng.longitude);

        Bundle args = new Bundle();
        args.putDouble(EXTRA_LATITUDE, latlng.latitude);
        args.putDouble(EXTRA_LONGITUDE, latlng.longitude);
        // The Bundle goes to GeocoderSearchLoader unchanged, so its latitude and longitude keys
        // must match what that loader reads.
        getSupportLoaderManager().restartLoader(SEARCH_LATLNG_LOADER, args, new SearchLatLngLoaderCallback()).forceLoad();
    }


    /**
     * 検索結果の位置へ移動（ズームは最低10）
     */
    private void moveToSearchResult(GeocoderUtil.SearchResult location) {
        CameraPosition position = mGoogleMap.getCameraPosition();
        // Zoom is raised to at least 10, so a current zoom of 4.0 becomes 10.0 while 16.0 is kept.
        float zoom = position.zoom < 10.0f ? 10.0f : position.zoom;
        moveCamera(location.lat(), location.lng(), zoom);
    }

    private void moveCamera(double lat, double lng) {
        CameraPosition position = mGoogleMap.getCameraPosition();
        // Keeps the current zoom and animates the camera to the point.
        moveCamera(lat, lng, position.zoom);
    }

    private void moveCamera(double lat, double lng, float zoom) {
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
        mGoogleMap.animateCamera(cameraUpdate);
    }

    private void showSearchResult(GeocoderUtil.SearchResult location) {

        // Only one search-result pin is kept; the previous one is removed before the new one is
        // added.
        if (mSearchMarker != null) {
            mSearchMarker.remove();
        }
        mSearchMarker = showMarker(location.lat(), location.lng(), null, R.drawable.map_pin_place);
    }

    private Marker showMarker(final double lat, final double lng, final String title, final int resId) {

        MarkerOptions option = new MarkerOptions()
        .position(new LatLng(lat, lng))
        .icon(BitmapDescriptorFactory.fromResource(resId))
        .title(title);

        Marker marker = mGoogleMap.addMarker(option);
        // Only titled markers open their info window at once; search-result pins pass a null title
        // and stay closed.
        if (title != null && !TextUtils.isEmpty(title)) {
            marker.showInfoWindow();
        }

        return marker;
    }


    private class SearchAddressLoaderCallback implements LoaderManager.LoaderCallbacks<List<GeocoderUtil.SearchResult>> {


        @Override
        public Loader<List<GeocoderUtil.SearchResult>> onCreateLoader(int id, Bundle arg) {
            String keyword = arg.getString(LOADER_SEARCH_WORD_KEY);
            return new GeocoderSearchLoader(LocationPickerActivity.this, keyword);
        }

        @Override
        public void onLoadFinished(Loader<List<GeocoderUtil.SearchResult>> loader, final List<GeocoderUtil.SearchResult> result) {

            // A null or empty result only shows a toast with the last query; the camera and pins
            // stay as they are.
            if (result == null || result.size() == 0) {
                String message = String.format(getString(R.string.error_place_not_found), mQueryWord);
                Toast.makeText(LocationPickerActivity.this, message, Toast.LENGTH_SHORT).show();
            } else if (result.size() == 1){
                moveToSearchResult(result.get(0));
                showSearchResult(result.get(0));
            } else {

                // With several matches, the dialog lists their address strings in result order, so
                // the tapped index picks the same entry from result.
                int length = result.size();
                String[] items = new String[length];
                // 複数ある場合
                for (int i = 0; i < length; i++) {
                    items[i] = result.get(i).addr();
                }

                new AlertDialog.Builder(LocationPickerActivity.this)
                .setTitle(R.string.app_name)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Logger.d("  dialog position : " + which);
                        moveToSearchResult(result.get(which));
                        showSearchResult(result.get(which));
                    }
                })
                .create()
                .show();
            }

        }

        @Override
        public void onLoaderReset(Loader<List<GeocoderUtil.SearchResult>> loader) {
        }

    }

    private class SearchLatLngLoaderCallback implements LoaderManager.LoaderCallbacks<List<GeocoderUtil.SearchResult>> {

        @Override
        public Loader<List<GeocoderUtil.SearchResult>> onCreateLoader(int id, Bundle arg) {
            return new GeocoderSearchLoader(LocationPickerActivity.this, arg);
        }

        @Override
        public void onLoadFinished(Loader<List<GeocoderUtil.SearchResult>> loader,
                List<GeocoderUtil.SearchResult> result) {

            // The info window is hidden and shown again so the new snippet is drawn; with no
            // address found, the snippet is cleared.
            mSelectMarker.hideInfoWindow();
            if (result != null && result.size() > 0) {
                GeocoderUtil.SearchResult searchResult = result.get(0);
                mSelectMarker.setSnippet(searchResult.addr());
            } else {
                mSelectMarker.setSnippet(null);
            }
            mSelectMarker.showInfoWindow();
        }

        @Override
        public void onLoaderReset(Loader<List<GeocoderUtil.SearchResult>> loader) {
        }

    }
}
