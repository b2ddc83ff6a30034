/*
 * Shows the official apps from the app-store API in a GridView with pull-to-refresh. onCreateView
 * builds the views, a Volley queue of its own and the adapter. Each onResume shows the refreshing
 * state, starts the queue and requests the list, and onPause stops the queue. requestApps builds a
 * GET URL from the AppStore API address. mRequestListener parses the "official_apps" array, drops
 * the entry for this app's own package and fills the adapter, while empty, failed or unparsable
 * responses switch to the empty view. A tap opens the app's Google Play URL with a referrer, or
 * otherwise its link URL.
 */
package us.fc2.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.app.AppStore;
import us.fc2.app.adapter.OfficialAppAdapter;
import us.fc2.app.model.AppsRequest;
import us.fc2.app.model.OfficialApp;
import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;

public class OfficialAppGridFragment extends SherlockFragment
    implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "OfficialAppGridFragment";

    /**
     * Modes read only by switchViews; REQUESTING keeps the grid visible so earlier rows stay on
     * screen during a reload.
     */
    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = 1;
    private static final int VIEW_MODE_EMPTY = 2;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private GridView mGridView;
    private TextView mEmptyView;

    private OfficialAppAdapter mAdapter;
    private RequestQueue mRequestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "+ onCreateView(LayoutInflater, ViewGroup, Bundle)");
        View view = inflater.inflate(R.layout.fragment_app_grid, null);
        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setOnRefreshListener(this);
        mSwipeRefreshWidget.setColorSchemeResources(
                R.color.swipe_progress_bar_1, R.color.swipe_progress_bar_2,
                R.color.swipe_progress_bar_3, R.color.swipe_progress_bar_4);

        // The queue is stopped in onPause and restarted in onResume, so no responses are
        // dispatched while the fragment is paused.
        mRequestQueue = Volley.newRequestQueue(getActivity());
        mGridView = (GridView) view.findViewById(R.id.grid_apps);
        mGridView.setOnItemClickListener(this);
        mAdapter = new OfficialAppAdapter(getSherlockActivity(), mRequestQueue, Fc2Talk.cache);
        mGridView.setAdapter(mAdapter);

        mEmptyView = (TextView) view.findViewById(R.id.text_empty);

        getActivity().setTitle(R.string.fc2_apps);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "+ onViewCreated(View, Bundle)");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the whole list and shows the refresh spinner until a response or
        // error arrives.
        switchViews(VIEW_MODE_REQUESTING);
        if (mRequestQueue != null) {
            mRequestQueue.start();
        }
        requestApps();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OfficialApp app = (OfficialApp) mAdapter.getItem(position);
        if (app != null) {
            // An app without a Play URL falls back to its link URL.
            if (!TextUtils.isEmpty(app.getGooglePlayUrl())) {
                openGooglePlay(app);
            } else {
                openFc2Apps(app);
            }
        }

    }

    private void openGooglePlay(OfficialApp app) {
        Uri uri = Uri.parse(app.getGooglePlayUrl());
        Uri.Builder builder = uri.buildUpon();

        String packageName = getActivity().getApplication().getPackageName();
        String versionName = ((Fc2Talk) getSherlockActivity().getApplication()).getVersionName();
        // With package "a.b" and version "1.0" this gives
        // "utm_source=a.b&utm_medium=referral&utm_campaign=version_1.0"; appendQueryParameter
        // encodes it as one referrer value, so its & and = do not split into separate parameters.
        String referrer = "utm_source=" + packageName + "&utm_medium=referral" + "&utm_campaign=version_" + versionName;
        builder.appendQueryParameter("referrer", referrer);
        uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // If no activity can view the URI, the exception is swallowed and the tap does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) { };
    }

    private void openFc2Apps(OfficialApp app) {
        Uri uri = Uri.parse(app.getLinkUrl());
        Uri.Builder builder = uri.buildUpon();
        uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) { };
    }

    @Override
    public void onRefresh() {
        requestApps();
    }

    private void requestApps() {
        // INDEX_URL is inside AppStore's URL array, so a URI comes back; an index out of range
        // would return null and fail at buildUpon.
        Uri apiUri = AppStore.getApiUri(AppStore.INDEX_URL);
        Uri.Builder builder = apiUri.buildUpon();
        String packageName = ((Fc2Talk) getSherlockActivity().getApplication()).getPackageName();

        // The request URL is the API address plus ?m=official_apps&lang=<language
        // code>&ref=<package>, e.g. lang=ja on a Japanese device.
        builder.appendQueryParameter("m", "official_apps");
        builder.appendQueryParameter("lang", AppStore.getLanguageString());
        builder.appendQueryParameter("ref", packageName);
        String url = builder.build().toString();
        Log.d(LOG_TAG, "  request : " + url);
        AppsRequest request = new AppsRequest(Request.Method.GET, url,
                mRequestListener, mErrorListener, getActivity());
        mRequestQueue.add(request);
    }

    /**
     * Volley delivers responses on the main thread, so views can be touched here directly.
     */
    private Response.Listener<String> mRequestListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(LOG_TAG, "+ onResponse(String)");
            Log.d(LOG_TAG, response);
            if (TextUtils.isEmpty(response)) {
                Log.e(LOG_TAG, "  response is empty");
                switchViews(VIEW_MODE_EMPTY);
                return;
            }

            // The fragment may have been detached while the request was in flight; without an
            // activity the application object below cannot be reached.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                switchViews(VIEW_MODE_EMPTY);
                return;
            }

            // A refresh replaces the rows rather than appending to them.
            if (!mAdapter.isEmpty()) {
                mAdapter.clear();
            }

            List<OfficialApp> apps = new ArrayList<OfficialApp>();
            String packageName = ((Fc2Talk) getSherlockActivity().getApplication()).getPackageName();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The response must be an object holding an "official_apps" array; a missing key
                // or a bad element throws JSONException, which shows the empty view and leaves the
                // adapter cleared.
                JSONArray appArray = jsonObject.getJSONArray("official_apps");
                for (int i = 0; i < appArray.length(); i++) {
                    JSONObject appObject = appArray.getJSONObject(i);
                    OfficialApp app = new OfficialApp();
                    app.setup(appObject);
                    // The list leaves out this app itself, matched by package name.
                    if (!packageName.equals(app.getPackageName())) {
                        apps.add(app);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "  failed to parse response", e);
                switchViews(VIEW_MODE_EMPTY);
                return;
            }

            // Reached when the array is empty or held only this app's own entry.
            if (apps == null || apps.isEmpty()) {
                switchViews(VIEW_MODE_EMPTY);
                return;
            }

            mAdapter.addApps(apps);
            // Without this notification the grid would keep drawing the old row count.
            mAdapter.notifyDataSetChanged();
            switchViews(VIEW_MODE_NORMAL);
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Any network or server error from Volley ends the spinner and shows the empty text.
            switchViews(VIEW_MODE_EMPTY);
        }
    };

    /**
     * Grid, empty text and spinner change together here; an unknown mode leaves them as they are.
     */
    private void switchViews(int mode) {
        switch (mode) {
        case VIEW_MODE_REQUESTING :
            mGridView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mSwipeRefreshWidget.setRefreshing(true);
            break;
        case VIEW_MODE_EMPTY :
            mGridView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mSwipeRefreshWidget.setRefreshing(false);
            break;
        case VIEW_MODE_NORMAL :
            mGridView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mSwipeRefreshWidget.setRefreshing(false);
            break;
        default :
            break;
        }
    }

}
