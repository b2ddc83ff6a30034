/*
 * Lets the user edit which contacts may see their map position. onCreate fetches the current list
 * through ApiCaller. FriendsParseTask parses the OK reply off the main thread and keeps it twice:
 * as the editable mContactList and as the mAuthContactList snapshot. The user removes entries with
 * the list's context menu and adds entries through UserPickerActivity; nothing is sent until the
 * user leaves. On leaving, createSendData diffs the edited list against the snapshot, the add
 * request is sent first, and its callback chains into the delete request before finishing.
 * mIsRequesting lets only one API call run at a time.
 */
package us.fc2.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.fragments.UserDataDialogFragment;
import us.fc2.talk.view.ContactAdapter;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

/**
 * 地図公開相手を指定する
 */
public class MapPrivacyCustomizerActivity extends SherlockFragmentActivity implements View.OnClickListener, RequestCallback {

    /** ユーザピッカーのリクエストコード. */
    private static final int REQUEST_PICK_USERS = 1;

    /** 取得API呼び出しリクエストコード. */
    private static final int REQUEST_GET_GEO_USER = 10;

    /** 追加API呼び出しリクエストコード. */
    private static final int REQUEST_ADD_GEO_USER = 11;

    /** 削除API呼び出しリクエストコード. */
    private static final int REQUEST_DEL_GEO_USER = 12;

    /** クリックを受けるボタンのリソースID. */
    private static int[] sActionIds = {
            R.id.btn_edit_members,
    };

    /** 取得したユーザ. */
    private List<Contact> mContactList = new ArrayList<Contact>();
    
    /** API取得オリジナルの友達. */
    private List<Contact> mAuthContactList = new ArrayList<Contact>();
    
    /** 編集結果追加ユーザー */
    private List<String> mAddMembers = new ArrayList<String>();
    
    /** 編集結果削除ユーザー */
    private List<String> mDelMembers = new ArrayList<String>();

    /** ContactAdapter. */
    private ContactAdapter mAdapter = null;

    /** API発行クライアント. */
    private ApiCaller mApiCaller;

    /** コンテキストメニューをポップアップさせたときの選択アイテムのポジション. */
    private int mSelectedPosition;

    /** 操作中フラグ. */
    private boolean mIsRequesting = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("+ onCreate(Bundle)");

        /* 画面初期化. */
        setContentView(R.layout.select_friend_map_privacy);

        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.page_title_map_privacy_friends_manage);
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        // Each button id in sActionIds routes its clicks to onClick below.
        for (int id : sActionIds) {
            findViewById(id).setOnClickListener(this);
        }
        // Registering the list makes a long press call onCreateContextMenu, which is how entries
        // get removed.
        registerForContextMenu(findViewById(R.id.list));

        // The caller must exist before getGeoUser runs, because that method uses it immediately.
        mApiCaller = new ApiCaller(Fc2Talk.account);

        /* 公開ユーザを取得する. */
        getGeoUser();
        
        ListView listView = (ListView)findViewById(R.id.list);

        /* 押下時処理. */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mContactList directly, which matches the rows because
                // createAdapter builds the adapter over this same list object.
                Contact c = mContactList.get(position);

                    final UserDataDialogFragment uddf = UserDataDialogFragment.newInstance(c.getUserId());
                    // Guarded because newInstance may return null, in which case the tap does
                    // nothing.
                    if (uddf != null) {
                        uddf.show(getSupportFragmentManager(), "user");
                    }
                }
            
        });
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
        // mAdapter stays null until createAdapter has run with a non-empty list, so loading is
        // only resumed or paused once rows exist.
        if (mAdapter != null) {
            mAdapter.resumeLoading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.pauseLoading();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // With unsent edits the user is asked whether to save; with none, the normal back
        // behaviour runs.
        if (createSendData()) {
            showDialogConfirmSend();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds mAddMembers and mDelMembers by comparing the snapshot ids with the edited ids, and
     * returns true when either list is non-empty. Both are cleared first so repeated calls do not
     * accumulate. An id that is only in the new list is an add; an id missing from the new list is
     * a delete; ids in both are ignored. For example, old {a,b} and new {b,c} give add [c] and del
     * [a].
     */
    private boolean createSendData() {
        mAddMembers.clear();
        mDelMembers.clear();
        
        // The set merges both id lists, so an id appearing twice is checked only once. The order
        // of the add and delete lists follows the set's iteration order, not the list order.
        Set<String> sets = new HashSet<String>();

        List<String> oldMembers = new ArrayList<String>();
        int oldSize = mAuthContactList.size();
        for (int i = 0; i < oldSize; i++) {
            Contact c = mAuthContactList.get(i);
            String id = c.getUserId();
            sets.add(id);
            oldMembers.add(id);
        }

        List<String> newMembers = new ArrayList<String>();
        int newSize = mContactList.size();
        for (int i = 0; i < newSize; i++) {
            Contact c = mContactList.get(i);
            String id = c.getUserId();
            sets.add(id);
            newMembers.add(id);
        }
        
        Logger.i("old/new = " + oldSize + "/" + newSize);
        Logger.i("sets = " + sets.toString());
        
        for (String check : sets) {
            if (newMembers.contains(check)) {
                if (!oldMembers.contains(check)) {
                    mAddMembers.add(check); 
                }
            } else {
                mDelMembers.add(check);
            }
        }
        
        Logger.i("add data[" + mAddMembers.size() + "] = " + mAddMembers.toString());
        Logger.i("del data[" + mDelMembers.size() + "] = " + mDelMembers.toString());

        return (mAddMembers.size() > 0 || mDelMembers.size() > 0);
    }
    
    /**
     * 保存確認ダイアログを表示する.
     */
    private void showDialogConfirmSend() {
        // Yes sends the pending changes, No leaves without sending, and Cancel (null listener)
        // just closes the dialog and keeps the screen open.
        final AlertDialogFragment adf = AlertDialogFragment.newInstance(
                getString(R.string.dlg_title_save_confirm),
                getString(R.string.warn_do_not_save),
                android.R.drawable.ic_dialog_info);
        adf.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Adds go first. onCallFinished sends the deletes after the add succeeds, because
                // mIsRequesting would reject a second call made now.
                if (mAddMembers.size() > 0) {
                    addGeoUser(mAddMembers);
                } else {
                    if (mDelMembers.size() > 0) {
                        delGeoUser(mDelMembers);
                    } else {
                        finish();
                    }
                }
            }
        });
        adf.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        adf.setNeutralButton(R.string.cancel, null);
        adf.setOnPauseDismiss(true);
        adf.show(getSupportFragmentManager(), "exit");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        new MenuInflater(getApplicationContext()).inflate(R.menu.create_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.d("onOptionsItemSelected() called");
        // Home behaves like back, except it finishes directly instead of calling the superclass
        // when nothing changed.
        if (item.getItemId() == android.R.id.home) {
            // 遷移
            if (createSendData()) {
                showDialogConfirmSend();
            } else {
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_done) {
            // Done sends the changes without a confirmation dialog, using the same add-then-delete
            // order as the dialog's Yes button.
            if (createSendData()) {
                if (mAddMembers.size() > 0) {
                    addGeoUser(mAddMembers);
                } else {
                    if (mDelMembers.size() > 0) {
                        delGeoUser(mDelMembers);
                    } else {
                        finish();
                    }
                }
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        Logger.d("onCreateContextMenu() called");
        AdapterView.AdapterContextMenuInfo adapterinfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The long-pressed row is remembered here because onContextItemSelected receives only the
        // menu item.
        mSelectedPosition = adapterinfo.position;

        getMenuInflater().inflate(R.menu.create_group_context, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        Logger.d("onContextItemSelected() called");

        if (item.getItemId() == R.id.menu_delete) {
            if (mSelectedPosition != -1) {
                // Removal is local only. The server learns of it when createSendData reports the
                // id as a delete on leaving.
                mContactList.remove(mSelectedPosition);
                // The adapter is rebuilt so the row disappears; if the list is now empty, the
                // empty view is shown instead.
                createAdapter();  /* 最新状態に変更. */
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * 公開ユーザ一覧を取得する.
     */
    private void getGeoUser() {
        Logger.d("getGeoUser()");

        // A second request while one is pending is dropped, not queued, so a lost call produces
        // only a log line.
        if (mIsRequesting) {
            Logger.e("mIsRequesting!");
            return;
        }
        mIsRequesting = true;
        mApiCaller.getGeoDisplayUser(REQUEST_GET_GEO_USER, this);
        showRequestingView(true);
    }

    /**
     * 公開ユーザーを追加する.
     * @param addList 追加するユーザIDリスト.
     */
    private void addGeoUser(List<String> addList) {
        Logger.d("addGeoUser()");

        if (mIsRequesting) {
            Logger.e("mIsRequesting!");
            return;
        }
        mIsRequesting = true;
        // The boolean selects the operation: true adds the given ids to the map audience and false
        // removes them.
        mApiCaller.setGeoDisplayUser(REQUEST_ADD_GEO_USER, this, addList.toArray(new String[0]), true);  /* 追加. */
        showRequestingView(true);
    }

    /**
     * 公開ユーザーを削除する.
     * @param delList 削除するユーザIDリスト.
     */
    private void delGeoUser(List<String> delList) {
        Logger.d("delGeoUser()");

        if (mIsRequesting) {
            Logger.e("mIsRequesting!");
            return;
        }
        mIsRequesting = true;
        // Reached either directly when there are no adds, or from onCallFinished after a
        // successful add.
        mApiCaller.setGeoDisplayUser(REQUEST_DEL_GEO_USER, this, delList.toArray(new String[0]), false);  /* 削除. */
        showRequestingView(true);
    }

    /**
     * 解析スレッド.
     */
    class FriendsParseTask extends AsyncTask<Response, Integer, Boolean> {

        /** 解析結果. */
        private final List<Contact> mParsedList = new ArrayList<Contact>();

        /**
         * Reads the "data" array and keeps an entry only if its id is found in the local
         * TalkDatabase and its is_auth_map equals "1". Users unknown locally are skipped, so the
         * snapshot can hold fewer entries than the server returned. Any JSONException aborts the
         * whole parse and returns false.
         */
        @Override
        protected Boolean doInBackground(Response... params) {
            Logger.d("doInBackground() called");
            if ((params == null) || (params.length == 0)) {
                return false;
            }

            final TalkDatabase db = Fc2Talk.talk;
            try {
                // Cleared so that re-running the task does not append duplicate contacts.
                mParsedList.clear();

                JSONArray friendArray = params[0].getJsonArray("data");
                int length = friendArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject user = friendArray.getJSONObject(i);
                    String userId = user.getString("id");
                    String isAuth = user.getString("is_auth_map");

                    Logger.i("name = " + user.getString("name"));

                    Contact contact = db.getContactByUserId(userId);
                    if (contact == null) {
                        Logger.e("contact none");
                    } else if (!"1".equals(isAuth)) {
                        Logger.w("not pubic");
                    } else {
                        mParsedList.add(contact);
                    }
                }
                Logger.i("disp size / ALL : " + mParsedList.size() + "/" + length);

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // mContactList takes the parsed list, while mAuthContactList gets a separate copy.
                // Later edits to mContactList therefore leave the snapshot that createSendData
                // compares against unchanged.
                mContactList = mParsedList;
                mAuthContactList = new ArrayList<Contact>(mParsedList);
            }
            // Runs on failure as well, so the spinner is hidden and the empty view appears when no
            // list was loaded.
            createAdapter();
            super.onPostExecute(result);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCallFinished(final int requestCode, final Response response) {
        Logger.d("onCallFinished(" + requestCode + ", " + response + ") called");

        // Busy state is cleared before the reply is checked, so a null reply or a non-OK status
        // still restores the list and allows new requests. Neither case shows an error; the screen
        // simply stays.
        showRequestingView(false);
        mIsRequesting = false;
        if (response == null) {
            Logger.e("  response error");
            return;
        }

        String status = response.getStatus();
        if (!status.equals("OK")) {
            Logger.e("  illegal status.");
            return;
        }

        switch (requestCode) {
            case REQUEST_GET_GEO_USER:
                // The fetch reply is parsed on a background thread, and its onPostExecute fills
                // the lists back on the main thread.
                FriendsParseTask fpt = new FriendsParseTask();
                fpt.execute(response);
                break;
                
            case REQUEST_ADD_GEO_USER:
                // A successful add continues with any pending deletes; with none, the screen
                // closes.
                if (mDelMembers.size() > 0) {
                    delGeoUser(mDelMembers);
                } else {
                    finish();
                }
                break;
                
            case REQUEST_DEL_GEO_USER:
                // Deletes are always the last step of a save, so their success ends the screen.
                finish();
                break;

            default:
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onException(int responseCode, Response response) {
        // Unwraps the exception carried by the reply and handles it in the one-argument overload.
        onException(response.getException());
    }

    /**
     * 例外応答.
     * @param e 例外オブジェクト.
     */
    public void onException(final Exception e) {
        // The busy flag is reset so the user can retry saving after the error dialog.
        mIsRequesting = false;
        showRequestingView(false);
        // finish中の例外は何もしない.
        if (!isFinishing()) {
            ErrorHandler.getInstance().showErrorDialog(this, e);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_edit_members) {
            /* 選択ユーザーの編集. */
            startUserPicker();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.d("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ") called");
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the list untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data != null) {
            switch (requestCode) {
                case REQUEST_PICK_USERS:
                    final TalkDatabase db = Fc2Talk.talk;

                    /* 選択ユーザを取得する. */
                    String[] ids = data.getStringArrayExtra("picked_users");
                    if (ids != null) {
                        // Picked ids are appended to the edited list; ids with no local contact
                        // are silently dropped.
                        for (String id : ids) {
                            Contact c = db.getContactByUserId(id);
                            if (c != null) {
                                mContactList.add(c);
                            }
                        }
                        // The adapter is rebuilt once, after all picked contacts are added,
                        // instead of once per contact.
                        createAdapter();

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ユーザ選択画面を起動する.
     */
    private void startUserPicker() {
        // The current members are passed as except_users and a screen title is supplied; the
        // result returns to onActivityResult under REQUEST_PICK_USERS.
        Intent intent = new Intent(getApplicationContext(), UserPickerActivity.class);
        // 除外ユーザを設定する
        if (mContactList != null && !mContactList.isEmpty()) {
            int size = mContactList.size();
            String[] ids = new String[size];
            for (int i = 0; i < size; i++) {
                Logger.i("set id = "+mContactList.get(i).getUserId());
                ids[i] = mContactList.get(i).getUserId();
            }
            intent.putExtra("except_users", ids);
        }
        intent.putExtra("title", getString(R.string.edit_map_privacy_members));
        startActivityForResult(intent, REQUEST_PICK_USERS);
    }

    /**
     * 処理中状態を設定する.
     * @param isRequesting 処理中ならtrue.
     */
    private void showRequestingView(final boolean isRequesting) {
        // Skipped while finishing, so calls from onCallFinished after finish() do not touch the
        // views.
        if (isFinishing()) {
            Logger.e("  parent is null");
            return;
        }

        final ListView listView = (ListView)findViewById(R.id.list);
        final View progress = findViewById(R.id.progress_bar);

        // The list and the spinner swap visibility, so only one of them is visible at a time.
        if (isRequesting) {
            listView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * リスト表示用のアダプタを作成する.
     */
    private void createAdapter() {
        // A new ContactAdapter is built over mContactList on every change instead of updating the
        // old one. Because it wraps the same list object, list positions match adapter rows.
        final ListView listView = (ListView) findViewById(R.id.list);
        final View emptyView = findViewById(R.id.empty);
        
            // Zero contacts shows the empty view and leaves mAdapter as it was.
            if (mContactList != null && mContactList.size() >= 1) {
                /* Listの作成. */
                mAdapter = new ContactAdapter(getApplicationContext(), mContactList);
                listView.setAdapter(mAdapter);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
            // The spinner is hidden in both branches, because this method also ends the initial
            // load.
            final View progress = findViewById(R.id.progress_bar);
            progress.setVisibility(View.INVISIBLE);
    }

}
