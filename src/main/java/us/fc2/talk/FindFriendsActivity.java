/*
 * Lists the users found within a map area: the area edges and cluster ids come from the launching
 * Intent, and the screen is always filled from the local TalkDatabase rather than straight from
 * the network reply. When the area and a non-empty cluster list are given, onCreate asks the API
 * for those clusters' users. onCallFinished hands the reply to GeoPointParseTask, which stores the
 * contacts off the main thread; its onPostExecute then reads them back for the area and builds the
 * list through createAdapter. Without clusters the list is read from the database at once. Unless
 * the account's map privacy is "all", only ten rows are shown and a footer row leads to the unlock
 * dialog.
 */
package us.fc2.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.talk.view.ContactAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

/**
 * このクラスは、地図上から検索で取得した Contact に関する情報を一覧表示する
 * Activity です。
 * 
 * このクラスを Activity として開始する場合、検索時に指定したエリア
 * および絞込み条件を Intent に含める必要があります。
 * （Intent に含めるべき情報はそれぞれ {@link #EXTRA_EAST}、
 *   {@link #EXTRA_NORTH}、{@link #EXTRA_WEST}、{@link #EXTRA_SOUTH}、
 *   {@link #EXTRA_CLUSTER_ID_ARRAY}、{@link #EXTRA_SEX}、
 *   {@link #EXTRA_DATA_TYPE} です）
 */
public class FindFriendsActivity
extends SherlockFragmentActivity
implements
        RequestCallback,
        AdapterView.OnItemClickListener 
{
    
    /**
     * 絞込み条件で指定されたエリアの東端を表す Intent 情報のキーです。
     * この値は、東端の経度を度表記で表した浮動小数点値です。
     */
    public static final String EXTRA_EAST = "east";
    
    
    /**
     * 絞込み条件で指定されたエリアの北端を表す Intent 情報のキーです。
     * この値は、北端の緯度を度表記で表した浮動小数点値です。
     */
    public static final String EXTRA_NORTH = "north";
    
    
    /**
     * 絞込み条件で指定されたエリアの西端を表す Intent 情報のキーです。
     * この値は、西端の経度を度表記で表した浮動小数点値です。
     */
    public static final String EXTRA_WEST = "west";
    
    
    /**
     * 絞込み条件で指定されたエリアの南端を表す Intent 情報のキーです。
     * この値は、南端の緯度を度表記で表した浮動小数点値です。
     */
    public static final String EXTRA_SOUTH = "south";
    
    
    /**
     * 絞込み条件で指定されたクラスタ情報を表す Intent 情報のキーです。
     * この値は、通常検索時に指定したクラスタの ID を表す文字列の
     * 一覧です。
     */
    public static final String EXTRA_CLUSTER_ID_ARRAY = "clusters";
    
    
    /**
     * 絞込み条件で指定された性別を表す Intent 情報のキーです。
     */
    public static final String EXTRA_SEX = "sex";
    
    
    /**
     * 絞込み条件で指定されたデータの種類を表す Intent 情報のキーです。
     */
    public static final String EXTRA_DATA_TYPE = "data_type";
    

    /**
     * Screen states given to switchLayout; each one shows exactly one of the list, the empty text
     * and the progress bar, and any other value falls through to the empty state.
     */
    private static final int LAYOUT_NORMAL = 1;
    private static final int LAYOUT_EMPTY = 2;
    private static final int LAYOUT_REQUESTING = 3;
    
    
    /**
     * Request code for the single API call this activity makes; onCallFinished does not branch on
     * it.
     */
    private static final int REQUEST_GEO_HEX = 1;
    /**
     * LIMITED_PAGE_SIZE caps the rows read from the database while mLimited is set; FULL_PAGE_SIZE
     * is both the API page size and the database cap otherwise.
     */
    private static final int LIMITED_PAGE_SIZE = 10;
    private static final int FULL_PAGE_SIZE = 100;
    
    
    /**
     * Area edges in millionths of a degree, set in onCreate and passed unchanged to the database
     * query in readFromLocalStorage.
     */
    private int mWestE6;
    private int mNorthE6;
    private int mEastE6;
    private int mSouthE6;
    /**
     * Starts true, so a missing or unknown privacy setting keeps the ten-row cap and the footer;
     * only the "all" setting clears it in onCreate.
     */
    private boolean mLimited = true;
    private List<String> mClusterIdList;
    /**
     * Contacts currently shown; it is replaced on every readFromLocalStorage call, and its size is
     * what onItemClick compares tap positions against.
     */
    private List<Contact> mContactList;
    private String mSex;
    private String mDataType;
    
    /**
     * Footer row added only in limited mode; the null check keeps createAdapter from adding a
     * second footer if it runs again.
     */
    private TextView mFooter;
    /**
     * Stays null until a non-empty list has been shown, which is why onResume and onPause check it
     * first.
     */
    private ContactAdapter mAdapter = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list);
        
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.around_users);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        
        // 地図のプライバシー設定を取得
        String privacy = Fc2Talk.account.getMapPrivacyPolicy();
        // 設定が "all" の場合は表示件数の制限なし
        if (privacy != null && privacy.equals("all")) {
            mLimited = false;
        }
        
        Intent intent = getIntent();
        // Each edge is scaled to micro-degrees and truncated by the int cast, e.g. 35.5 becomes
        // 35500000 and -33.25 becomes -33250000.
        mWestE6 = (int)(intent.getDoubleExtra(EXTRA_WEST, 0) * 1E6);
        mNorthE6 = (int)(intent.getDoubleExtra(EXTRA_NORTH, 0) * 1E6);
        mEastE6 = (int)(intent.getDoubleExtra(EXTRA_EAST, 0) * 1E6);
        mSouthE6 = (int)(intent.getDoubleExtra(EXTRA_SOUTH, 0) * 1E6);
        mClusterIdList = intent.getStringArrayListExtra(EXTRA_CLUSTER_ID_ARRAY);
        
        mSex = intent.getStringExtra(EXTRA_SEX);
        mDataType = intent.getStringExtra(EXTRA_DATA_TYPE);
        
        
        // A missing extra reads as 0, so any edge that is exactly 0 after conversion counts as no
        // area: nothing is queried and createAdapter shows the empty text.
        if ( (mWestE6  == 0) || (mNorthE6 == 0) ||
             (mEastE6  == 0) || (mSouthE6 == 0)    ) {
            createAdapter();
        } else {
            // With clusters to ask about, the progress bar is shown and the list is built later by
            // GeoPointParseTask; the reply arrives in onCallFinished or onException, with this
            // activity as the callback.
            if ( (mClusterIdList != null) && (! mClusterIdList.isEmpty()) &&
                 (mContactList == null)     ) {
                switchLayout(LAYOUT_REQUESTING);
                ApiCaller caller = new ApiCaller(Fc2Talk.account);
                caller.getGeoHexUsers(
                        REQUEST_GEO_HEX, this,
                        mClusterIdList, mDataType, mSex,
                        0, FULL_PAGE_SIZE);
    
            } else {
                // No clusters: the contacts already stored for the area are read directly from
                // offset 0, ten rows in limited mode and a hundred otherwise.
                if (mLimited) {
                    readFromLocalStorage(LIMITED_PAGE_SIZE, 0);
                } else {
                    readFromLocalStorage(FULL_PAGE_SIZE, 0);
                }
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
    protected void onResume() {
        super.onResume();
        // Loading in the adapter follows the activity's foreground time; the adapter exists only
        // after createAdapter has found contacts.
        if (mAdapter != null) mAdapter.resumeLoading();
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) mAdapter.pauseLoading();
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
     * Shows one of the list, the empty text and the progress bar and hides the other two with
     * INVISIBLE; the EMPTY case casts R.id.empty to TextView, so the layout must declare it as
     * one.
     */
    private void switchLayout(int layout) {
        final View info = findViewById(android.R.id.list);
        final View empty = findViewById(R.id.empty);
        final View progress = findViewById(R.id.progress_bar);
        switch (layout) {
        case LAYOUT_NORMAL:
            info.setVisibility(View.VISIBLE);
            empty.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
            break;
        
        case LAYOUT_REQUESTING:
            info.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            break;
        
        case LAYOUT_EMPTY:
        default:
            info.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.VISIBLE);
            ((TextView)empty).setText(R.string.user_not_found);
            progress.setVisibility(View.INVISIBLE);
            break;
        }
    }
    
    
    private void readFromLocalStorage(int size, int start) {
        Logger.d("- readFromLocalStorage(int, int)");
        Logger.d("  size : " + size);
        
        // The previous list object is emptied in place before the field points at the new query
        // result for the stored edges, page size and start offset.
        if (mContactList != null) mContactList.clear();
        mContactList =
            Fc2Talk.talk.getArroundContacts(
                    mWestE6, mNorthE6,
                    mEastE6, mSouthE6,
                    size, start, -1);
    }
    
    
    private void createAdapter() {
        Logger.i("createAdapter()");
        final ContactAdapter adapter;
        
        // Null and empty both end in the empty state and leave mAdapter as it was.
        if ( (mContactList == null) || mContactList.isEmpty() ) {
            switchLayout(LAYOUT_EMPTY);
            
        } else {
            adapter = new ContactAdapter(this, mContactList);
            mAdapter = adapter;
            adapter.setViewMode(1);
            
            ListView listView = (ListView)findViewById(android.R.id.list);
            // In limited mode a selectable footer is appended after the contacts; tapping it gives
            // a position equal to mContactList.size(), e.g. 10 under a ten-row cap, which
            // onItemClick turns into the unlock dialog.
            if (mLimited && mFooter == null) {
                LayoutInflater inflater =
                        (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                mFooter = (TextView)inflater.inflate(
                        R.layout.simple_list_item_1, null);
                mFooter.setText(R.string.info_limited_message_title);
                listView.addFooterView(mFooter, null, true);
            }
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            

            switchLayout(LAYOUT_NORMAL);
        }
    }
    
    
    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {

        Logger.d("+ onItemClick(AdapterView<?>, View, int, long)");
        Logger.d("  position : " + position + ", id : " + id);
        
        // Taps that arrive while the activity is finishing are dropped, so no dialog is opened on
        // a closing screen.
        if (isFinishing()) return;
        
        final Contact c;
        
        // A position at or past the end of the list, such as the footer, opens the unlock dialog;
        // a valid position shows that contact's user dialog under the tag "user".
        if (mContactList == null) {
            Logger.e("  illegal request");
            
        } else if (mContactList.size() <= position) {
            // リミテッド違反時の処理
            showUnlockDialog();
            
        } else {
            c = mContactList.get(position);
            UserDataDialogFragment uddf =
                UserDataDialogFragment.newInstance(c.getUserId());

            if (uddf != null) {
                uddf.show(getSupportFragmentManager(), "user");
            }
            
        }
    }

    
    @Override
    public void onCallFinished(int requestCode, Response response) {
        Logger.d("+ onCallFinished(int, Response)");
        
        final Fc2TalkException exception;
        
        // Any status other than "OK" is wrapped in an Fc2TalkException, attached to the response
        // and sent through onException, so the user gets the same error handling as for a failed
        // request.
        String status = response.getStatus();
        if (!status.equals("OK")) {
            exception =
                new Fc2TalkException(requestCode,
                        "  respons is not 'OK'",
                        1101);
            response.setException(exception);
            onException(requestCode, response);
            return;
            
        } else {
            Logger.v("  geohex : " + response.toString());
            // Parsing and the database write run on an AsyncTask so the main thread is not held
            // up; the list is built in its onPostExecute.
            GeoPointParseTask task = new GeoPointParseTask();
            task.execute(response);
        }
        
    }
    
    @Override
    public void onException(int requestCode, Response response) {
        Logger.e("onException(Exception)");
        // リクエスト失敗時の処理
        if ( (mContactList != null) && (mContactList.size() > 0) ) {
            switchLayout(LAYOUT_NORMAL);
        } else {
            switchLayout(LAYOUT_EMPTY);
        }
        ErrorHandler.getInstance().showErrorDialog(this, response.getException());
    }
    
    
    /**
     * リミテッドユーザーが項目をクリックした際に、制限解除を誘う
     * ダイアログを表示するメソッドです。
     */
    private void showUnlockDialog() {
        // Returns early while finishing, so the fragment is not shown into a closing activity.
        if (isFinishing()) return;
        
        String title = getString(R.string.info_limited_message_title);
        String message = getString(R.string.info_limited_message_body);
        
        AlertDialogFragment adf =
            AlertDialogFragment.newInstance(title, message, 0);
        
        // Yes opens LocationSettingsActivity; no has no listener and only closes the dialog, which
        // is shown under the tag "limited".
        adf.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(FindFriendsActivity.this,
                        LocationSettingsActivity.class);
                startActivity(intent);
            }
        });
        
        adf.setNegativeButton(R.string.no, null);
        
        adf.setOnPauseDismiss(true);
        
        adf.show(getSupportFragmentManager(), "limited");
    }
    
    
    /**
     * Turns each entry of the reply's "data" array into a Contact and stores the batch with one
     * insertOrUpdateContacts call. Its Boolean result tells onPostExecute, back on the main
     * thread, whether to reload the list or show the empty state.
     */
    class GeoPointParseTask extends AsyncTask<Response, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Response... params) {
            if ( (params == null) || (params.length == 0)) {
                return false;
            }
            
            final TalkDatabase db = Fc2Talk.talk;
            final List<Contact> cuList = new ArrayList<Contact>();
            final String myId = Fc2Talk.account.getUserId();
            Contact c;
            try {
                final JSONArray jarray = params[0].getJsonArray("data");
                final int length = jarray.length();

                JSONObject json;
                String id;
                for (int i = 0;i < length; i++) {
                    json = jarray.getJSONObject(i);
                    id = json.getString("id");
                    // The signed-in user's own entry is left out of both the database write and
                    // the list.
                    if (myId.equals(id)) continue;
                    // A stored contact for the id is reused and filled from the JSON; a new
                    // Contact is made only when none is found.
                    c = db.getContactByUserId(id);
                    if (c == null) c = new Contact();
                    c.attachParams(json, 1);
                    cuList.add(c);
                }
                
                db.insertOrUpdateContacts(cuList);
                
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A failed parse shows the empty text even if the database already holds contacts for
            // the area.
            if (!result) {
                Logger.e("  parse error");
                switchLayout(LAYOUT_EMPTY);
                return;
            }
            
            
            // 表示件数の制限の有無に応じて一覧を読み込む
            if (mLimited) {
                FindFriendsActivity.this.readFromLocalStorage(LIMITED_PAGE_SIZE, 0);
            } else {
                FindFriendsActivity.this.readFromLocalStorage(FULL_PAGE_SIZE, 0);
            }
            // createAdapter runs only after the reload, so the adapter is built on the list just
            // read back from the database.
            createAdapter();  
        }
        
    }
}
