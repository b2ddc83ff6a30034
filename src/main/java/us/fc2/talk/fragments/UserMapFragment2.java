/*
 * Shows a Google map in one of two modes, nearby users or websites, fetching the visible area from
 * the API and drawing it as markers and cluster markers. Camera moves, menu actions and location
 * fixes lead to requestArroundTargets. The response is parsed on a background task into
 * mContactList or mWebsiteList and mClusterList, guarded by a lock on mClusterList. showUserIcons
 * or showWebsiteIcons then reconcile the map through MarkerContainer by marking every marker
 * invalid, revalidating or creating one per item, and removing the rest. The mRequesting flag
 * allows one fetch at a time; it is set before each request and cleared once markers are drawn or
 * an error is handled. onResume must obtain mGoogleMap and mApiCaller before any request or
 * drawing can run.
 */
package us.fc2.talk.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockMapFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.net.DoGetTask;
import us.fc2.net.OnCompleteListener;
import us.fc2.talk.ApiCaller;
import us.fc2.talk.BaseContentActivity;
import us.fc2.talk.ErrorHandler;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.FindFriendsActivity;
import us.fc2.talk.FindWebsitesActivity;
import us.fc2.talk.LocationSettingsActivity;
import us.fc2.talk.LocationUploadService;
import us.fc2.talk.R;
import us.fc2.talk.WebsiteDetailActivity;
import us.fc2.talk.WebsiteMapSettingsActivity;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.AccessPointData;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.MarkerHolder;
import us.fc2.talk.data.RejectedArea;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.data.UserMarkerLoader;
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.talk.data.WebsiteCategoryManager;
import us.fc2.talk.data.WebsiteMarkerLoader;
import us.fc2.talk.data.WebsiteOnMap;
import us.fc2.talk.view.ContactAdapter;
import us.fc2.talk.view.WebsiteAdapter;
import us.fc2.talk.view.WebsiteCategoryAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.GeocoderSearchLoader;
import us.fc2.util.GeocoderUtil;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;
import us.fc2.util.Reloadable;

/**
 * Besides being the map fragment, the class is the callback for API calls (onCallFinished,
 * onException), for the access point fetch (onComplete), and for camera, marker-tap and
 * my-location events, all of which run against the fields below.
 */
public class UserMapFragment2 extends SherlockMapFragment implements
        Reloadable,
        RequestCallback,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationChangeListener,
        OnCompleteListener
         {
    
    /**
     * Selects which request requestArroundTargets sends, which marker set showTargets draws, which
     * tap handler onMarkerClick uses, and which dialogs the filter and list menu items open.
     */
    private enum MapType {
        USERS,
        WEBSITE_MAP,
        ;
        
        /**
         * Returns true when menuId is one of the ids from getEnableMenuId; for example,
         * R.id.menu_user_filter gives true and R.id.menu_map_type gives false.
         */
        public static boolean isEnableMenu(MapType type, int menuId) {
            int[] menus = getEnableMenuId(type);
            for(int id : menus) {
                if (id == menuId) return true;
            }
            return false;
        }

        
        /**
         * Returns the same two menu ids whatever type is passed.
         */
        private static final int[] getEnableMenuId(MapType type) {
            return new int[] {R.id.menu_user_filter, R.id.menu_user_list};
        }
        
        
    }

    /**
     * Zoom that restoreMapParams uses when no zoom has been saved to preferences yet.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15.5f;
    /**
     * requestAccessPoint returns without fetching while the camera zoom is below this value.
     */
    private static final float ZOOM_ACCESS_POINT_VISIBLE = 15.0f;
    /**
     * Largest zoom change that still lets needUpdate compare camera positions; for example, after
     * a request at zoom 15.5, zoom 16.0 keeps the position check, while zoom 16.2 forces a new
     * request.
     */
    private static final float ZOOM_THRESHOLD = 0.6f;
    private static final float CLUSTER_TAP_ZOOM = 1.0f; // クリックしたときに移動するズームレベルの変化量

    /**
     * Request codes passed to ApiCaller and switched on in onCallFinished to choose which parser
     * or setup step handles the response.
     */
    private static final int REQUEST_GET_ARROUND_USERS = 1;
    private static final int REQUEST_GET_ARROUND_WEBSITES = 2;
    private static final int REQUEST_GET_WEBSITEMAP_CATEGORY = 3;

    /**
     * Bit masks combined in mUserFilterFlag; requestArroundUsers and showUserListDialog test
     * FRIEND before NOT_FRIEND, and MALE before FEMALE before PRIVATE, so only the first set bit
     * of each group takes effect.
     */
    public static final int FILTER_FLAG_NONE = 0x00000000;
    public static final int FILTER_FLAG_FRIEND = 0x00000001;
    public static final int FILTER_FLAG_NOT_FRIEND = 0x00000002;
    public static final int FILTER_FLAG_MALE = 0x00000010;
    public static final int FILTER_FLAG_FEMALE = 0x00000020;
    public static final int FILTER_FLAG_PRIVATE = 0x00000040;
    /** The FILTER_FLAG_ mask of each entry of R.array.map_users_filter_entries, in order. */
    private static final int[] USER_FILTER_ENTRY_FLAGS = {FILTER_FLAG_NONE, FILTER_FLAG_FRIEND,
            FILTER_FLAG_NOT_FRIEND, FILTER_FLAG_MALE, FILTER_FLAG_FEMALE, FILTER_FLAG_PRIVATE};

    /**
     * Bundle key that carries the search word from requestGeoCoder to
     * SearchAddressLoaderCallback.onCreateLoader.
     */
    private static final String LOADER_SEARCH_WORD_KEY = "keyword";

    private GoogleMap mGoogleMap;
    private ApiCaller mApiCaller;

    /**
     * Device position at the last marker redraw from onMyLocationChange; a new fix that projects
     * to the same screen pixel is ignored.
     */
    private LatLng lastMyLocation;

    /**
     * Filled by the parser tasks on a background thread and read on the main thread, so every
     * access is wrapped in synchronized(mClusterList); users and websites share mClusterList.
     */
    private List<Contact> mContactList = new ArrayList<Contact>();
    private List<ClusterBase> mClusterList = new ArrayList<ClusterBase>();
    private List<AccessPointData> mAccessPointList = new ArrayList<AccessPointData>();
    private List<WebsiteOnMap> mWebsiteList = new ArrayList<WebsiteOnMap>();

    /**
     * True from the moment a request is sent until its markers are drawn or its error is handled;
     * while it is true, requestArroundUsers, requestArroundWebsites and reload send nothing.
     */
    private boolean mRequesting = false;
    private RejectedArea[] mRejectedAreas;
    /**
     * Loaded from preferences in onCreate, changed by the filter dialog, and written back by
     * saveMapParams in onPause.
     */
    private int mUserFilterFlag;
    /**
     * Website category id used as a filter; -1 means no filter, so no wscId is sent and no
     * category extra is added to the list intent.
     */
    private int mWebsiteCategoryFilterID = -1;

    /**
     * Set in onResume when the account's map privacy policy is null or "none"; it stops
     * requestArroundUsers from fetching and showUserIcons from drawing.
     */
    private boolean mIsPrivateMode = false;
    /**
     * Map from Google marker id to the item behind it, used to resolve taps; mClusterMap is
     * cleared and refilled on each redraw.
     */
    private HashMap<String, Contact> mContactMap = new HashMap<String, Contact>();
    private HashMap<String, ClusterBase> mClusterMap = new HashMap<String, ClusterBase>();
    private HashMap<String, WebsiteOnMap> mWebsiteMap = new HashMap<String, WebsiteOnMap>();

    /**
     * Marker holders keyed by user id, cluster hex key, access point id and website id;
     * mClusterMarkers is shared by both map types.
     */
    private MarkerContainer mContactMarkers = new MarkerContainer();
    private MarkerContainer mClusterMarkers = new MarkerContainer();
    private MarkerContainer mAPMarkerMap = new MarkerContainer();
    private MarkerContainer mWebsiteMarkers = new MarkerContainer();

    /**
     * Red line from the user's own marker to the device location, reused across redraws and
     * removed when the own marker no longer has a location.
     */
    private Polyline mCurrentToDummyLine = null;
    /**
     * Circles for the account's rejected areas, matched to areas by list index in
     * drawRejectedAreas.
     */
    private List<Circle> mRejectCircles = new ArrayList<Circle>();

    /**
     * Volley queue for marker icons; it is started in onResume and stopped in onPause.
     */
    private RequestQueue mQueue = null;
    private UserMarkerLoader mUserIconLoader = null;
    private WebsiteMarkerLoader mWebsiteIconLoader = null;

    /**
     * Base image for cluster markers and the source of the marker size sent with requests.
     */
    private Drawable mClusterDrawable;
    
    /**
     * Most recent API request; a new fetch cancels it first if it is not complete, so an older
     * response cannot overwrite a newer one.
     */
    private Request mLastRequest = null;
    private MapType mCurrentMapType = MapType.USERS;
    private WebsiteCategoryManager mWebsiteCategoryManager = null;
    
    
    /**
     * Prepares resources that do not need the map, namely the cluster image, the icon queue and
     * loaders, and the saved user filter; the map itself is looked up in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.d("+ onCreate(Bundle)");

        mClusterDrawable = getResources().getDrawable(R.drawable.map_cluster);

        mQueue = Volley.newRequestQueue(getActivity());
        mUserIconLoader = new UserMarkerLoader(mQueue, Fc2Talk.cache);
        mWebsiteIconLoader = new WebsiteMarkerLoader();

        mUserFilterFlag = new PreferenceProvider(getActivity()).readInt(R.string.pref_key_map_filter, 0);
        
        mWebsiteCategoryManager = Fc2Talk.websiteCategoryManager;

    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onPrepareOptionsMenu for this
     * fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i("+ onCreateView(LayoutInflater, ViewGroup, Bundle)");
        this.setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflates the map menu and sets a SearchView as the action view of the address search item;
     * submitting a query starts the geocoder loader.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.i("+ onCreateOptionsMenu(Menu, MenuInflater)");
        inflater.inflate(R.menu.user_map, menu);

        final SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.hint_place));
        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView
        .findViewById(R.id.abs__search_src_text);
        searchText.setHintTextColor(getResources().getColor(R.color.searchview_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.d("+ onQueryTextSubmit(String)");
                requestGeoCoder(query);
                // The query is kept so SearchAddressLoaderCallback can show it in the "place not
                // found" message.
                mQueryWord = query;
                // Dropping focus triggers the focus listener below, which hides the soft keyboard.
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

                // Hides the keyboard on focus loss, using the fragment view's window token.
                if (hasFocus == false) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSherlockActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        MenuItem item = menu.findItem(R.id.menu_search_addr);
        item.setActionView(searchView);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The user list menu item is disabled in people mode when the map privacy policy is "none".
        // The menu item is looked up directly and must exist in R.menu.user_map.
        if (mCurrentMapType != MapType.WEBSITE_MAP && "none".equals(Fc2Talk.account.getMapPrivacyPolicy())) {
            menu.findItem(R.id.menu_user_list).setEnabled(false);
        } else {
            menu.findItem(R.id.menu_user_list).setEnabled(true);
        }
        // The map type item is titled with the mode it switches to, so it reads "users" while
        // websites are shown; the website settings item is visible only in website mode.
        boolean websites = (mCurrentMapType == MapType.WEBSITE_MAP);
        menu.findItem(R.id.menu_map_type).setTitle(websites ? R.string.map_menu_users : R.string.map_menu_websites);
        menu.findItem(R.id.menu_websitemap_setting).setVisible(websites);
        
        super.onPrepareOptionsMenu(menu);
    }
    

    /**
     * Filter and list items open the user or website variant of the dialog depending on the
     * current mode; every item returns true, which marks it handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //OptionsItemが選択された時のイベント
        int id = item.getItemId();
        boolean websites = (mCurrentMapType == MapType.WEBSITE_MAP);
        if ( id == R.id.menu_user_filter) {
            if (websites) showWebsiteCateogoryDialog(); else showUserFilterDialog();
        }
        else if (id == R.id.menu_user_list) {
            if (websites) showWebsiteListDialog(); else showUserListDialog();
        } 
        else if (id == R.id.menu_map_type) {
            // Markers of the old mode are removed before the switch so that none of them stay on
            // the new map.
            clearGoogleMap();
            mCurrentMapType = (websites ? MapType.USERS : MapType.WEBSITE_MAP);
            // Rebuilds the menu so onPrepareOptionsMenu updates the titles and visibility for the
            // new mode.
            getSherlockActivity().supportInvalidateOptionsMenu();
            // websites still holds the old mode, so this branch runs when switching to websites
            // without server categories; the categories are fetched first, and the case for
            // REQUEST_GET_WEBSITEMAP_CATEGORY in onCallFinished requests sites once setup
            // completes.
            if (!websites && !mWebsiteCategoryManager.hasCategoriesFromServer()) {
                setRequesting(true);
                mLastRequest = mApiCaller.getWebsiteMapCategoryMaster(REQUEST_GET_WEBSITEMAP_CATEGORY, this);
            } else {
                requestArroundTargets(mGoogleMap.getCameraPosition());
            }
        }
        else if (id == R.id.menu_websitemap_setting) {
            startActivity(new Intent(getActivity(), WebsiteMapSettingsActivity.class));
        }
        return true;
    }
    
    /**
     * Looks up the GoogleMap once, from the SupportMapFragment tagged "map", and registers the
     * listeners; if no map is available it shows an error and returns before any other step. Each
     * resume then recreates ApiCaller, restores the camera, applies the privacy policy and checks
     * location providers.
     */
    @Override
    public void onResume() {

        super.onResume();
        Logger.i("+ onResume()");

        if (mGoogleMap == null) {
            String tag = "map";
            mGoogleMap = ((SupportMapFragment) getFragmentManager()
            .findFragmentByTag(tag)).getMap();
            if (mGoogleMap == null) {
                Logger.e("  google map is null");

                Exception e = new Fc2TalkException(0,
                        getString(R.string.error_activity_not_found),
                        1200);
                ErrorHandler.getInstance().showErrorDialog(this, e);
                return;
            }
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.setOnCameraChangeListener(this);
            mGoogleMap.setOnMarkerClickListener(this);
            mGoogleMap.setTrafficEnabled(false);
            mGoogleMap.setIndoorEnabled(false);
            
            mGoogleMap.setOnMyLocationChangeListener(this);
        }

        mApiCaller = new ApiCaller(Fc2Talk.account);

        // Moves the camera without animation to the saved position and zoom, and sets mZoomLevel.
        restoreMapParams();

        String policy = Fc2Talk.account.getMapPrivacyPolicy();
        // A missing or "none" policy hides all markers and blocks user requests until a later
        // resume finds another policy.
        if (policy == null || "none".equals(policy)) {
            mIsPrivateMode = true;
            clearGoogleMap();
            Toast.makeText(getActivity(),
                    R.string.info_map_privacy_is_private, Toast.LENGTH_LONG).show();
        } else {
            mIsPrivateMode = false;
        }

        // Offers the location settings dialog when no location provider is on; otherwise it sends
        // the current position to the upload service.
        if (isProviderEnabled() == false) {
            showMyLocationUnEnabledDialog();
        } else {
            uploadMyLocation();
        }

        if (mQueue != null) {
            mQueue.start();
        }
    }
    
    /**
     * Sends a screen view hit for this class to the app tracker each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        Tracker t = Fc2Talk.getTracker(
                Fc2Talk.TrackerName.APP_TRACKER);
        t.setScreenName(getClass().getCanonicalName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Saves camera and filter, hides the progress indicator and stops the icon queue; any
     * IllegalStateException from these steps is printed and not rethrown.
     */
    @Override
    public void onPause() {
    	try{
        super.onPause();
        Logger.d("+ onPause()");

        saveMapParams();
        ((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        if (mQueue != null) {
            mQueue.stop();
        }
    	}catch(IllegalStateException e){
    		e.printStackTrace();
    	}
    }

    /**
     * Drops every marker, circle and line to free memory; the next redraw recreates the markers
     * from the current lists.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.w("+ onLowMemory()");
        clearGoogleMap();
        System.gc();
    }

    /**
     * Handles an API result: a null response or one with an exception leads to the error dialog
     * and resets mRequesting. A success is handed to a parser task or category setup, and
     * mRequesting stays true until those finish.
     */
    @Override
    public void onCallFinished(int requestCode, Response response) {
        if (response == null) {
            setRequesting(false);
            onException(new Fc2TalkException
                    (requestCode,
                            "response is null",
                            1100));
        } else {
            Logger.d("onCallFinished(" + requestCode + ")");
            Logger.d(response.toString());

            if (response.getException() != null) {
                // error
                onException(response.getException());
                setRequesting(false);
            } else {
                // success
                switch(requestCode) {
                case REQUEST_GET_ARROUND_USERS:
                    new UsersClusterParserTask().execute(response);
                    break;
                case REQUEST_GET_ARROUND_WEBSITES:
                    new WebsitesClusterParserTask().execute(response);
                    break;
                // Category setup completes asynchronously, and website markers need category data
                // for their icons, so the site request waits for the completion listener.
                case REQUEST_GET_WEBSITEMAP_CATEGORY:
                    // カテゴリ情報を更新してから処理を続行させたい
                    // （ マーカーに必要なカテゴリ情報 ）
                    mWebsiteCategoryManager.setOnCompleteListener(new WebsiteCategoryManager.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            setRequesting(false);
                            requestArroundTargets(mGoogleMap.getCameraPosition());
                            // The listener removes itself, so it fires only for this setup call.
                            mWebsiteCategoryManager.setOnCompleteListener(null);
                        }
                    });
                    // カテゴリアイコンはすべて取得・保存
                    EnumSet<WebsiteCategory.IconType> flags = EnumSet.allOf(WebsiteCategory.IconType.class);
                    // Requests every icon type so that all category icons are fetched and stored.
                    mWebsiteCategoryManager.setupCategories(response, flags);
                    break;
                }
            }
        }
    }

    /**
     * Routes request failures to the shared error path below.
     */
    @Override
    public void onException(int requestCode, Response response) {
        Logger.d("onException(" + requestCode + ")");
        
        onException(response.getException());
    }
    

    /**
     * Resets the request flag so later camera moves can fetch again; the dialog is shown only
     * while the fragment is attached to an activity.
     */
    @Override
    public void onException(Exception e) {
        Logger.e("onException() called");
        setRequesting(false);
        if (getActivity() != null) {
            ErrorHandler.getInstance().showErrorDialog(this, e);
        }
    }

    /*--
     * Google Maps APIs Listener
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Fetches again only when needUpdate finds the zoom or the center outside what the last
        // request covered.
        Logger.d("+ onCameraChange(CameraPosition)");
        Logger.d("  zoom : " + position.zoom + ", lastZomm: " + mZoomLevel );
        if (needUpdate(position)) {
            requestArroundTargets(position);
        }
    }

    /**
     * Parses the access point JSON array into mAccessPointList, which is cleared first.
     * Coordinates arrive as strings and are parsed with Double.parseDouble; a JSON or number error
     * stops the loop and keeps the entries parsed before it.
     */
    @Override
    public void onComplete(Response response) {
        Logger.v(response.toString());
        mAccessPointList.clear(); 

        try {
            JSONArray rootArray = new JSONArray(response.getJsonString());
            int length = rootArray.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj = rootArray.getJSONObject(i);

                String name = obj.getString("name");
                double lat = Double.parseDouble(obj.getString("lat"));
                double lng = Double.parseDouble(obj.getString("lng"));
                String comment = obj.getString("comment");

                AccessPointData data = new AccessPointData(
                        lat, lng, name, comment);
                data.setId(obj.getString("ap_id"));
                data.setAddress(obj.getString("address"));
                data.setCompany(obj.getString("company"));
                data.setUrl(obj.getString("url"));
                data.setThumbnail(obj.getString("thumbnail"));

                mAccessPointList.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true tells the map that the tap was handled, so it skips its default centering and
     * info window; false leaves that default in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Logger.d("+ onMarkerClick(Marker)");
        return (mCurrentMapType == MapType.USERS ? onUsersMarkerClick(marker) : onWebsitesMarkerClick(marker));
    }

    /**
     * Checks the tapped marker in order: cluster marker, then several contacts under the tap, then
     * a single contact. A cluster zooms in by CLUSTER_TAP_ZOOM, capped at the map's maximum; for
     * example, zoom 20.5 becomes 21.5 and is then cut to a maximum of 21. Returns false only when
     * the marker matches no contact.
     */
    public boolean onUsersMarkerClick(Marker marker) {
        boolean ret = true;

        String markerId = marker.getId();
        Logger.d("  marker id : " + markerId);

        // クラスタマーカーの場合
        ClusterBase find = findClusterByMarkerId(markerId);
        if (find != null && mGoogleMap != null) {
            Logger.d("Zoom Changed : " + mGoogleMap.getCameraPosition().zoom + " += " + CLUSTER_TAP_ZOOM);
            float now = mGoogleMap.getCameraPosition().zoom;
            now += CLUSTER_TAP_ZOOM;
            if (mGoogleMap.getMaxZoomLevel() <= now) now = mGoogleMap.getMaxZoomLevel();
            moveCamera(find.lat, find.lng, now, true);
        }
        // Markerが重複している場合
        else {
            Logger.d("MarkerList check.");
            List<Contact> contacts = findIntersectContactList(marker.getPosition());
            // The tapped marker itself is in the list, so more than one entry means other contacts
            // overlap it and a list dialog is shown.
            if (contacts != null && 1 < contacts.size()) {
                ContactAdapter adapter = new ContactAdapter(Fc2Talk.account.getContext(), contacts);
                adapter.setViewMode(1);

                OverlapUserDialogFragment listFragment = OverlapUserDialogFragment.newInstance(adapter);
                listFragment.show(getFragmentManager(), "overlap");
            } else {
                Logger.d("Contact check");
                Contact contact = findContactByMarker(marker.getId());
                if (contact != null) {
                    // The user's own marker opens the profile dialog without a user id.
                    if (contact.getUserId().equals(Fc2Talk.account.getUserId())) {
                        showMyUserDataDialog();
                    } else {
                        Logger.d("  found contact : " + contact.toString());
                        // Friends get visibleFlag 42 and non-friends get 43, because bit 1 is
                        // added only for non-friends.
                        int visibleFlag = 42;
                        if (!contact.isFriend())  visibleFlag |= 1;

                        showUserDataDialog(contact.getUserId(), visibleFlag);
                    }
                }
                else ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Checks for overlapping websites before clusters, the reverse of onUsersMarkerClick. One site
     * opens its data dialog, and false is returned when the marker matches no site.
     */
    public boolean onWebsitesMarkerClick(Marker marker) {
        boolean ret = true;

        String markerId = marker.getId();
        Logger.d("  marker id : " + markerId);

        // Markerが重複している場合
        List<WebsiteOnMap> contacts = findIntersectWebsiteOnMapList(marker.getPosition());
        if (contacts != null && 1 < contacts.size()) {
            final WebsiteAdapter adapter = new WebsiteAdapter(Fc2Talk.account.getContext(), contacts);
            AlertDialogFragment adf = AlertDialogFragment.newInstance(getSherlockActivity(),
                    0, 0, 0);
            // Picking an overlapped site opens WebsiteDetailActivity, converting the int ids to
            // strings for the extras; an IllegalStateException from startActivity is ignored, and
            // the dialog is then dismissed.
            adf.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // website_details : wsId, title, uName, uId, wscId, siteUrl, thmUrl, wsUpdated
                    WebsiteOnMap site = adapter.getWebsite(which);
                    Intent intent = new Intent(getActivity(), WebsiteDetailActivity.class);
                    intent.putExtra("wsId", Integer.toString(site.getId()));
                    intent.putExtra("title", site.getTitle());
                    intent.putExtra("uName", site.getOwnerName());
                    intent.putExtra("uId", Integer.toString(site.getOwnerUserId()));
                    intent.putExtra("wscId", site.getCategoryId());
                    intent.putExtra("siteUrl", site.getUrl());
                    intent.putExtra("thmUrl", site.getThumbnailUrl());
                    intent.putExtra("wsUpdated", site.getSettingUpdateTime());
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch(IllegalStateException e){
                        }
                    }
                    dialog.dismiss();
                }
            });
            // Dismisses the dialog when the fragment pauses.
            adf.setOnPauseDismiss(true);
            adf.show(getFragmentManager(), "tapped_websites");
        } else {
            // クラスタマーカーの場合
            ClusterBase find = findClusterByMarkerId(markerId);
            if (find != null && mGoogleMap != null) {
                Logger.d("Zoom Changed : " + mGoogleMap.getCameraPosition().zoom + " += " + CLUSTER_TAP_ZOOM);
                float now = mGoogleMap.getCameraPosition().zoom;
                now += CLUSTER_TAP_ZOOM;
                if (mGoogleMap.getMaxZoomLevel() <= now) now = mGoogleMap.getMaxZoomLevel();
                moveCamera(find.lat, find.lng, now, true);
            } else {
                WebsiteOnMap site = findWebsiteByMarkerId(marker.getId());
                if (site != null) {
                    showWebsiteDataDialog(site);
                }
                else ret = false;
            }
        }
        return ret;
    }

    /*--
     * Google Map : Event Listener
     */
    @Override
    public void onMyLocationChange(Location loc) {
        // On the activity's first fix, it animates to the device location and then checks for a
        // fetch whether the animation finishes or is cancelled. On later fixes it only redraws
        // markers, and only if the new position lands on a different screen pixel.
        BaseContentActivity activity = (BaseContentActivity) getActivity();

        if (activity != null &&
            activity.isFirstTime()) {
            activity.setFirstTimeDisable();
            CameraUpdate camera = CameraUpdateFactory.newLatLng(
                    new LatLng(loc.getLatitude(), loc.getLongitude()));
            // 現在地に行けたら、リクエスト
            mGoogleMap.animateCamera(camera, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CameraPosition position = mGoogleMap.getCameraPosition();
                    if (needUpdate(position)) {
                        requestArroundTargets(position);
                    }
                }

                @Override
                public void onCancel() {
                    CameraPosition position = mGoogleMap.getCameraPosition();
                    if (needUpdate(position)) {
                        requestArroundTargets(position);
                    }
                }
            });
        } else {
            LatLng newLocation = new LatLng(
                    loc.getLatitude(),
                    loc.getLongitude());
            if(lastMyLocation != null){
                try{
                    Projection proj = mGoogleMap.getProjection();
                    Point oldPoint = proj.toScreenLocation(lastMyLocation);
                    Point newPoint = proj.toScreenLocation(newLocation);
                    // For example, if the old and new positions both project to (100,200), both
                    // differences are 0 and no redraw happens.
                    if( Math.abs(oldPoint.x - newPoint.x) < 1 && 
                            Math.abs(oldPoint.y - newPoint.y) < 1 ){
                        return;
                    }
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
           
            // Records the position before the redraw so the next fix is compared with this one; a
            // NullPointerException from the projection is printed, and the redraw still runs.
            lastMyLocation = newLocation;
            
             showTargets();
        }
    }
    
    /**
     * A null user id makes showUserDataDialog use the no-argument dialog factory.
     */
    private void showMyUserDataDialog() {
        showUserDataDialog(null, 0);
    }

    /**
     * Shows the profile dialog only while the fragment is resumed; with a user id, visibleFlag is
     * passed on to the dialog.
     */
    private void showUserDataDialog(String userId, int visibleFlag) {
        
        if (isResumed()) {
            UserDataDialogFragment uddf = null;
            if (userId == null)  uddf = UserDataDialogFragment.newInstance();
            else uddf = UserDataDialogFragment.newInstance(userId, visibleFlag);
        
            if (uddf != null) {
                uddf.show(getFragmentManager(), "user");
            }
        }
    }

    /**
     * Same resumed guard as showUserDataDialog, here for the website detail dialog.
     */
    private void showWebsiteDataDialog(WebsiteOnMap site) {
        if (isResumed()) {
            WebsiteDataDialogFragment uddf = WebsiteDataDialogFragment.newInstance(site);
            if (uddf != null) {
                uddf.show(getFragmentManager(), "website");
            }
        }
    }
    
    /**
     * Single-choice filter dialog; choosing an entry replaces the whole mask, empties the user and
     * cluster lists, and requests users for the current camera. If a request is already running,
     * requestArroundUsers does nothing.
     */
    private void showUserFilterDialog() {
        if (isResumed()) {
            AlertDialogFragment adf = AlertDialogFragment.newInstance(
                    getSherlockActivity(),
                    R.string.filter,
                    0,
                    0);

            // The chosen entry's FILTER_FLAG_ mask is stored in mUserFilterFlag and saved by
            // saveMapParams in onPause. A combined mask (MapFilterSettingsFragment) checks none.
            int checked = -1;
            // checked stays -1 when the stored mask matches no entry, so no row is preselected.
            for (int i = 0; i < USER_FILTER_ENTRY_FLAGS.length; i++) {
                if (USER_FILTER_ENTRY_FLAGS[i] == mUserFilterFlag) checked = i;
            }
            adf.setSingleChoiceItems(R.array.map_users_filter_entries, checked,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mGoogleMap != null) {
                        mUserFilterFlag = USER_FILTER_ENTRY_FLAGS[which];
                        synchronized(mClusterList) {
                            // clear data
                            mContactList.clear();
                            mClusterList.clear();
                        }

                        requestArroundUsers(mGoogleMap.getCameraPosition());
                    }

                    dialog.dismiss();
                }
            });

            adf.setOnPauseDismiss(true);
            adf.show(getFragmentManager(), "user_filter");
        }
    }
    
    /**
     * Single-choice dialog of website categories with the current filter preselected; a choice
     * stores the adapter's item id as the filter and fetches again, and cancel changes nothing.
     */
    private void showWebsiteCateogoryDialog() {
        if (isResumed()) {
            
            final WebsiteCategoryAdapter adapter = new WebsiteCategoryAdapter(
                    getSherlockActivity(),
                    WebsiteCategoryAdapter.ViewMode.MAP_LIST,
                    0);
            adapter.setSelectedId(mWebsiteCategoryFilterID);
            
            AlertDialogFragment adf = AlertDialogFragment.newInstance(
                    getSherlockActivity(),
                    R.string.map_menu_category,
                    0,
                    0);

            adf.setSingleChoiceAdapter(adapter, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mGoogleMap != null) {
                        mWebsiteCategoryFilterID = (int) adapter.getItemId(which);
                        requestArroundTargets(mGoogleMap.getCameraPosition());
                    }
                    dialog.dismiss();
                }
            });
            adf.setNegativeButton(R.string.cancel, null);

            adf.setOnPauseDismiss(true);
            adf.show(getFragmentManager(), "website_category");
        }
    }

    /**
     * Opens LocationSettingsActivity; an IllegalStateException from startActivity is ignored.
     */
    private void showLocationSettings() {
        Intent intent = new Intent(
            getActivity(),
            LocationSettingsActivity.class);
        try {
            startActivity(intent);
        } catch(IllegalStateException e){
        }
    }
    
    
    /**
     * Opens FindFriendsActivity for the visible area. It passes the four edges, the hex keys of
     * the current clusters and the same data_type and sex mapping as requestArroundUsers, and it
     * only logs when the visible region is unavailable.
     */
    private void showUserListDialog() {
        LatLngBounds bounds = null;
        if ((mGoogleMap != null) &&
            (mGoogleMap.getProjection() != null) && 
            (mGoogleMap.getProjection().getVisibleRegion() != null)) {
            bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        }
        
        if (bounds == null) {
            Logger.e("ERROR: Cannot get map visible region");
        } else {
            ArrayList<String> ids = new ArrayList<String>();
            for(ClusterBase c : mClusterList) {
                ids.add(c.hexKey);
            }
            
            Intent intent = new Intent(getActivity(),
                    FindFriendsActivity.class);
            intent.putExtra("west", bounds.southwest.longitude);
            intent.putExtra("north", bounds.northeast.latitude);
            intent.putExtra("east", bounds.northeast.longitude);
            intent.putExtra("south", bounds.southwest.latitude);
            intent.putExtra("clusters", ids);
            String dataType = null;
            // Maps the filter mask in the same order as requestArroundUsers, so the list matches
            // the markers; null extras mean no filter.
            if ((mUserFilterFlag & FILTER_FLAG_FRIEND) != 0) {
                dataType = "1";    // friends
            } else if ((mUserFilterFlag & FILTER_FLAG_NOT_FRIEND) != 0) {
                dataType = "3";    // not friends
            }
            intent.putExtra("data_type", dataType);
            
            String sex = null;
            if ((mUserFilterFlag & FILTER_FLAG_MALE) != 0) {
                sex = "MALE";
            } else if ((mUserFilterFlag & FILTER_FLAG_FEMALE) != 0) {
                sex = "FEMALE";
            } else if ((mUserFilterFlag & FILTER_FLAG_PRIVATE) != 0) {
                sex = "SECRET";
            }
            intent.putExtra("sex", sex);

            try {
                startActivity(intent);
            } catch(IllegalStateException e) {
            }
        }
    }
    
    /**
     * Opens FindWebsitesActivity with the visible edges and the cluster hex keys under the extra
     * "cluster"; the category extra is added only when a filter is set.
     */
    private void showWebsiteListDialog() {
        LatLngBounds bounds = null;
        if ((mGoogleMap != null) &&
            (mGoogleMap.getProjection() != null) && 
            (mGoogleMap.getProjection().getVisibleRegion() != null)) {
            bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        }
        
        if (bounds == null) {
            Logger.e("ERROR: Cannot get map visible region");
        } else {
            ArrayList<String> ids = new ArrayList<String>();
            for(ClusterBase c : mClusterList) {
                ids.add(c.hexKey);
            }
            Intent intent = new Intent(getActivity(),
                    FindWebsitesActivity.class);
            intent.putExtra("west", bounds.southwest.longitude);
            intent.putExtra("north", bounds.northeast.latitude);
            intent.putExtra("east", bounds.northeast.longitude);
            intent.putExtra("south", bounds.southwest.latitude);
            intent.putExtra("cluster", ids);

            // -1 means no category filter, so the extra is left out.
            if (mWebsiteCategoryFilterID != -1) {
                intent.putExtra("category", mWebsiteCategoryFilterID);
            }
            
            try {
                startActivity(intent);
            } catch(IllegalStateException e){
            }
        }
    }
    
    /**
     * Asks the user to turn location on; Yes opens the system location source settings, and No
     * dismisses.
     */
    private void showMyLocationUnEnabledDialog() {
        if (isResumed()) {
            AlertDialogFragment adf = AlertDialogFragment.newInstance(
            getString(R.string.dlg_title_error_gps),
            getString(R.string.info_gps_disabled),
            android.R.drawable.ic_dialog_alert);

            adf.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent settingsIntent = new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    try {
                        startActivity(settingsIntent);
                    } catch(IllegalStateException e){
                    }
                }

            });

            adf.setNegativeButton(R.string.no, null);
            adf.setOnPauseDismiss(true);
            adf.show(getFragmentManager(), "exit");
        }
    }

    /**
     * True when either the GPS or the network provider is on; the non-short-circuit | checks both.
     */
    private boolean isProviderEnabled() {
        LocationManager locationManager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean NWEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return GPSEnabled | NWEnabled;
    }


    /**
     * Shrunken visible area of the last request, in microdegrees with longitude as x and latitude
     * as y, plus the zoom at that request; needUpdate compares against both.
     */
    private Rect mLastRequestRect;
    private float mZoomLevel;

    /**
     * Returns true unless the zoom is within ZOOM_THRESHOLD of the last request and the map's
     * current center lies inside mLastRequestRect. For example, a request over longitude
     * 139.0–140.0 and latitude 35.0–36.0 stores 139125000–139875000 by 35125000–35875000, so a
     * center at 139.5, 35.5 needs no fetch, while 139.9, 35.5 does.
     */
    private boolean needUpdate(CameraPosition position) {

        boolean result = true;
            if (mLastRequestRect != null) {
            if (position.zoom < (mZoomLevel - ZOOM_THRESHOLD) || 
                ((mZoomLevel + ZOOM_THRESHOLD) < position.zoom)) {
                // A large zoom change discards the stored area, so result stays true and the next
                // call also fetches unless a new request stores a fresh rect.
                mLastRequestRect = null;
            } else {
                //現在のカメラ中心の座標 
                int latE6 = (int)( mGoogleMap.getCameraPosition().target.latitude*1E6 );
                // Reads the center from mGoogleMap rather than from position, converted to
                // microdegrees to match the rect's units.
                int lngE6 = (int)( mGoogleMap.getCameraPosition().target.longitude*1E6 );
               
                // Rect.contains excludes the right and bottom edges, so a center exactly on the
                // east or north boundary counts as outside.
                if(mLastRequestRect.contains(lngE6,latE6)){
                    Logger.e("nothing Update");
                    result = false;
                }
                
            }
        }
        return result;
    }


    /**
     * Only with automatic GPS on, it sends the map's last known location to LocationUploadService
     * as microdegree ints; for example, 35.5 is sent as 35500000. A missing location is only
     * logged.
     */
    private void uploadMyLocation() {
        if (Fc2Talk.account.getGpsAuto()) {
            Location location = null;
            try {
                location = mGoogleMap.getMyLocation();
            } catch (Exception e) {
                Logger.e(e.getMessage(), e);
            }
            
            if (location == null) {
                Logger.e("  location is null");
            } else {
                Intent service = new Intent(getActivity(),
                        LocationUploadService.class);
                service.putExtra("latitude_e6", (int) (location.getLatitude() * 1E6));
                service.putExtra("longitude_e6", (int) (location.getLongitude() * 1E6));
    
                getActivity().startService(service);
            }
        }
    }

    private void requestAccessPoint(CameraPosition position) {
        // Below zoom 15.0 no access point fetch is sent.
        if (position.zoom < ZOOM_ACCESS_POINT_VISIBLE) {
            return;
        }

        LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        double west = bounds.southwest.longitude;
        double north = bounds.northeast.latitude;
        double east = bounds.northeast.longitude;
        double south = bounds.southwest.latitude;
        String url = String.format(
        "http://wifi.example/ajax/ap_search/?domain=1&box=%1$s,%2$s,%3$s,%4$s",
        west,
        north,
        east,
        south);
        Logger.d("  request url : " + url);
        // The GET runs asynchronously with this fragment as listener, so the result arrives in
        // onComplete; the box is given as west, north, east, south.
        DoGetTask task = new DoGetTask(Request.RequestType.GET, Uri.parse(url), null, this);
        task.execute();

    }

    private void requestArroundTargets(CameraPosition position) {
        if (mCurrentMapType == MapType.USERS) {
            requestArroundUsers(position);
        } else {
            requestArroundWebsites(position);
        }
    }

    private void requestArroundUsers(CameraPosition position) {
        
        requestArroundUsers(position, null);

    }

    private void requestArroundUsers(CameraPosition position, ClusterBase cluster) {
        // Skipped while a request is running or in private mode; mRequesting is set before the
        // call so that camera events arriving meanwhile do not start another fetch.
        if (!isRequesting() && !mIsPrivateMode) {
            setRequesting(true);

            // The center and bounds come from the map's current camera, while position only
            // supplies the zoom recorded below.
            LatLng target = mGoogleMap.getCameraPosition().target;
            LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;

            Bundle geoParams = new Bundle();
            geoParams.putDouble("lat", target.latitude);
            geoParams.putDouble("lng", target.longitude);
            // A given cluster's spans replace the visible spans; every call in the shown code
            // passes null.
            if (cluster != null) {
                geoParams.putDouble("lat_span", cluster.latSpan);
                geoParams.putDouble("lng_span", cluster.lngSpan);
            } else {
                geoParams.putDouble("lat_span", getLatitudeSpan(bounds));
                geoParams.putDouble("lng_span", getLongitudeSpan(bounds));
            }
            geoParams.putInt("width", getMapWidth());
            geoParams.putInt("height", getMapHeight());
            geoParams.putInt("marker_pixel", getClusterDrawableSize());
            
            // Sends the GeoHex data's latest time with the request.
            String latest = Fc2Talk.geoHex.getLatestTime();
            
            geoParams.putString("latest", latest);

            // With no filter bits set, both values stay null and the shorter overload below is
            // used.
            String dataType = null;
            if ((mUserFilterFlag & FILTER_FLAG_FRIEND) != 0) {
                dataType = "1";    // friends
            } else if ((mUserFilterFlag & FILTER_FLAG_NOT_FRIEND) != 0) {
                dataType = "3";    // not friends
            }
            String sex = null;
            if ((mUserFilterFlag & FILTER_FLAG_MALE) != 0) {
                sex = "MALE";
            } else if ((mUserFilterFlag & FILTER_FLAG_FEMALE) != 0) {
                sex = "FEMALE";
            } else if ((mUserFilterFlag & FILTER_FLAG_PRIVATE) != 0) {
                sex = "SECRET";
            }

            // An unfinished earlier request is cancelled so that its response cannot replace the
            // one requested now.
            if( mLastRequest != null && !mLastRequest.isComplete()){
                mLastRequest.cancel();
                mLastRequest = null;
            }
            
            if (dataType == null && sex == null) {
                mLastRequest = mApiCaller.getArroundUsersByGeoHex(REQUEST_GET_ARROUND_USERS, this, geoParams);
            } else {
                mLastRequest = mApiCaller.getArroundUsersByGeoHex(REQUEST_GET_ARROUND_USERS, this, geoParams, dataType, sex);
            }
            
            // The stored rect is the visible area shrunk by one eighth of its size on each side,
            // so only the middle three quarters count as covered; for example, a 1000000-wide span
            // loses 125000 from each side.
            Rect rawRect = latLngBoundsToRect(bounds);
            int latOffset = (rawRect.bottom - rawRect.top) / 8;
            int lngOffset = (rawRect.right - rawRect.left) / 8;
            
            mLastRequestRect = new Rect(
                    rawRect.left + lngOffset, 
                    rawRect.top + latOffset, 
                    rawRect.right - lngOffset, 
                    rawRect.bottom - latOffset);

            // Records the zoom of this request for the ZOOM_THRESHOLD check in needUpdate.
            mZoomLevel = position.zoom;

        }
    }

    
    private  void requestArroundWebsites(CameraPosition position) {
        // Same flow as requestArroundUsers, but it sends camelCase span and size keys, a cluster
        // value of 0, and wscId only when a category filter is set, and it does not check private
        // mode.
        if (!isRequesting()) {
            setRequesting(true);
            LatLng target = mGoogleMap.getCameraPosition().target;
            LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            Bundle geoParams = new Bundle();
            geoParams.putDouble("lat", target.latitude);
            geoParams.putDouble("lng", target.longitude);
            geoParams.putDouble("latSpan", getLatitudeSpan(bounds));
            geoParams.putDouble("lngSpan", getLongitudeSpan(bounds));
            geoParams.putInt("width", getMapWidth());
            geoParams.putInt("height", getMapHeight());
            geoParams.putInt("markerSize", getClusterDrawableSize());
            geoParams.putInt("cluster", 0);
            // ここでカテゴリIDの分岐
            if (mWebsiteCategoryFilterID != -1) {
                // The category id is sent as a string.
                geoParams.putString("wscId", Integer.toString(mWebsiteCategoryFilterID));
            }
            
            if( mLastRequest != null && !mLastRequest.isComplete()){
                mLastRequest.cancel();
                mLastRequest = null;
            }
            Rect rawRect = latLngBoundsToRect(bounds);
            int latOffset = (rawRect.bottom - rawRect.top) / 8;
            int lngOffset = (rawRect.right - rawRect.left) / 8;
            
            mLastRequestRect = new Rect(
                    rawRect.left + lngOffset, 
                    rawRect.top + latOffset, 
                    rawRect.right - lngOffset, 
                    rawRect.bottom - latOffset);

            // The request is sent after the covered rect is stored, and the zoom is recorded.
            mLastRequest = mApiCaller.getWebsiteMapGeocluster(REQUEST_GET_ARROUND_WEBSITES, this, geoParams);
            mZoomLevel = position.zoom;
        }
    }
    
    /**
     * Draws from the lists the last parser task filled, choosing the marker set by the current
     * mode.
     */
    private void showTargets() {
        if (mCurrentMapType == MapType.USERS) {
            showUserIcons();
        } else {
            showWebsiteIcons();
        }
    }
    
    private String getContactName(Contact c) {
        String name = c.getUserName();
        // Empty names become null, so marker titles are left unset rather than set to an empty
        // string.
        if (name != null && TextUtils.isEmpty(name)) {
            name = null;
        }
        return name;
    }

    private String getContactStatus(Contact c) {
        String comment = c.getStatusComment();
        // Both an empty status and the literal text "null" count as missing, so no snippet is set.
        if (comment != null && ("null".equals(comment) ||
                TextUtils.isEmpty(comment))) {
            comment = null;
        }
        return comment;
    }
    
    private UserMarkerLoader.ContactType getContactType(Contact c) {
        UserMarkerLoader.ContactType contactType = UserMarkerLoader.ContactType.OTHERS;
        // Own user id gives MINE, which is checked first; otherwise isFriend gives FRIENDS, and
        // any other contact is OTHERS.
        if (c.getUserId().equals(Fc2Talk.account.getUserId())) {
            contactType = UserMarkerLoader.ContactType.MINE;
        } else if (c.isFriend()) {
            contactType = UserMarkerLoader.ContactType.FRIENDS;
        }
        return contactType;
    }

    private String getIconUrl(Contact c) {
        UserMarkerLoader.ContactType contactType = getContactType(c);
        // The own marker uses the account's icon URL instead of the contact's thumbnail.
        return (contactType == UserMarkerLoader.ContactType.MINE ? Fc2Talk.account.getIconUrl() : c.getThumbnailUrl());
    }
    
    /**
     * The caller must have checked hasId, since the holder is looked up without a null check. The
     * holder is marked valid so the sweep keeps it, its position is moved, and its title and
     * snippet change only when new values exist. The icon reloads when the URL differs from the
     * holder's loaded URL.
     */
    private MarkerHolder updateMarkerHolder(Contact c, LatLng latlng) {
        
        String userId = c.getUserId();
        MarkerHolder holder = mContactMarkers.findMarker(userId);
        holder.setValid(true);
        Marker marker = holder.getMarker();
        marker.setPosition(latlng);
        
        String name = getContactName(c);
        if (name != null) {
            marker.setTitle(name);
        }
        String comment = getContactStatus(c);
        if (comment != null) {
            marker.setSnippet(comment);
        }
        
        String url = getIconUrl(c);
        if (holder.loadUrl() != url) {
            // アイコンを読み込みなおして設定しなおす
            UserMarkerLoader.ContactType contactType = getContactType(c);
            holder.loadContactIcon(mUserIconLoader, url, contactType, mUserIconLoader.getSexType(c.getSex()));
        }
        
        return holder;
    }
    
    /**
     * Adds a marker with a default icon right away and registers it under its marker id in
     * mContactMap and its user id in mContactMarkers. It then starts loading the real icon into
     * the holder.
     */
    private MarkerHolder createMarkerHolder(Contact c, LatLng latlng) {
        MarkerOptions option = new MarkerOptions();
        option.position(latlng);
        String name = getContactName(c);
        if (name != null) {
            option.title(name);
        }
        String comment = getContactStatus(c);
        if (comment != null) {
            option.snippet(comment);
        }
        UserMarkerLoader.ContactType contactType = getContactType(c);
        
        Bitmap icon = null;
        // The own marker uses its own default icon; other contacts get a default icon chosen from
        // their Contact.
        if (contactType == UserMarkerLoader.ContactType.MINE) {
            icon = mUserIconLoader.createMyMarkerDefaultIcon();
        }
        else {
            icon = mUserIconLoader.createMarkerDefaultIcon(c);
        }
        option.icon(BitmapDescriptorFactory.fromBitmap(icon));
        // The bitmap is recycled right after the marker is added and is not used again in this
        // method.
        Marker marker = mGoogleMap.addMarker(option);
        icon.recycle();
        
        mContactMap.put(marker.getId(), c);
        
        String userId = c.getUserId();
        MarkerHolder holder = new MarkerHolder(marker);
        mContactMarkers.add(userId, holder);
        
        String url = getIconUrl(c);
        holder.loadContactIcon(mUserIconLoader, url, contactType, mUserIconLoader.getSexType(c.getSex()));
        
        return holder;
    }

    /**
     * The holder keeps the drawn count, so updateClusterMarkerHolder can tell when the number
     * changes.
     */
    private void createClusterMarkerHolder(ClusterBase c, String hexKey) {
        MarkerOptions option = new MarkerOptions();
        Bitmap icon = drawClusterIndicator(c);
        option.icon( BitmapDescriptorFactory.fromBitmap(icon) );
        option.position(new LatLng(c.lat, c.lng));
        
        final Marker marker = mGoogleMap.addMarker(option);
        mClusterMarkers.add(hexKey, new MarkerHolder(marker, c.indicator));
        mClusterMap.put(marker.getId(), c);
        icon.recycle();
    }

    /**
     * mClusterMap was cleared at the start of the redraw, so the marker id is mapped to the new
     * cluster object again. The count image is redrawn only when the number differs; for example,
     * a change from 12 to 15 redraws it.
     */
    private void updateClusterMarkerHolder(ClusterBase c, String hexKey) {
        MarkerHolder holder = mClusterMarkers.findMarker(hexKey);
        holder.setValid(true);

        mClusterMap.put(holder.getMarker().getId(), c);
        if (holder.getClusterCount()!= c.indicator) {
            holder.setIconAndRecycle(drawClusterIndicator(c));
        }
    }
    
    
    private  void showUserIcons() {
        // ActivityからFragmentが外れている状態では処理しない事
        if ((getActivity() == null) | mIsPrivateMode) {
            // Nothing is drawn when the fragment is detached or in private mode, but the request
            // flag is still reset so fetching can continue later.
            setRequesting(false);
            return;
        }

        // Mark and sweep: every holder is marked invalid, items still present revalidate or create
        // their holder, and clearInvalidMarker then removes the rest. For example, with markers
        // for users A and B and a new list of B and C, B is updated, C is created and A is
        // removed.
        MarkerContainer[] markerArray = new MarkerContainer[] {
                mContactMarkers, 
                mClusterMarkers, 
                mAPMarkerMap
        };

        for (MarkerContainer checker : markerArray) {
            checker.invalidateAll();
        }

        boolean currentToDummyLineValid = false;
        // Cleared here because create and update refill it with only the clusters of this
        // response.
        mClusterMap.clear();

        if (mContactList != null) {
            try {
                // Rejected area circles are updated on each user redraw, before the markers.
                drawRejectedAreas();
                synchronized(mClusterList) {
                    // マーカーの作成
                    for (Contact c : mContactList) {
                        // Contacts without a location get no marker; since they are not
                        // revalidated, the sweep removes any marker they had.
                        LatLng latlng = convertToLatLng(c);
                        if (latlng == null) {
                            Logger.e("LatLng null!");
                            continue;
                        }
                        String userId = c.getUserId();
                        MarkerHolder holder;
                        if (mContactMarkers.hasId(userId)) {
                            // 一度作成したマーカーは更新
                            holder = updateMarkerHolder(c, latlng);
                        } else {
                            // 新規マーカーを作成
                            holder = createMarkerHolder(c, latlng);
                        }
                        // カレントからダミーまでの線
                        if (holder.getContactType() == UserMarkerLoader.ContactType.MINE) {
                            // The line is drawn only when the device location is known, and the
                            // flag keeps it from being removed after the loop.
                            Location myLoc = mGoogleMap.getMyLocation();
                            if (myLoc != null) {
                                currentToDummyLineValid = true;
                                drawCurrentToDummyLine(c, myLoc);
                            }
                        }
                    }
                    // クラスタマーカーの作成
                    if (mClusterList != null && !mClusterList.isEmpty()) {
                        // Reuses markers by hex key, so a cluster that remains between responses
                        // keeps its marker and only changes its count image.
                        for (ClusterBase c : mClusterList) {
                            String hexKey = c.hexKey;
                            if ( mClusterMarkers.hasId(hexKey) ) {
                                // 一度作成したマーカーは更新
                                updateClusterMarkerHolder(c, hexKey);
                            } else {
                                // 新規マーカーを作成
                                createClusterMarkerHolder(c, hexKey);
                            }
                        }
                    }
                }
                
                //アクセスポイント
                if (!mAccessPointList.isEmpty()) {
                    // An access point whose id already has a marker keeps it valid, so the sweep
                    // below does not remove it.
                    for (AccessPointData ap : mAccessPointList) {
                        String name = ap.getName();
                        MarkerOptions option = new MarkerOptions();
                        option.position(new LatLng(ap.getLatitude(), ap.getLongitude()));
                        if (name != null && name.length() > 0) {
                            option.title(name);
                        }
                        String comment = ap.getAddress();
                        if (comment != null && !"null".equals(comment) && name.length() > 0) {
                            option.snippet(comment);
                        }

                        String apId = ap.getId();
                        if (mAPMarkerMap.hasId(apId)) {
                            MarkerHolder markerHolder = mAPMarkerMap.findMarker(apId);
                            markerHolder.setValid(true);
                        }
                    }
                }
            } catch(OutOfMemoryError e) {
                // An out-of-memory error stops the drawing but not the sweep, so markers not
                // revalidated before it are removed.
                Logger.e("showUserMarker : Out of Memory!");
            }
            
            // Removes every holder that was not revalidated in this pass.
            for (MarkerContainer checker : markerArray) {
                checker.clearInvalidMarker();
            }
            
            // 自分のマーカーの線が描かれなかった場合は消す
            if (!currentToDummyLineValid && mCurrentToDummyLine != null) {
                // Removes the line when the own marker was absent or no device location was known.
                mCurrentToDummyLine.remove();
                mCurrentToDummyLine = null;
            }
        } else {
            // With no list, nothing was revalidated, so this removes every marker in the three
            // containers.
            for (MarkerContainer checker : markerArray) {
                checker.clearInvalidMarker();
            }
        }
        // Ends the request cycle and hides the progress indicator.
        setRequesting(false);
    }
    
    /**
     * Same mark and sweep as showUserIcons for website and cluster markers, without the private
     * mode check or access points. An existing site marker keeps its icon and only updates
     * position, title and snippet, and a new one gets its category's icon.
     */
    private void showWebsiteIcons() {
        if (getActivity() == null) {
            setRequesting(false);
            return;
        }

        MarkerContainer[] markerArray = new MarkerContainer[] {
                mWebsiteMarkers, 
                mClusterMarkers, 
        };

        for (MarkerContainer checker : markerArray) {
            checker.invalidateAll();
        }

        mClusterMap.clear();

        if (mWebsiteList != null) {
            synchronized(mClusterList) {
                // マーカーの作成
                for (WebsiteOnMap site : mWebsiteList) {
                    LatLng latlng = convertToLatLng(site);
                    String websiteId = Integer.toString(site.getId());
                    // Website holders are keyed by the site id as a string, the same key
                    // findIntersectWebsiteOnMapList uses.
                    if (mWebsiteMarkers.hasId(websiteId)) {
                        MarkerHolder holder = mWebsiteMarkers.findMarker(websiteId);
                        holder.setValid(true);
                        Marker marker = holder.getMarker();
                        marker.setPosition(latlng);
                        marker.setTitle(site.getTitle());
                        marker.setSnippet(site.getOwnerName());
                    } else {
                        MarkerOptions option = new MarkerOptions();
                        option.position(latlng);
                        option.title(site.getTitle());
                        // The category from the manager selects the marker image, so categories
                        // must be set up before sites are drawn.
                        WebsiteCategory category = mWebsiteCategoryManager.findCategoryById(site.getCategoryId());
                        Bitmap icon = mWebsiteIconLoader.createMarker(category);
                        option.icon(BitmapDescriptorFactory.fromBitmap(icon));
                        Marker marker = mGoogleMap.addMarker(option);
                        
                        mWebsiteMap.put(marker.getId(), site);
                        mWebsiteMarkers.add(websiteId, new MarkerHolder(marker));
                        icon.recycle();
                    }
                }
                // クラスタマーカーの作成
                if (mClusterList != null && !mClusterList.isEmpty()) {
                    for (ClusterBase c : mClusterList) {
                        String hexKey = c.hexKey;
                        if (mClusterMarkers.hasId(hexKey)) {
                            MarkerHolder holder = mClusterMarkers.findMarker(hexKey);
                            holder.setValid(true);
                            mClusterMap.put(holder.getMarker().getId(), c);
                            // Same count check as updateClusterMarkerHolder: the image is redrawn
                            // only when the number changed.
                            if (holder.getClusterCount()!= c.indicator) {
                                holder.setIconAndRecycle(drawClusterIndicator(c));
                            }
                        } else {
                            MarkerOptions option = new MarkerOptions();
                            Bitmap icon = drawClusterIndicator(c);
                            option.icon( BitmapDescriptorFactory.fromBitmap(icon) );
                            option.position(new LatLng(c.lat, c.lng));
                            final Marker marker = mGoogleMap.addMarker(option);
                            mClusterMarkers.add(hexKey, new MarkerHolder(marker, c.indicator));
                            mClusterMap.put(marker.getId(), c);
                            icon.recycle();
                        }
                    }
                }
                
            }
            
            for (MarkerContainer checker : markerArray) {
                checker.clearInvalidMarker();
            }
        } else {
            for (MarkerContainer checker : markerArray) {
                checker.clearInvalidMarker();
            }
        }
        setRequesting(false);
    }


    private  void saveMapParams() {
        PreferenceProvider pp = new PreferenceProvider(getActivity());

        if (mGoogleMap != null) {
            // Latitude and longitude are stored as microdegree ints, the same format
            // restoreMapParams divides by 1E6.
            int lat = (int)(mGoogleMap.getCameraPosition().target.latitude*1E6);
            int lng = (int)(mGoogleMap.getCameraPosition().target.longitude*1E6);
            float zoom = mGoogleMap.getCameraPosition().zoom;

            pp.writeInt(R.string.pref_key_map_latitude, lat);
            pp.writeInt(R.string.pref_key_map_longitude, lng);
            pp.writeFloat(R.string.pref_key_map_zoom, zoom);
        }
        // The filter is saved even when there is no map.
        pp.writeInt(R.string.pref_key_map_filter, mUserFilterFlag);
    }

    private  void restoreMapParams() {
        PreferenceProvider pp = new PreferenceProvider(getActivity());

        // Fixed default coordinates and DEFAULT_ZOOM_LEVEL are used until a position has been
        // saved.
        double lat = pp.readInt(R.string.pref_key_map_latitude, 35685326) / 1E6;
        double lng = pp.readInt(R.string.pref_key_map_longitude,139753099) / 1E6;
        mZoomLevel = pp.readFloat(R.string.pref_key_map_zoom, DEFAULT_ZOOM_LEVEL);

        moveCamera(lat, lng, mZoomLevel, false);
    }
    
    
    private void moveCamera(double lat, double lng, float zoom, boolean animation) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(lat, lng),
                                    zoom);
        // Animated moves are used for taps, instant moves for restoring the saved camera.
        if (animation) {
            mGoogleMap.animateCamera(cameraUpdate);
        } else {
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }

    private LatLng convertToLatLng(Contact c) {
        LatLng lng = null;

        if (c == null) {
            Logger.e("Contact null!");
        } else if (c.hasLocation()) {
            // Returns null for a null contact or one without a location, and the caller skips
            // those.
            double lat = (double) c.getLatitudeE6() / 1E6;
            double longitude = (double) c.getLongitudeE6() / 1E6;
            lng = new LatLng(lat, longitude);
        }
        
        return lng;
    }

    private LatLng convertToLatLng(WebsiteOnMap site) {
        LatLng lng = null;

        if (site == null) {
            Logger.e("Website null!");
        } else {
            double lat = site.getLatitude();
            double longitude = site.getLongitude();
            lng = new LatLng(lat, longitude);
        }

        return lng;
    }

    private double getLatitudeSpan(LatLngBounds bounds) {
        // Equal north and south edges are taken as a full 360-degree span; otherwise the result is
        // the absolute difference, so edges 35.9 and 35.1 give 0.8.
        return (bounds.northeast.latitude == bounds.southwest.latitude) ? Math
        .abs((bounds.northeast.latitude + 360.0d)
        - bounds.southwest.latitude) : Math.abs(bounds.northeast.latitude
        - bounds.southwest.latitude);
    }

    private double getLongitudeSpan(LatLngBounds bounds) {
        // Same rule for longitude: equal edges give 360, and west 139.0 with east 140.0 gives 1.0.
        return (bounds.southwest.longitude == bounds.northeast.longitude) ? Math
        .abs((bounds.southwest.longitude + 360.0d)
        - bounds.northeast.longitude) : Math
        .abs(bounds.southwest.longitude - bounds.northeast.longitude);
    }

    private int getMapWidth() {
        // Returns 0 before the view exists or after it is gone.
        return getView() == null ? 0 : getView().getWidth();
    }

    private int getMapHeight() {
        return getView() == null ? 0 : getView().getHeight();
    }

    private int getClusterDrawableSize() {
        // The larger side of the cluster image, scaled by five sevenths with integer math; for
        // example, a 70 by 56 image gives 50.
        return Math.max(mClusterDrawable.getIntrinsicWidth(),
        mClusterDrawable.getIntrinsicHeight())
        * 5 / 7;
    }

    private Contact findContactByMarker(String markerId) {
        Contact contact = null;

        // Returns null when the list is empty or the marker id is unknown; the lookup itself uses
        // mContactMap.
        if (mContactList == null || mContactList.isEmpty()) {
            Logger.e("  marker id not found : " + markerId);
        } else if (markerId != null) {
            Logger.d("  contact list size : " + mContactMap.size());

            if (mContactMap.containsKey(markerId)) {
                contact = mContactMap.get(markerId);
            }
        }

        return contact;
    }


    private ClusterBase findClusterByMarkerId(String markerId) {
        ClusterBase base = null;

        // A null result sends the tap handlers on to their overlap or single-item checks.
        if (mClusterList == null || mClusterList.isEmpty()) {
            Logger.e("  marker id not not found : " + markerId);
        } else {
            if (mClusterMap.containsKey(markerId)) {
                base = mClusterMap.get(markerId);
            }
        }

        return base;
    }

    private WebsiteOnMap findWebsiteByMarkerId(String markerId) {
        WebsiteOnMap map = null;

        // Returns null when no site list exists or the id is not in mWebsiteMap.
        if (mWebsiteList == null || mWebsiteList.isEmpty()) {
            Logger.e("  marker id not found : " + markerId);
        } else if (markerId != null) {
            Logger.d("  contact list size : " + mWebsiteMap.size());
            if (mWebsiteMap.containsKey(markerId)) {
                map = mWebsiteMap.get(markerId);
            }
        }

        return map;
    }


    private Rect latLngBoundsToRect(LatLngBounds bounds) {
        // Sorts the corners so that left and top are the smaller longitude and latitude, whichever
        // corner they came from.
        int lat1 = (int) Math.min(bounds.northeast.latitude  * 1E6, bounds.southwest.latitude  * 1E6);
        int lng1 = (int) Math.min(bounds.northeast.longitude * 1E6, bounds.southwest.longitude * 1E6);
        int lat2 = (int) Math.max(bounds.northeast.latitude  * 1E6, bounds.southwest.latitude  * 1E6);
        int lng2 = (int) Math.max(bounds.northeast.longitude * 1E6, bounds.southwest.longitude * 1E6);

        // For example, bounds from 139.0, 35.0 to 140.0, 36.0 give Rect(139000000, 35000000,
        // 140000000, 36000000).
        return new Rect(lng1, lat1, lng2, lat2);
    }
    
    
    private Bitmap drawClusterIndicator(ClusterBase cluster) {
        // The drawable must be a BitmapDrawable; its bitmap is copied to a mutable ARGB_8888
        // bitmap, so the shared image is never drawn on.
        Bitmap bitmap = ((BitmapDrawable)mClusterDrawable).getBitmap();
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is a quarter of the image width; for example, an 80-pixel-wide image gives
        // size 20.
        p.setTextSize(width / 4);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);

        String count = Integer.toString(cluster.indicator);
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float textWidth = p.measureText(count);
        // Centers the text: x subtracts half the measured width, and y moves down by half of
        // ascent plus descent, which is negative, so the glyphs sit around the middle.
        float baseX = width / 2 - textWidth / 2;
        // The caller owns the returned bitmap; the create paths recycle it after adding the
        // marker.
        float baseY = height / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(count, baseX, baseY, p);

        return copy;
    }
    
    private void drawCurrentToDummyLine(Contact contact, Location myLoc) {
        final int color = 0xFFFF0000;
        final float width = 2.0f;

        LatLng current = new LatLng(
                contact.getLatitudeE6() / 1E6,
                contact.getLongitudeE6() / 1E6);
        LatLng dummy = new LatLng(
                myLoc.getLatitude(),
                myLoc.getLongitude());

        // The first call adds a red 2-pixel polyline from the contact's stored position to the
        // device location; later calls move the same polyline's two points.
        if (mCurrentToDummyLine == null) {
            PolylineOptions options = new PolylineOptions()
                .add(current)
                .add(dummy)
                .color(color)
                .width(width);
            mCurrentToDummyLine = mGoogleMap.addPolyline(options);
        } else {
            List<LatLng> latlngList = new ArrayList<LatLng>();
            latlngList.add(current);
            latlngList.add(dummy);
            mCurrentToDummyLine.setPoints(latlngList);
            mCurrentToDummyLine.setColor(color);
            mCurrentToDummyLine.setWidth(width);
        }
    }
    

    private void clearGoogleMap() {
        // The container clears remove the markers through their holders, and mGoogleMap.clear
        // removes every overlay, including circles and the line; the circle list and line field
        // are reset so none is reused later.
        mRejectCircles.clear();
        mCurrentToDummyLine = null;
        mContactMarkers.clear();
        mClusterMarkers.clear();
        mWebsiteMarkers.clear();
        mAPMarkerMap.clear();
        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
    }

    /*-------------------------------------------------------

       Google Maps APIs : GeoCoding

    -------------------------------------------------------*/

    private String mQueryWord;

    private void moveCameraToSearchResult(GeocoderUtil.SearchResult result) {
        if (mGoogleMap != null) {
            // Keeps the current zoom unless it is below 10; for example, zoom 8 becomes 10, while
            // zoom 14 stays 14.
            float minCameraZoom = 10.0f;
            float currentZoom = mGoogleMap.getCameraPosition().zoom;
            float zoom =  currentZoom < minCameraZoom
                          ? minCameraZoom : currentZoom;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(result.lat(),
                           result.lng()),
                zoom);
            mGoogleMap.animateCamera(cameraUpdate);
        }
    }

    private class SearchAddressLoaderCallback implements
    LoaderManager.LoaderCallbacks<List<GeocoderUtil.SearchResult>>{

        @Override
        public Loader<List<GeocoderUtil.SearchResult>> onCreateLoader(int id,
        Bundle arg) {
            // The search word arrives in the Bundle built by requestGeoCoder.
            String keyword = arg.getString(LOADER_SEARCH_WORD_KEY);
            return new GeocoderSearchLoader(getSherlockActivity(), keyword);
        }

        @Override
        public void onLoadFinished(Loader<List<GeocoderUtil.SearchResult>> loader,
                                   final List<GeocoderUtil.SearchResult> result) {
            // Results are used only while resumed: none shows a toast with the query, one moves
            // the camera straight away, and several open a list of addresses.
            if (isResumed()) {
                if ((result) == null || (result.size() == 0)) {
                    String text = String.format(getString(R.string.error_place_not_found), mQueryWord);
                    Toast.makeText(getSherlockActivity(), text, Toast.LENGTH_SHORT).show();
                    return;
                } else if (result.size() == 1) {
                    moveCameraToSearchResult(result.get(0));
                    return;
                }

                int length = result.size();
                String[] items = new String[length];
                for (int i = 0; i < length; ++i) {
                    items[i] = result.get(i).addr();
                }

                AlertDialog dialog = new android.app.AlertDialog.Builder(
                        getSherlockActivity())
                        .setTitle(R.string.app_name)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                Logger.d("  dialog("
                                        + which
                                        + " position : "
                                        + String.valueOf(result.get(which)));

                                // Moves to the address picked at that list index.
                                moveCameraToSearchResult(result.get(which));
                            }
                        })
                        .create();
                dialog.show();
            }
        }

        @Override
        public void onLoaderReset(
                Loader<List<GeocoderUtil.SearchResult>> loader) {
        }
    }

    private void requestGeoCoder(String query) {
        Logger.d("request Geo Coder :" + query);

        Bundle args = new Bundle();
        args.putString(LOADER_SEARCH_WORD_KEY, query);

        // Reusing loader id 0 with restartLoader replaces any running search with the new word.
        getLoaderManager().restartLoader(
        0, args, new SearchAddressLoaderCallback());
    }

    private void drawRejectedAreas() {
        // Matches circles to the account's areas by index. For example, with three circles and two
        // areas, the first two are updated and the third is hidden; with one circle and three
        // areas, the first is updated and two circles are added. Circles are hidden, never
        // removed.
        mRejectedAreas = Fc2Talk.account.getGpsRejectArea();
        int setAreaNum = mRejectedAreas.length;
        int drawingCircleNum = mRejectCircles.size();
        int circleNum = Math.max(setAreaNum, drawingCircleNum);

        for ( int index = 0; index < circleNum; ++index) {
            // Existing circles are updated in place; indexes past the current circle count create
            // new circles.
            if ( index < drawingCircleNum ) {
                Circle circle = mRejectCircles.get(index);
                RejectedArea rejectedArea = null;

                if ( index < setAreaNum) {
                    rejectedArea = mRejectedAreas[index];
                }

                // A missing area, or an index past the last area, hides the circle instead of
                // removing it.
                if ( rejectedArea == null ) {
                    circle.setVisible(false);
                } else {
                    if (circle.isVisible() == false) {
                        circle.setVisible(true);
                    }

                    if (circle.getCenter() != rejectedArea.getRejectedAreaCoordinates()) {
                        circle.setCenter(rejectedArea.getRejectedAreaCoordinates());
                    }

                    if (circle.getRadius() != rejectedArea.getRadius()) {
                        circle.setRadius(rejectedArea.getRadius());
                    }
                }
            } else {
                // This branch runs only for indexes below the number of areas, because it is
                // reached only when index is at least the circle count and below the larger of the
                // two.
                final RejectedArea rejectedArea = mRejectedAreas[index];

                if (rejectedArea != null) {
                    Circle circle = mGoogleMap.addCircle(
                            RejectedArea.CIRCLE_OPTIONS
                            .center(rejectedArea.getRejectedAreaCoordinates())
                            .radius(rejectedArea.getRadius()));
                    mRejectCircles.add(circle);
                    // The count is updated to the list size after adding; later indexes are
                    // already above the old count, so they still take this branch.
                    drawingCircleNum = mRejectCircles.size();
                }
            }
        }
    }
    
    private boolean isRequesting() {
        return mRequesting;
    }

    private void setRequesting(boolean requesting) {
        // While detached, neither the flag nor the progress indicator changes.
        if (getActivity() != null) {
            mRequesting = requesting;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (mRequesting) {
                    ((SherlockFragmentActivity) activity).setSupportProgressBarIndeterminateVisibility(true);
                } else {
                    ((SherlockFragmentActivity) activity).setSupportProgressBarIndeterminateVisibility(false);
                }
            }
        }
    }

    private ArrayList<Contact> findIntersectContactList(LatLng checkLatlng) {
        
        // Returns every visible contact whose marker center is within the tap radius of the tapped
        // point. Squared distances avoid a square root, and the tapped marker itself is part of
        // the result.
        Projection projection = mGoogleMap.getProjection();
        Context context = Fc2Talk.account.getContext();
        Resources res = context.getResources();
        int checkRadius = res.getDimensionPixelSize(R.dimen.map_tap_range_radius);
        int checkRadius2 = checkRadius * checkRadius;
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display dp = wm.getDefaultDisplay();

        ArrayList<Contact> intersectArray = new ArrayList<Contact>();
        
        try {
            Point checkPos = projection.toScreenLocation(checkLatlng);
            
            synchronized(mClusterList) {
                for (Contact contact : mContactList) {
                    String userId = contact.getUserId();
                    MarkerHolder markerHolder = mContactMarkers.findMarker(userId);
                    if (markerHolder != null) {
                        LatLng markerLatLng = markerHolder.getMarker().getPosition();
                        Point markerPos = projection.toScreenLocation(markerLatLng);
                        // Markers projected outside the display size are skipped.
                        if (markerPos.x < 0 || markerPos.y < 0 ||
                                dp.getWidth() < markerPos.x ||
                                dp.getHeight() < markerPos.y) {
                            continue;
                        }
                        int iconCenterX = markerPos.x;
                        int iconCenterY = markerPos.y;
                        
                        // Compares distances in screen pixels, so the same tap radius applies at
                        // every zoom.
                        if ( checkIntersectPointVsCircle(checkPos, iconCenterX, iconCenterY, checkRadius2) ) {
                            intersectArray.add(contact);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return intersectArray;
    }
    
    private ArrayList<WebsiteOnMap> findIntersectWebsiteOnMapList(LatLng checkLatlng) {

        ArrayList<WebsiteOnMap> intersectArray = new ArrayList<WebsiteOnMap>();

        // Same screen-radius test as findIntersectContactList, applied to website markers keyed by
        // site id.
        Projection projection = mGoogleMap.getProjection();
        Context context = Fc2Talk.account.getContext();
        Resources res = context.getResources();
        int checkRadius = res.getDimensionPixelSize(R.dimen.map_tap_range_radius);
        int checkRadius2 = checkRadius * checkRadius;
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display dp = wm.getDefaultDisplay();

        try {
            Point checkPos = projection.toScreenLocation(checkLatlng);

            synchronized (mClusterList) {
                for (WebsiteOnMap site : mWebsiteList) {
                    String id = Integer.toString(site.getId());
                    MarkerHolder markerHolder = mWebsiteMarkers.findMarker(id);
                    if (markerHolder != null) {
                        LatLng markerLatLng = markerHolder.getMarker().getPosition();
                        Point markerPos = projection.toScreenLocation(markerLatLng);
                        if (markerPos.x < 0 || markerPos.y < 0
                                || dp.getWidth() < markerPos.x
                                || dp.getHeight() < markerPos.y) {
                            continue;
                        }
                        int iconCenterX = markerPos.x;
                        int iconCenterY = markerPos.y;

                        if (checkIntersectPointVsCircle(checkPos,
                                iconCenterX,
                                iconCenterY,
                                checkRadius2)) {
                            intersectArray.add(site);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return intersectArray;
    }
    
    /**
     * For example, a tap at (10,10), a marker at (13,14) and a radius of 5 give 9 + 16 = 25, which
     * is at most 25, so it counts.
     */
    private boolean checkIntersectPointVsCircle(Point point, int circleX, int circleY, int circleRad2) {

        int diffX = point.x - circleX;
        int diffY = point.y - circleY;
        
        return ((diffX * diffX) + (diffY * diffY)) <= circleRad2;
    }
    

    /**
     * 再読み込み処理
     */
    @Override
    public void reload() {
        // Fetches for the current camera only when no request is running and the map exists.
        if (!isRequesting()) {
            if( mGoogleMap != null){
                requestArroundTargets(mGoogleMap.getCameraPosition());
            }
        }
    }

    /*
     * Asynchronous parsing user marker datas.
     */
    class UsersClusterParserTask extends AsyncTask<Response, Integer, Boolean> {

        /**
         * Runs off the main thread: under the list lock it empties the contact and cluster lists,
         * rebuilds them from the "markers" array, and writes the contacts to the database. Returns
         * false when there is no data object or the JSON is invalid, which leaves the lists empty
         * or partly filled.
         */
        @Override
        protected Boolean doInBackground(Response... params) {
            boolean result = false;

            if ((params != null) && (params.length != 0)) {
                TalkDatabase db = Fc2Talk.talk;
                synchronized(mClusterList) {
                    mContactList.clear();
                    mClusterList.clear();

                    try {

                        JSONObject dataObject = params[0].getJsonObject("data");
                        if (dataObject == null) {
                            return result;
                        }

                        JSONArray markerArray = dataObject.getJSONArray("markers");

                        int length = markerArray.length();

                        for (int i = 0; i < length; ++i) {
                            JSONObject marker = markerArray.getJSONObject(i);
                            String type = marker.getString("type");
                            // user type
                            if (type.equals("user")) {
                                    String userId = marker.getString("id");

                                    // A known contact is updated from the marker JSON, so local
                                    // fields not present in it are kept.
                                    Contact c = db.getContactByUserId(userId);
                                    if (c == null) {
                                        c = new Contact(marker, 1);
                                    } else {
                                        c.attachParams(marker, 1);
                                    }

                                    mContactList.add(c);
                            }
                            // cluster type
                            else if (type.equals("cluster")) {
                                // Entries whose type is neither "user" nor "cluster" are ignored.
                                ClusterBase cluster = new UserCluster(marker);
                                mClusterList.add(cluster);
                            }
                        }

                        db.insertOrUpdateContacts(mContactList);
                        result = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Runs on the main thread; failures and a missing map reset the request flag, and
            // success draws the markers, which also resets it.
            if (!success) {
                Logger.e("  parse error");
                setRequesting(false);
            } else if (mGoogleMap == null) {
                Logger.e("  google map is null");
                setRequesting(false);
            } else {
                showTargets();
            }
        }
    }
    
    class WebsitesClusterParserTask extends AsyncTask<Response, Integer, Boolean> {

        /**
         * Same flow for websites: under the lock it empties both lists and fills them from the
         * "data" array, adding "site" entries as sites and "cluster" entries as clusters. The
         * sites are saved to the database.
         */
        @Override
        protected Boolean doInBackground(Response... params) {
            boolean result = false;

            if ((params != null) && (params.length != 0)) {
                synchronized (mClusterList) {
                    mWebsiteList.clear();
                    mClusterList.clear();

                    TalkDatabase db = Fc2Talk.talk;
                    try {
                        JSONArray dataArray = params[0].getJsonArray("data");
                        if (dataArray == null) {
                            return result;
                        }

                        int length = dataArray.length();

                        for (int i = 0; i < length; ++i) {
                            JSONObject data = dataArray.getJSONObject(i);
                            String type = data.getString("type");
                            // site type
                            if (type.equals("site")) {
                                WebsiteOnMap site = new WebsiteOnMap();
                                site.setParams(data);
                                mWebsiteList.add(site);
                            }
                            // cluster type
                            else if (type.equals("cluster")) {
                                ClusterBase cluster = new WebsiteCluster(data);
                                mClusterList.add(cluster);
                            }
                        }

                        db.insertOrUpdateWebsite(mWebsiteList);
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Same outcome handling as the user parser task.
            if (!success) {
                Logger.e("  parse error");
                setRequesting(false);
            } else if (mGoogleMap == null) {
                Logger.e("  google map is null");
                setRequesting(false);
            } else {
                showTargets();
            }
        }
    }
    
    /**
     * マーカの座標を保存する
     */
    class ClusterBase {
        /**
         * Center of the cluster marker, in degrees.
         */
        double  lat;
        double  lng;
        /**
         * Key used for the cluster's marker holder and sent in the list intents; it stays null
         * when the JSON could not be read.
         */
        String  hexKey;
        /**
         * Spans read from user clusters; website clusters set them to 0.
         */
        double  latSpan;
        double  lngSpan;
        int     indicator; // クラスターまたはユーザ人数を表示
        String  markerId;

        /**
         * Copies the values straight into the fields, with no checks.
         */
        void attachParams(double lat, double lng, String hexkey,
        double latspan, double lngspan, int indicator) {
            this.lat = lat;
            this.lng = lng;
            this.hexKey = hexkey;
            this.latSpan = latspan;
            this.lngSpan = lngspan;
            this.indicator = indicator;
        }
    }
    
    //ユーザ
    class UserCluster extends ClusterBase {
        
        /**
         * Reads lat, lng, hex_key, lat_span, lng_span and user_num. A null object or a non-cluster
         * type only logs and leaves the fields at their defaults; a JSON error prints and sets
         * hexKey to null.
         */
        UserCluster(JSONObject object){
            try {
                attachParams(object);
            } catch (JSONException e) {
                e.printStackTrace();
                hexKey = null;
            }
        }
        void attachParams(JSONObject object) throws JSONException {
            if (object == null) {
                Logger.e("  object is null");
            } else if (!object.getString("type").equals("cluster")) {
                Logger.e("  object-type is not cluster type.");
            } else {
                this.attachParams(
                        object.getDouble("lat"), 
                        object.getDouble("lng"),
                        object.getString("hex_key"), 
                        object.getDouble("lat_span"), 
                        object.getDouble("lng_span"), 
                        object.getInt("user_num"));
            }
        }
    }
    
    //ウェブサイト
    class WebsiteCluster extends ClusterBase {
        /**
         * Website clusters use the keys hexkey and num and set both spans to 0; errors are handled
         * as in UserCluster.
         */
        WebsiteCluster(JSONObject object){
            try {
                attachParams(object);
            } catch (JSONException e) {
                e.printStackTrace();
                hexKey = null;
            }
        }
        void attachParams(JSONObject object) throws JSONException {
            if (object == null) {
                Logger.e("  object is null");
            } else if (!object.getString("type").equals("cluster")) {
                Logger.e("  object-type is not cluster type.");
            } else {
                this.attachParams(object.getDouble("lat"), 
                                  object.getDouble("lng"),
                                  object.getString("hexkey"),
                                  0.0d,
                                  0.0d,
                                  object.getInt("num"));
            }
        }
    }

    /**
     * Holds the marker holders of one kind by id, with a validity mark per holder used by the
     * invalidate, revalidate and sweep cycle in the draw methods.
     */
    private class MarkerContainer {

        private HashMap<String, MarkerHolder> mMarkerMap = null;

        public MarkerContainer() {
            mMarkerMap = new HashMap<String, MarkerHolder>();
        }

        public boolean hasId(String id) {
            return mMarkerMap.containsKey(id);
        }

        public void add(String id, MarkerHolder holder) {
            mMarkerMap.put(id, holder);
        }

        /**
         * Invalidating everything first lets the sweep call holder.clear on every entry before the
         * map is emptied.
         */
        public void clear() {
            invalidateAll();
            clearInvalidMarker();
            mMarkerMap.clear();
        }

        /**
         * Returns null for an unknown id.
         */
        public final MarkerHolder findMarker(String id) {
            return mMarkerMap.get(id);
        }

        public void invalidateAll() {
            for (Map.Entry<String, MarkerHolder> entry : mMarkerMap.entrySet()) {
                entry.getValue().setValid(false);
            }
        }

        /**
         * Clears each invalid holder and removes it through the iterator, which allows removal
         * while iterating.
         */
        public void clearInvalidMarker() {
            Iterator<Map.Entry<String, MarkerHolder>> it = mMarkerMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MarkerHolder> entry = it.next();
                MarkerHolder holder = entry.getValue();
                if (!holder.isValid()) {
                    holder.clear();
                    entry.setValue(null);
                    it.remove();
                }
            }
        }
    }
}
