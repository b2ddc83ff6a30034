/*
 * Lists the websites found within a map area, taking the area edges, a category id and cluster ids
 * from the launching Intent. When the area and a non-empty cluster list are given, onCreate
 * requests those clusters' sites. onCallFinished passes the reply to GeoPointParseTask, which
 * stores the sites in the local TalkDatabase off the main thread and then reads them back for the
 * area and category before createAdapter builds the list. Without clusters the list comes straight
 * from the database, and tapping a row opens WebsiteDetailActivity with that site's fields as
 * extras.
 */
package us.fc2.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.data.WebsiteOnMap;
import us.fc2.talk.view.WebsiteAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

public class FindWebsitesActivity
extends SherlockFragmentActivity
implements
        RequestCallback,
        AdapterView.OnItemClickListener
{
    public static final String EXTRA_EAST = "east";
    
    
    public static final String EXTRA_NORTH = "north";
    
    
    public static final String EXTRA_WEST = "west";
    
    
    public static final String EXTRA_SOUTH = "south";
    
    
    public static final String EXTRA_CATEGORY_ID = "category";
    

    /**
     * Callers should use this constant, because its value differs from the key that
     * FindFriendsActivity.EXTRA_CLUSTER_ID_ARRAY uses.
     */
    public static final String EXTRA_CLUSTER_ID_ARRAY = "cluster";
    
    
    /**
     * このクラスのアクティビティが、現在どの画面状態にあるかを
     * 示す情報のとり得る種類を表す列挙型です。
     */
    private enum LayoutMode { NORMAL, EMPTY, REQUESTING }
    
    
    /**
     * Request code for the single API call; onCallFinished does not check it.
     */
    private static final int REQUEST_GEO_HEX = 1;
    /**
     * Caps both the API request and the database read; this screen has no limited mode.
     */
    private static final int FULL_PAGE_SIZE = 100;
    
    
    /**
     * Area edges in millionths of a degree, used unchanged for the database query.
     */
    private int mWestE6;
    private int mNorthE6;
    private int mEastE6;
    private int mSouthE6;
    private int mCategoryId;
    private List<String> mClusterIdList;
    /**
     * Sites currently shown; it is replaced on each readFromLocalStorage call and used by
     * onItemClick to look up a tapped position.
     */
    private List<WebsiteOnMap> mWebsiteList;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list);
        
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.map_near_websites_list);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        
        Intent intent = getIntent();
        // Each edge is scaled to micro-degrees and truncated by the int cast, e.g. 35.5 becomes
        // 35500000.
        mWestE6 = (int)(intent.getDoubleExtra(EXTRA_WEST, 0) * 1E6);
        mNorthE6 = (int)(intent.getDoubleExtra(EXTRA_NORTH, 0) * 1E6);
        mEastE6 = (int)(intent.getDoubleExtra(EXTRA_EAST, 0) * 1E6);
        mSouthE6 = (int)(intent.getDoubleExtra(EXTRA_SOUTH, 0) * 1E6);
        // A missing category reads as -1 and is passed as it is to both the API call and the local
        // query.
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, -1);
        mClusterIdList = intent.getStringArrayListExtra(EXTRA_CLUSTER_ID_ARRAY);
        
        
        // A missing edge reads as 0, so any edge equal to 0 skips all loading and createAdapter
        // shows the empty text.
        if ( (mWestE6  == 0) || (mNorthE6 == 0) ||
             (mEastE6  == 0) || (mSouthE6 == 0)    ) {
            createAdapter();
        } else {
            // With clusters to ask about, the progress bar stays up until GeoPointParseTask or
            // onException changes the layout.
            if ( (mClusterIdList != null) && (! mClusterIdList.isEmpty() ) &&
                 (mWebsiteList == null)     ) {
                switchLayout(LayoutMode.REQUESTING);
                ApiCaller caller = new ApiCaller(Fc2Talk.account);
                caller.getWebsiteMapGeohexSitelist(
                        REQUEST_GEO_HEX, this,
                        mClusterIdList, FULL_PAGE_SIZE, mCategoryId);
    
            } else {
                // No clusters: up to a hundred stored sites for the area and category are read
                // from offset 0.
                readFromLocalStorage(FULL_PAGE_SIZE, 0);
                createAdapter();
            }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // [戻る]ボタン押下時の処理
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * Shows one of the list, the empty text and the progress bar and hides the others; the EMPTY
     * case needs R.id.empty to be a TextView for its cast.
     */
    private void switchLayout(LayoutMode layout) {
        final View info = findViewById(android.R.id.list);
        final View empty = findViewById(R.id.empty);
        final View progress = findViewById(R.id.progress_bar);
        switch (layout) {
        case NORMAL:
            info.setVisibility(View.VISIBLE);
            empty.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
            break;
        
        case REQUESTING:
            info.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            break;
        
        case EMPTY:
        default:
            info.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.VISIBLE);
            ((TextView)empty).setText(R.string.website_not_found);
            progress.setVisibility(View.INVISIBLE);
            break;
        }
    }
    
    private void readFromLocalStorage(int size, int start) {
        Logger.d("- readFromLocalStorage(int, int)");
        Logger.d("  size : " + size);
        
        mWebsiteList =
            Fc2Talk.talk.getArroundWebsites(
                    mWestE6, mNorthE6, mEastE6, mSouthE6,
                    mCategoryId,
                    size, start, -1);
    }
    
    private void createAdapter() {
        Logger.i("createAdapter()");
        final WebsiteAdapter adapter;
        
        // Null and empty both lead to the empty text, and no adapter is attached in that case.
        if ( (mWebsiteList == null) || mWebsiteList.isEmpty() ) {
            switchLayout(LayoutMode.EMPTY);
            
        } else {
            adapter = new WebsiteAdapter(this, mWebsiteList);
            
            ListView listView = (ListView)findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            
            switchLayout(LayoutMode.NORMAL);
        }
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {

        Logger.d("+ onItemClick(AdapterView<?>, View, int, long)");
        Logger.d("  position : " + position + ", id : " + id);
        
        final WebsiteOnMap site;
        // Positions at or past the end of the list open the unlock dialog; a valid position starts
        // WebsiteDetailActivity.
        if (mWebsiteList == null) {
            // 通常起こりえない状況
            Logger.e("  illegal request");
            
        } else if ( mWebsiteList.size() <= position ) {
            // リミテッド違反時の処理
            showUnlockDialog();
        
        } else {
            site = mWebsiteList.get(position);
            Intent intent = new Intent(this, WebsiteDetailActivity.class);
            // The site and owner ids are sent as strings, while the category id goes in
            // unconverted; the detail screen has to read each extra with the matching type.
            intent.putExtra("wsId", Integer.toString(site.getId()));
            intent.putExtra("title", site.getTitle());
            intent.putExtra("uName", site.getOwnerName());
            intent.putExtra("uId", Integer.toString(site.getOwnerUserId()));
            intent.putExtra("wscId", site.getCategoryId());
            intent.putExtra("siteUrl", site.getUrl());
            intent.putExtra("thmUrl", site.getThumbnailUrl());
            intent.putExtra("wsUpdated", site.getSettingUpdateTime());
            
            if (intent != null) {
                startActivity(intent);
            }
        }
        

    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        Logger.d("+ onCallFinished(int, Response)");
        
        // Every finished call is parsed on an AsyncTask, and the list is built in its
        // onPostExecute.
        Logger.v("  geohex : " + response.toString());
        GeoPointParseTask task = new GeoPointParseTask();
        task.execute(response);        
    }

    @Override
    public void onException(int requestCode, Response response) {
        Logger.e("onException(Exception)");

        // リクエスト失敗時の処理
        if ( (mWebsiteList != null) && (mWebsiteList.size() > 0) ) {
            switchLayout(LayoutMode.NORMAL);
        } else {
            switchLayout(LayoutMode.EMPTY);
        }
        
        ErrorHandler.getInstance().showErrorDialog(this, response.getException()); 
    }
    
    
    /**
     * Yes opens LocationSettingsActivity and no only closes the dialog, which is shown under the
     * tag "limited".
     */
    private void showUnlockDialog() {
        String title = this.getString(R.string.info_limited_message_title);
        String message = this.getString(R.string.info_limited_message_body);
        
        AlertDialogFragment adf =
                AlertDialogFragment.newInstance(title, message, 0);
        
        adf.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(FindWebsitesActivity.this,
                        LocationSettingsActivity.class);
                FindWebsitesActivity.this.startActivity(intent);
            }
        });
        adf.setNegativeButton(R.string.no, null);

        adf.setOnPauseDismiss(true);
        
        adf.show(getSupportFragmentManager(), "limited");
    }
    

    /**
     * Builds a WebsiteOnMap from each entry of the reply's "data" array, writes the batch with one
     * insertOrUpdateWebsite call, and tells onPostExecute on the main thread whether that worked.
     */
    class GeoPointParseTask extends AsyncTask<Response, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Response... params) {
            if ( (params == null) || (params.length == 0)) {
                return false;
            }
            
            final TalkDatabase db = Fc2Talk.talk;
            final List<WebsiteOnMap> wList = new ArrayList<WebsiteOnMap>();
            WebsiteOnMap w;
            try {
                final JSONArray jarray = params[0].getJsonArray("data");
                final int length = jarray.length();

                JSONObject json;
                for (int i = 0;i < length; i++) {
                    json = jarray.getJSONObject(i);
                    // Each entry gets a fresh object; no stored site is looked up first.
                    w = new WebsiteOnMap();
                    w.setParams(json);
                    wList.add(w);
                }
                
                db.insertOrUpdateWebsite(wList);
                
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the list is not reloaded; createAdapter works on the list as it stands,
            // which on the request path from onCreate is still null, so the empty text appears.
            if (!result) {
                Logger.e("  parse error");
                createAdapter();
                return;
            }
                     
            // After a successful write the list is reread from the database for the area and
            // category, so the rows shown come from storage, not from the reply.
            FindWebsitesActivity.this.readFromLocalStorage(FULL_PAGE_SIZE, 0);
            createAdapter();
        }
        
    }
    
    
}
