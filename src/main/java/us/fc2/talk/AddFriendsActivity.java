/*
 * Shows the add-friends screen, with three action buttons (create a group, invite through a share
 * chooser, search by Talk ID) and a pull-to-refresh list of random users fetched from the server.
 * onCreate and each swipe send getRandomUserList for RANDOM_USER_NUM users, with this activity as
 * the callback. onCallFinished restarts loader 0 with a UserArrayResponseParser over the response,
 * and when the parser yields contacts it replaces the ContactAdapter and shows the list.
 * setViewMode disables the list and buttons while the first request is pending, and both callbacks
 * re-enable them. mClickable allows one button action per resume, and tapping a row opens a
 * UserDataDialogFragment for that user.
 */
package us.fc2.talk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.talk.view.ContactAdapter;
import us.fc2.util.Logger;
import us.fc2.util.UserArrayResponseParser;

/**
 * 友達追加メニュー
 */
public class AddFriendsActivity 
                                extends SherlockFragmentActivity 
                                implements View.OnClickListener, RequestCallback, AdapterView.OnItemClickListener {
    /**
     * ViewModes
     */
    private enum ViewMode { NORMAL, REQUESTING }
    
    /**
     * リクエスト<br>
     * Random userリストの取得
     */
    private static final int REQUEST_RANDOM_USER = 0;
    
    /**
     * These buttons all get this activity as their click listener, and setViewMode enables or
     * disables them together.
     */
    private static final int[] sActionIds = new int[] {
        R.id.btn_create_group, R.id.btn_invite_friends, R.id.btn_search_talkid };
    /**
     * Sent as the requested count both on the initial load and on every pull-to-refresh.
     */
    private static final int RANDOM_USER_NUM = 20;
    
    /**
     * Stays false until the first onResume, so earlier clicks are ignored. onClick clears it on
     * each accepted click.
     */
    private boolean mClickable = false;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Stays null until the first non-empty result, and each later non-empty result replaces it.
     * The other methods check it for null before use.
     */
    private ContactAdapter mContactAdapter = null;
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_friends);
        
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.title_add_friend);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        for ( int id : sActionIds ) {
            findViewById(id).setOnClickListener(this);
        }
        
        // Initialize random user list
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_progress_bar_1, 
                                                    R.color.swipe_progress_bar_2, 
                                                    R.color.swipe_progress_bar_3, 
                                                    R.color.swipe_progress_bar_4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh sends a new request without calling setViewMode(REQUESTING), so the
                // buttons stay enabled. The swipe spinner stops when either callback calls
                // setViewMode(NORMAL).
                ApiCaller caller = new ApiCaller(Fc2Talk.account);
                caller.getRandomUserList(REQUEST_RANDOM_USER, AddFriendsActivity.this, RANDOM_USER_NUM);
            }
        });
        
        // mSwipeRefreshLayout is already assigned at this point, which matters because the NORMAL
        // branch of setViewMode, reached from the callbacks, uses it.
        new ApiCaller(Fc2Talk.account).getRandomUserList(REQUEST_RANDOM_USER, 
                                                         AddFriendsActivity.this, RANDOM_USER_NUM);
        setViewMode(ViewMode.REQUESTING);
    }
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Add StartSession for Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Add StopSession for Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Reopens button clicks after returning from any activity a button started.
        mClickable = true;
        
        if (mContactAdapter != null) {
            // Resumes the thumbnail loading that onPause stopped, when a list has been built.
            mContactAdapter.resumeLoading();
        }
    }
    
    /* (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
      
        if (mContactAdapter != null) {
            mContactAdapter.pauseLoading();
        }
    }
    
    /* (非 Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ) {
        case android.R.id.home :
            // Returning through Up reports RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            finish();
            handled = true;
            break;
            
        default :
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Viewの表示切り替え
     * @param mode {@link ViewMode#NORMAL} | {@link ViewMode#REQUESTING}
     */
    public void setViewMode(ViewMode mode) {
        View list = findViewById(android.R.id.list);
        View progress = findViewById(R.id.progress_bar);
        switch ( mode ) {
        case NORMAL :
            list.setEnabled(true);
            progress.setVisibility(View.INVISIBLE);
            
            for (int id : sActionIds) {
                findViewById(id).setEnabled(true);
            }
            // Stops the swipe spinner after either a pull-to-refresh or the initial load. The
            // REQUESTING branch never starts it.
            mSwipeRefreshLayout.setRefreshing(false);
            break;

        case REQUESTING :
            list.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            
            for (int id : sActionIds) {
                findViewById(id).setEnabled(false);
            }
            break;
            
        default :
            break;
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        
        // Prevents a double tap from starting two activities, because the flag is reset only in
        // onResume or on a failed share.
        if ( !mClickable ) {
            return;
        }
        mClickable = false;
        
        int id = v.getId();
        if ( id == R.id.btn_create_group ) {
            // グループ作成アクティビティを呼び出し
            Intent intent = new Intent(this, CreateGroupActivity.class);
            startActivity(intent);
        } else if ( id == R.id.btn_invite_friends ) {
            // アプリ紹介文を送信
            String text = String.format(getString(R.string.mail_recommended_body), Fc2Talk.account.getName());
            
            // 件名文字列
            String title = getString(R.string.mail_recommended_title);
            
            // インテント（目的）インスタンスの生成
            Intent intent = new Intent(Intent.ACTION_SEND);

            // MIMEタイプの設定
            intent.setType("text/plain");

            // 添付データ
            intent.putExtra(Intent.EXTRA_TEXT, text);

            // 件名の設定
            intent.putExtra(Intent.EXTRA_SUBJECT, title);

            // インテント起動
            try {
                // An empty chooser title is passed. The analytics event is sent only after the
                // chooser has started.
                startActivity(Intent.createChooser(intent, ""));
                
                // Track
                Tracker tracker = Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER);
                // Event category "App Settings", action "Clicked", label "Recommended Apps", value
                // 0.
                tracker.send(new HitBuilders.EventBuilder("App Settings", "Clicked")
                                                           .setLabel("Recommended Apps")
                                                           .setValue(0l)
                                                           .build());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // No activity was started, so no pause and resume will reset the flag. It is
                // restored here so the buttons work again.
                mClickable = true;
            }
        } else if ( id == R.id.btn_search_talkid ) {
            // TalkID検索アクティビティを呼び出し
            Intent intent = new Intent(this, SearchTalkIdActivity.class);
            startActivity(intent);
        }
    }
    
    /* (非 Javadoc)
     * @see us.fc2.talk.api.v1.RequestCallback#onCallFinished(int, us.fc2.talk.api.v1.Response)
     */
    @Override
    public void onCallFinished(final int requestCode, final Response response) {
        // The normal view is restored before dispatching on the request code, so even an unhandled
        // code re-enables the screen.
        setViewMode(ViewMode.NORMAL);
        switch (requestCode) {
        case REQUEST_RANDOM_USER:
            LoaderManager lm = getSupportLoaderManager();
            // restartLoader with id 0 replaces any earlier loader, so each response gets a fresh
            // parser over the final response captured here. forceLoad on the returned loader
            // starts parsing immediately.
            lm.restartLoader(0, null, new LoaderManager.LoaderCallbacks<List<Contact>>() {
                @Override
                public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
                    return new UserArrayResponseParser(getApplicationContext(), response);
                }
    
                @Override
                public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
                    // A null or empty result keeps whatever list is already shown.
                    if ((data == null) || (data.size() == 0)) {
                        // No data
                        return;
                    }
                    if (mContactAdapter != null) {
                        // Stops the old adapter's thumbnail loading before it is replaced, so it
                        // no longer loads after being discarded.
                        mContactAdapter.pauseLoading(); // 前回のサムネイル読み込みを停止
                    }
                    mContactAdapter = new ContactAdapter(getApplicationContext(), data);
                    mContactAdapter.setViewSex(false);              // 性別アイコンを非表示
                    ListView listView = (ListView)findViewById(android.R.id.list);
                    listView.setAdapter(mContactAdapter);
                    // The list header appears only once at least one random user has been loaded.
                    findViewById(R.id.text_list_header).setVisibility(View.VISIBLE);
                    
                    // Prepare click event
                    listView.setOnItemClickListener(AddFriendsActivity.this);
                    
                    // レイアウトを表示
                    listView.setVisibility(View.VISIBLE);
                }
    
                @Override
                public void onLoaderReset(Loader<List<Contact>> loader) {
                    // Do nothing
                }
            }).forceLoad();
            break;
            
        default:
            break;
        }
    }

    /* (非 Javadoc)
     * @see us.fc2.talk.api.v1.RequestCallback#onException(int, us.fc2.talk.api.v1.Response)
     */
    @Override
    public void onException(int requestCode, Response response) {
        // A failure only restores the view. No message is shown, and any previous list stays.
        setViewMode(ViewMode.NORMAL);
    }

    /* (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.d("+ onItemClick(AdapterView<?>, View, int, long)");
        Logger.d("  position : " + position + ", id : " + id);
        if ( isFinishing() ) {
            // Activityが終了処理に入っている場合は停止
            return;
        }
        
        // Ignores clicks from any list whose adapter is not a ContactAdapter.
        if ( !(parent.getAdapter() instanceof ContactAdapter) ) {
            return;
        }

        // The position is checked against mContactAdapter, which is the adapter onLoadFinished set
        // on this list.
        int num = mContactAdapter.getCount();
        if ((num > 0) && (position < num)) {
            Contact c = mContactAdapter.getContact(position);
            
            // The base flags are 2|8 = 10. For a contact that is not a friend, bit 1 is added,
            // giving 11.
            int visibilityFlags = 2 | 8;
            
            // Add friend menu visibility
            if ( c != null ) {
                boolean isFriend = c.isFriend();
                if (!isFriend) {
                    visibilityFlags |= 1;
                }
            }
            
            UserDataDialogFragment uddf = UserDataDialogFragment
                .newInstance(c.getUserId(), visibilityFlags);
            // The dialog is shown only when newInstance returned a fragment.
            if (uddf != null) {
                uddf.show(getSupportFragmentManager(), "user");
            }
        } else {
            // List選択イベントが発生しているが、対応するContactが存在しない
            Logger.e("  illegal request");
        }
    }
}
