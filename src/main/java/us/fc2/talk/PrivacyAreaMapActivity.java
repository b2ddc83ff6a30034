/*
 * Lets the user pick a circular area on a Google map and hands it back to the calling activity as
 * a serialized RejectedArea. Once the map fragment delivers its map, setupMap centres the camera
 * on the area passed in, or on a saved position and then the first location fix, and draws any
 * other areas as fixed circles. It then adds a centre marker and a 2000 m circle. Each camera move
 * drags the marker and circle to the new centre and starts a reverse geocode whose first address
 * becomes the marker snippet. An action-bar search runs a forward geocode and jumps to the chosen
 * result, and tapping the marker's info window returns the current centre and address.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONException;

import us.fc2.talk.data.RejectedArea;
import us.fc2.talk.fragments.SafeMapFragment;
import us.fc2.util.GeocoderSearchLoader;
import us.fc2.util.GeocoderUtil;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

/**
 * Implements the my-location listener only to recentre the map once, on the first fix.
 */
public class PrivacyAreaMapActivity extends SherlockFragmentActivity implements GoogleMap.OnMyLocationChangeListener {

    private static final float DEFAULT_ZOOM_LEVEL = 13.0f;
    /**
     * These extra keys are the contract with the caller: the key and area come in and go back out
     * in the result, while the other-areas array only comes in.
     */
    public static final String EXTRA_AREA_KEY = "area_key";
    public static final String EXTRA_REJECTED_AREA = "rejected_area";
    public static final String EXTRA_REJECTED_OTHER = "rejected_other";

    private GoogleMap mGoogleMap;
    private Marker mPrivateAreaMarker;
    private Circle mCircle;
    private Marker mSearchMarker;

    private String mKey;
    private RejectedArea mRejectedArea;
    /**
     * Set only when no area was passed in, so the first location fix may move the camera once.
     */
    private boolean mMoveFirst = false;

    /**
     * Separate loader IDs let a forward search and a reverse lookup run without replacing each
     * other.
     */
    private static final int SEARCH_ADDR_LOADER = 0;
    private static final int SEARCH_LATLNG_LOADER = 1;
    private static final String LOADER_SEARCH_WORD_KEY = "keyword";

    /**
     * Kept for the not-found toast, which runs after the asynchronous search.
     */
    private String mQueryWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_area_map);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.privacy_settings);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // The map arrives later through this listener, so every map field stays null until
        // setupMap runs.
        SafeMapFragment mapFragment = (SafeMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.setOnMapCreateListener(new SafeMapFragment.OnMapCreateListener() {
            @Override
            public void onMapCreated(GoogleMap map) {
                setupMap(map);
            }
        });
    }

    /**
     * If the fragment hands over a null map, nothing is drawn and no listeners are set.
     */
    private void setupMap(GoogleMap map) {
        mGoogleMap = map;
        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(true);

            Intent intent = getIntent();
            mKey = intent.getStringExtra(EXTRA_AREA_KEY);
            // One try encloses all the parsing, so a JSONException stops it there: any later
            // entries of the other-areas array are not drawn.
            try {
                String src = intent.getStringExtra(EXTRA_REJECTED_AREA);
                if (src != null) {
                    mRejectedArea = new RejectedArea(this, src);
                }
                String[] other = intent.getStringArrayExtra(EXTRA_REJECTED_OTHER);
                if (other != null) {
                    // Other areas are drawn in the OTHER style and are never moved or returned.
                    for (String ssrc: other) {

                        RejectedArea area = new RejectedArea(this, ssrc);
                        mGoogleMap.addCircle(
                                RejectedArea.CIRCLE_OPTIONS_OTHER
                                        .center(area.getRejectedAreaCoordinates())
                                        .radius(area.getRadius()));
                    }
                }
            } catch (NullPointerException e) {
            } catch (JSONException e) {
                // Do nothing
            }

            // With an existing area, its ORIGINAL-style circle stays fixed as a reference, and the
            // movable circle added below starts at the same spot.
            if (mRejectedArea != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        mRejectedArea.getRejectedAreaCoordinates(), DEFAULT_ZOOM_LEVEL));
                mGoogleMap.addCircle(
                        RejectedArea.CIRCLE_OPTIONS_ORIGINAL
                                .center(mRejectedArea.getRejectedAreaCoordinates())
                                .radius(mRejectedArea.getRadius()));
            } else {
                // With no area, the camera uses the saved position and waits for a location fix to
                // recentre.
                mMoveFirst = true;
                mGoogleMap.setOnMyLocationChangeListener(this);

                PreferenceProvider pp = new PreferenceProvider(this);
                // Preferences hold degrees as integers in millionths, so dividing by 1E6 gives
                // degrees; for example, the default 35685326 becomes 35.685326.
                double lat = pp.readInt(R.string.pref_key_map_latitude, 35685326) / 1E6;
                double lng = pp.readInt(R.string.pref_key_map_longitude, 139753099) / 1E6;
                float zoom = pp.readFloat(R.string.pref_key_map_zoom, 13);
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
            }
            mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
            // The marker and circle start at the camera target, and the 2000 m radius matches the
            // one setLocation returns. The reverse lookup fills the first snippet.
            CameraPosition pos = mGoogleMap.getCameraPosition();
            if (pos != null) {
                MarkerOptions option = new MarkerOptions()
                        .title(getResources().getString(R.string.privacy_marker_title))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_picker))
                        .position(pos.target)
                        .draggable(false);
                mPrivateAreaMarker = mGoogleMap.addMarker(option);
                mCircle = mGoogleMap.addCircle(RejectedArea.CIRCLE_OPTIONS
                        .center(pos.target)
                        .radius(2000.0));
                requestSearchLatLng(pos.target);
            }

            // Tapping the marker's info window confirms the current centre as the result.
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker _marker) {
                    setLocation();
                }
            });
            // On each camera move, the circle and marker follow the centre. The snippet is cleared
            // so no stale address shows while the new lookup runs.
            mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition pos) {
                    if (mCircle != null) {
                        mCircle.setCenter(pos.target);
                    } else {
                        mCircle = mGoogleMap.addCircle(RejectedArea.CIRCLE_OPTIONS
                                .center(pos.target));
                    }
                    if (mPrivateAreaMarker != null) {
                        mPrivateAreaMarker.hideInfoWindow();
                        mPrivateAreaMarker.setPosition(pos.target);
                        mPrivateAreaMarker.setSnippet(null);
                        mPrivateAreaMarker.showInfoWindow();
                        requestSearchLatLng(pos.target);
                    }
                }
            });

        }
    }

    // ////////////////////////////////////////////////////////////////
    // /// Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates with the application context instead of the action bar's themed context.
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.location_picker, menu);

        // Build the SearchView shown in the action bar
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        // The hint colour can only be set on the inner text field, which is found through its
        // ActionBarSherlock id.
        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.abs__search_src_text);
        searchText.setHintTextColor(getResources().getColor(R.color.searchview_hint));
        searchView.setQueryHint(getString(R.string.hint_place));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.d("+ onQueryTextSubmit(String)");
                requestSearchAddress(query);
                mQueryWord = query;
                // Clearing focus fires the focus listener below, which hides the keyboard.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.d("+ onQueryTextChange(String)");
                // Returning false leaves each keystroke to the SearchView's default handling.
                return false;
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) PrivacyAreaMapActivity.this
                            .getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });

        // The SearchView built above becomes the action view of the search menu item.
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setActionView(searchView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {

        // Finishing here without setResult sends RESULT_CANCELED to the caller.
        case android.R.id.home:
            finish();
            ret = true;
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /**
     * Builds the result from the camera target, a fixed 2000 m radius and the marker snippet. The
     * snippet is null if no address was found or the lookup is still pending.
     */
    private void setLocation() {
        Intent intent = new Intent();
        // The caller's key is echoed back unchanged so it can tell which area was edited.
        intent.putExtra(EXTRA_AREA_KEY, mKey);
        RejectedArea rejectedArea = new RejectedArea(
                mGoogleMap.getCameraPosition().target,
                2000.0,
                mPrivateAreaMarker != null ? mPrivateAreaMarker.getSnippet() : null);
        intent.putExtra(EXTRA_REJECTED_AREA, rejectedArea.serialize(this));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // If the launch throws a NullPointerException, a short toast is shown instead of a crash.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (NullPointerException e) {
            Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * The listener is removed after the first callback, so at most one fix moves the camera. If an
     * area was passed in, mMoveFirst is false and the listener is never set.
     */
    @Override
    public void onMyLocationChange(Location loc) {
        if (mMoveFirst) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(loc.getLatitude(), loc.getLongitude()),
                    DEFAULT_ZOOM_LEVEL));
            mMoveFirst = false;
        }
        mGoogleMap.setOnMyLocationChangeListener(null);
    }

    /**
     * Only one search pin is shown at a time: the previous one is removed before the new one is
     * added.
     */
    private void showSearchResult(GeocoderUtil.SearchResult location) {
        if (mSearchMarker != null) {
            mSearchMarker.remove();
        }

        MarkerOptions option = new MarkerOptions()
                .position(new LatLng(location.lat(), location.lng()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_place));
        mSearchMarker = mGoogleMap.addMarker(option);
    }

    private void moveCamera(double lat, double lng, float zoom) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
        mGoogleMap.animateCamera(cameraUpdate);
    }

    /**
     * Zoom is raised to at least 10 but never lowered; for example, a current zoom of 6 becomes
     * 10, while 15 stays 15.
     */
    private void moveToSearchResult(GeocoderUtil.SearchResult location) {
        CameraPosition position = mGoogleMap.getCameraPosition();
        float f = (position.zoom < 10.0f) ? 10.0f : position.zoom;
        moveCamera(location.lat(), location.lng(), f);
    }

    /**
     * restartLoader replaces any pending search with the same ID, so only the latest query reaches
     * the callback, and forceLoad starts it at once.
     */
    private void requestSearchAddress(String query) {
        Logger.d("request Geo Coder :" + query);
        Bundle args = new Bundle();
        args.putString(LOADER_SEARCH_WORD_KEY, query);
        getSupportLoaderManager()
                .restartLoader(SEARCH_ADDR_LOADER, args, new SearchAddressLoaderCallback())
                .forceLoad();
    }

    /**
     * The coordinates travel in the bundle under the keys "lat" and "lng". Repeated camera moves
     * replace one another's lookups through the shared loader ID.
     */
    private void requestSearchLatLng(LatLng latlng) {
        Logger.d("request Search LatLng :" + latlng.latitude + " , " + latlng.longitude);
        Bundle args = new Bundle();
        args.putDouble("lat", latlng.latitude);
        args.putDouble("lng", latlng.longitude);
        getSupportLoaderManager()
                .restartLoader(SEARCH_LATLNG_LOADER, args, new SearchLatLngLoaderCallback())
                .forceLoad();
    }

    private class SearchAddressLoaderCallback implements
            LoaderManager.LoaderCallbacks<List<GeocoderUtil.SearchResult>> {

        @Override
        public Loader<List<GeocoderUtil.SearchResult>> onCreateLoader(int id, Bundle arg) {
            String keyword = arg.getString(LOADER_SEARCH_WORD_KEY);
            return new GeocoderSearchLoader(PrivacyAreaMapActivity.this, keyword);
        }

        @Override
        public void onLoadFinished(Loader<List<GeocoderUtil.SearchResult>> loader,
                final List<GeocoderUtil.SearchResult> result) {
            // No results shows a toast with the query, one result moves straight to it, and
            // several results open a dialog to choose from.
            if (result == null || result.size() == 0) {
                String message = String.format(getString(R.string.error_place_not_found),
                        mQueryWord);
                Toast.makeText(PrivacyAreaMapActivity.this, message, Toast.LENGTH_SHORT).show();
            } else if (result.size() == 1) {
                moveToSearchResult(result.get(0));
                showSearchResult(result.get(0));
            } else {
                // Dialog rows follow the result order, so the clicked index picks the matching
                // result.
                int length = result.size();
                String[] items = new String[length];
                for (int i = 0; i < length; i++) {
                    items[i] = result.get(i).addr();
                }
                AlertDialog d = new AlertDialog.Builder(PrivacyAreaMapActivity.this)
                        .setTitle(R.string.app_name)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d("  dialog position : " + which);
                                moveToSearchResult(result.get(which));
                                showSearchResult(result.get(which));
                            }
                        })
                        .create();
                d.show();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GeocoderUtil.SearchResult>> loader) {
        }
    }

    private class SearchLatLngLoaderCallback implements
            LoaderManager.LoaderCallbacks<List<GeocoderUtil.SearchResult>> {

        @Override
        public Loader<List<GeocoderUtil.SearchResult>> onCreateLoader(int id, Bundle arg) {
            // The whole bundle, with its lat and lng entries, is handed to the loader.
            return new GeocoderSearchLoader(PrivacyAreaMapActivity.this, arg);
        }

        @Override
        public void onLoadFinished(Loader<List<GeocoderUtil.SearchResult>> loader,
                List<GeocoderUtil.SearchResult> result) {
            // The info window is hidden and shown again so the new snippet appears. An empty
            // result leaves the snippet null, and setLocation then returns no address.
            mPrivateAreaMarker.hideInfoWindow();
            if (result == null || result.size() <= 0) {
                mPrivateAreaMarker.setSnippet(null);
            } else {
                GeocoderUtil.SearchResult searchResult = result.get(0);
                mPrivateAreaMarker.setSnippet(searchResult.addr());
            }
            mPrivateAreaMarker.showInfoWindow();
        }

        @Override
        public void onLoaderReset(Loader<List<GeocoderUtil.SearchResult>> loader) {
        }
    }
}
