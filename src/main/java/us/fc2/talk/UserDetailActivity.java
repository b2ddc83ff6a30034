/*
 * Shows one user's profile, chosen by the user id in the starting Intent, and offers actions on
 * that user: friend request, starting a talk, opening the user's location, viewing the icon, and
 * hiding, reporting or blocking. onCreate requests the profile through ApiCaller, and
 * onCallFinished routes each result by its request code. A profile result is merged into the local
 * TalkDatabase by UserDataParseTask, which then renders through switchViews and showUserData.
 * Every network action first calls switchViews(VIEW_MODE_REQUESTING) to disable the buttons, and
 * the matching callback or onException switches back. mContact is the shared state that the
 * display and the button rules read.
 */
package us.fc2.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fc2.util.shortTime.ShortTimeAgo;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.Group;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

public class UserDetailActivity extends SherlockFragmentActivity
        implements RequestCallback, View.OnClickListener {
    /**
     * 相手のユーザーID取得に使う。<br/>
     * <ul>
     * <strong>
     * このActivityを開始する時には、必ずこの値をIntentのExtraにセットしなければならない。
     * </strong>
     * </ul>
     */
    public static final String EXTRA_USER_ID = "user_id";

    /** ユーザーデータ取得リクエストコード */
    private static final int REQUEST_GET_USER_DATA = 1;

    /** トーク開始リクエストコード */
    private static final int REQUEST_CREATE_TALK_ROOM = 2;

    /** 友達申請リクエストコード */
    private static final int REQUEST_SEND_FRIEND_REQUEST = 3;

    /** 対象となるIDセット */
    private static final int [] sActionIds = {
        R.id.btn_friend_request,
        R.id.btn_start_talk,
        R.id.btn_to_current_location,
        R.id.image_user_icon,
    };

    /** 画面モード：通信などを行わない通常状態 */
    private static final int VIEW_MODE_NORMAL   = 0;

    /** 画面モード：何らかのリクエスト中 */
    private static final int VIEW_MODE_REQUESTING = 1;

    /** 画面モード：エラー状態 */
    private static final int VIEW_MODE_ERROR    = 2;

    /** 連絡先のユーザーID */
    private String mUserId;

    /** Volleyのキュー */
    private RequestQueue mQueue;

    /** Volleyの画像クライアント */
    private ImageLoader mImageLoader;

    /** APIアクセスの為の便利クラス */
    private ApiCaller mApiCaller;

    /** 相手のユーザーデータ */
    private Contact mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("# onCreate(Bundle)");

        setContentView(R.layout.user_details);

        final ActionBar ab = getSupportActionBar();
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // Without a user id the activity finishes at once, leaving mApiCaller and mQueue null;
        // onResume and onPause check mQueue for null for this reason.
        mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        if (mUserId == null) {
            // 初期データが取得出来なかったら、後は何もしない
            finish();
        } else {
            for (final int id : sActionIds) {
                findViewById(id).setOnClickListener(this);
            }

            // 非同期ネットでユーザーデータを更新
            mApiCaller = new ApiCaller(Fc2Talk.account);
            mApiCaller.getUserProfile(REQUEST_GET_USER_DATA, this, mUserId);
            // The buttons are disabled and the progress bar shown until onCallFinished or
            // onException for REQUEST_GET_USER_DATA switches the mode back.
            switchViews(VIEW_MODE_REQUESTING);

            mQueue = Volley.newRequestQueue(this);
            // The ImageLoader shares mQueue, so icon loads run only while the queue is started in
            // onResume and pause when it is stopped in onPause.
            mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);

            // スクロールする様にする
            ((TextView)findViewById(R.id.text_user_name)).
                setMovementMethod(ScrollingMovementMethod.getInstance());
            ((TextView)findViewById(R.id.text_status)).
                setMovementMethod(ScrollingMovementMethod.getInstance());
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
        if (mQueue != null) {
            mQueue.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mQueue != null) {
            mQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = new MenuInflater(getApplicationContext());
        mi.inflate(R.menu.user_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item sets result to true; for the hide, report and block items result stays
        // false, so the value returned by the super implementation is reported.
        boolean result = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            case R.id.menu_hidden:
                hiddenUser();
                break;

            case R.id.menu_irrelevance_user:
                irrelevanceUser();
                break;

            case R.id.menu_block:
                blockUser();
                break;

            default:
                break;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        Logger.d("onCallFinished() requestCode = " + requestCode);
        switch(requestCode) {
            case REQUEST_GET_USER_DATA:
                // A success here only starts parsing; the view mode stays REQUESTING until
                // UserDataParseTask.onPostExecute switches it to NORMAL or ERROR.
                if (response != null && response.getException() == null) {
                    // 取得したデータを元に表示の更新を行う。
                    new UserDataParseTask().execute(response);
                } else {
                    onException(requestCode, response);
                }
                break;

            case REQUEST_CREATE_TALK_ROOM:
                if (response != null && response.getException() == null) {
                    // The new group is stored in the local database before TalkRoomActivity opens,
                    // and its group id is passed as that screen's room id.
                    final Group group = new Group(response.getResponseJson());

                    final TalkDatabase td = Fc2Talk.talk;
                    td.insertGroup(group);
                    startTalkRommActivity(group.getGroupId());
                    switchViews(VIEW_MODE_NORMAL);
                } else {
                    onException(requestCode, response);
                }
                break;

            case REQUEST_SEND_FRIEND_REQUEST:
                // Success for a friend request is judged by the status string alone; any other
                // status, or a null response, is turned into a new Response wrapping an
                // Fc2TalkException so that onException reports it the same way as other failures.
                if (response != null && "OK".equals(response.getStatus())) {
                    Toast.makeText(this,
                        R.string.info_send_succeed_friend_request,
                        Toast.LENGTH_SHORT).show();
                    switchViews(VIEW_MODE_NORMAL);
                } else {
                    onException(requestCode, new Response(0,
                            new Fc2TalkException(requestCode,
                                "response status is not OK.",
                                1101)));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onException(int requestCode, Response res) {
        // Once the activity is finishing, no dialog is shown and the views are left as they are.
        if (!isFinishing()) {
            // A null response is replaced by an Fc2TalkException with fault code 1100, so e is
            // never null from a null res.
            final Exception e = res != null ? res.getException() :
                new Fc2TalkException(requestCode, "response is null", 1100);
            Logger.e("onException() " + e.getMessage(), e);
            // Only a profile request failing with fault code 400 is treated as an unknown user:
            // the dialog's OK button closes the whole screen instead of showing a local copy.
            if (requestCode == REQUEST_GET_USER_DATA &&
                    e instanceof Fc2TalkException &&
                    ((Fc2TalkException)e).getFaultCode() == 400) {
                // いないユーザーへのリクエストである
                final AlertDialogFragment adf =
                    AlertDialogFragment.newInstance(this,
                            R.string.error, R.string.user_not_found,
                            android.R.drawable.ic_dialog_alert);
                adf.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                adf.show(getSupportFragmentManager(), "error");
            } else {
                // swichViewに先立ってエラー表示する場合、ネットで取得したデータ
                // は利用出来ない
                mContact = Fc2Talk.talk.getContactByUserId(mUserId);
                ErrorHandler.getInstance().
                    showErrorDialog(this, e, mContact == null);

                if (mContact != null) {
                    // ユーザーデータ表示を更新
                    showUserData();
                }
            }

            // This runs on both branches, so after any failure the buttons are enabled again
            // according to whatever mContact holds, possibly null.
            switchViews(VIEW_MODE_NORMAL);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        Logger.i("onOptionsItemSelected() called viewId = "
                + getResources().getResourceEntryName(id));

        // The friend request and talk actions both disable the buttons until their callbacks
        // return, which blocks a second tap from sending a duplicate request.
        if (id == R.id.btn_friend_request) {
            // 友達リクエスト送信
            mApiCaller.sendFriendRequest(REQUEST_SEND_FRIEND_REQUEST, this, mUserId);
            switchViews(VIEW_MODE_REQUESTING);
        } else if (id == R.id.btn_start_talk) {
            // トーク開始
            mApiCaller.createTalkRoom(REQUEST_CREATE_TALK_ROOM, this,
                    mUserId, true);
            switchViews(VIEW_MODE_REQUESTING);
        } else if (id == R.id.btn_to_current_location) {
            // 現在地へ
            toCurrentLocation();
        } else if (id == R.id.image_user_icon) {
            // アイコン画像を表示
            startImageViewerActivity(mUserId);
        }
    }

    /**
     * 画面表示を切替える
     * 
     * @param mode  【必須】切替える状態
     */
    private void switchViews(int mode) {
        final View friendReqBtn   = findViewById(R.id.btn_friend_request);
        final View startTalkBtn   = findViewById(R.id.btn_start_talk);
        final View toGeoBtn       = findViewById(R.id.btn_to_current_location);
        final View progressBar    = findViewById(R.id.progress_bar);
        final View iconView       = findViewById(R.id.image_user_icon);

        switch(mode) {
            case VIEW_MODE_NORMAL:
                showUserData();

                startTalkBtn.setEnabled(true);
                // Friend requests are allowed only for a known contact that is not already a
                // friend; with mContact null this button stays disabled while talk and icon are
                // enabled.
                friendReqBtn.setEnabled(
                        mContact != null &&
                        !mContact.isFriend());
                iconView.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);

                // A zero in either coordinate counts as no location: a contact with latitudeE6 0
                // and longitudeE6 139000000 still gets a disabled location button.
                if (mContact == null ||
                        mContact.getLatitudeE6() == 0 ||
                        mContact.getLongitudeE6() == 0) {
                    toGeoBtn.setEnabled(false);
                } else {
                    toGeoBtn.setEnabled(true);
                }
                break;

            case VIEW_MODE_REQUESTING:
                friendReqBtn.setEnabled(false);
                startTalkBtn.setEnabled(false);
                toGeoBtn.setEnabled(false);
                iconView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                break;

            case VIEW_MODE_ERROR:
                friendReqBtn.setEnabled(false);
                startTalkBtn.setEnabled(false);
                toGeoBtn.setEnabled(false);
                iconView.setEnabled(false);
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * トーク画面へ遷移
     */
    private void startTalkRommActivity(final String roomId) {
        // A null or empty id opens nothing.
        if (roomId != null && roomId.length() != 0) {
            final Intent intent = new Intent(
                    getApplicationContext(),
                    TalkRoomActivity.class);
            intent.putExtra("room_id", roomId);
            startActivity(intent);
        }
    }

    /**
     * 画像表示画面へ遷移
     * @param userId    【必須】対象となるユーザーID
     */
    private void startImageViewerActivity(final String userId) {
        if (userId != null) {
            final Contact c = Fc2Talk.talk.getContactByUserId(userId);
            if (c != null) {
                final String url = c.getImageUrl();
                // The URL must start with http, https or ftp, then "://", then only ASCII letters,
                // digits and the listed punctuation; a URL with a space or a non-ASCII character
                // fails the match and nothing opens.
                if (url != null &&
                        url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                    final Intent intent = new Intent(
                            getApplicationContext(),
                            ImageViewerActivity.class);
                    intent.setData(Uri.parse(url));
                    intent.putExtra("title", c.getUserName());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * ユーザーデータを画面に表示する
     */
    private void showUserData() {
        if (mContact != null) {
            final ImageView iconView = (ImageView)findViewById(R.id.image_user_icon);

            // ユーザーアイコン
            final String url = mContact.getThumbnailUrl();
            // The same pattern as the image viewer filters the thumbnail URL; when it fails, no
            // request is made and the icon view keeps its current image. While loading or on
            // error, the listener shows the default contact picture.
            if (url != null && url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                final ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                        iconView, R.drawable.ic_contact_picture, R.drawable.ic_contact_picture);
                mImageLoader.get(url, listener);
            }

            // 名前
            final String name = mContact.getUserName();
            showText(R.id.text_user_name, name);
            // The name is also used as the action bar title, so the title changes only when a
            // contact is shown.
            getSupportActionBar().setTitle(name);

            // ステータス
            final String status = mContact.getStatusComment();
            showText(R.id.text_status, status);

            // 性別アイコン
            switch (mContact.getSex()) {
                case 1:
                    // 男性
                    ((ImageView)findViewById(R.id.indicater_sex)).
                        setImageResource(R.drawable.indicator_male);
                    break;

                case 2:
                    // 女性
                    ((ImageView)findViewById(R.id.indicater_sex)).
                        setImageResource(R.drawable.indicator_female);
                    break;

                default:
                    // 不明
                    ((ImageView)findViewById(R.id.indicater_sex)).
                        setImageResource(R.drawable.indicator_private);
            }

            // プロフィール
            showText(R.id.text_profile_value,
                     R.id.text_profile_title,
                     mContact.getProfileText());

            // ブログURL
            showText(R.id.text_blog_url_value,
                     R.id.text_blog_url_title,
                     mContact.getFc2BlogUrl());

            // 生年月日
            final String birthday;
            // The birthday is shown only when both month and day are present; a month without a
            // day is passed to showText as null and hidden with its title.
            if (mContact.getBirthdayMonth() != null && mContact.getBirthdayDay() != null) {
                birthday = getString(
                        R.string.birthday_format,
                        mContact.getBirthdayMonth(),
                        mContact.getBirthdayDay());
            } else {
                birthday = null;
            }
            showText(R.id.text_birthday_value, R.id.text_birthday_title, birthday);

            // 年齢
            final String age;
            // A negative age means none, so age 0 is still shown, formatted as an age.
            if (mContact.getAge() >= 0) {
                age = getString(R.string.age_format, mContact.getAge());
            } else {
                age = null;
            }
            showText(R.id.text_age_value, R.id.text_age_title, age);

            // 課金者ポイント
            final int point = mContact.getPayPointTag();
            // A positive point count shows the formatted text, its title and icon; zero or less
            // hides all three views with GONE, so they take no space.
            if (point > 0) {
                showText(R.id.text_point, R.id.point_tag_title,
                         getResources().getString(R.string.format_current_point, point));
                findViewById(R.id.image_point_icon).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.text_point)       .setVisibility(View.GONE);
                findViewById(R.id.point_tag_title)  .setVisibility(View.GONE);
                findViewById(R.id.image_point_icon) .setVisibility(View.GONE);
            }
        }
    }

    /**
     * テキストを表示する。<br>
     * レイアウトに兄弟関係のタイトルが存在しない場合も考慮し、テキストが無
     * い場合はタイトルと言う関係を無視して、そのまま「No Value」を表示
     * する。
     * 
     * @param resId     【必須】テキストの対象となるViewのID
     * @param text      【任意】表示するテキスト
     */
    private void showText(int resId, final String text) {
        // titleId 0 is not expected to match any view, so empty text takes the branch in the
        // three-argument form that shows the no-value string.
        showText(resId, 0, text);
    }

    /**
     * テキストを表示する。<br>
     * レイアウトに兄弟関係のタイトルが存在しない場合も考慮し、テキストが無
     * い場合はタイトルと言う関係を無視して、そのまま「No Value」を表示
     * する。
     * 
     * @param resId     【必須】テキストの対象となるViewのID
     * @param titleId   【任意】resIdに対応するタイトルのViewID。表示・非表示を制御する為に利用する
     * @param text      【任意】表示するテキスト
     */
    private void showText(int resId, int titleId, final String text) {
        final TextView textView = (TextView)findViewById(resId);
        if (textView != null) {
            final TextView titleView = (TextView)findViewById(titleId);

            // The literal string "null" counts as empty, along with null and "".
            if (text == null ||
                    "null".equals(text) ||
                    text.length() == 0) {
                // With no title view, the field keeps its place and shows the no-value string; the
                // status field is the exception and becomes INVISIBLE, keeping its space but
                // showing nothing. With a title, both views are removed with GONE.
                if (titleView == null) {
                    textView.setText(R.string.no_value);
                    if (R.id.text_status == resId) {
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                }
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                // Showing text also makes the title visible again, since an earlier render of
                // empty data may have hidden it.
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 現在地へ移動
     */
    private void toCurrentLocation() {
        if (mContact != null) {
            final Contact contact = mContact;
            // The stored coordinates are integers in millionths of a degree, so latitudeE6
            // 35681236 becomes 35.681236.
            final double latitude  = contact.getLatitudeE6() / 1E6;
            final double longitude = contact.getLongitudeE6() / 1E6;
            // The title is the user name followed by the elapsed time since the location update in
            // brackets, in the form returned by ShortTimeAgo.
            final String title = contact.getUserName() +
                "(" + ShortTimeAgo.getShortTime(this, contact.getLocationUpdateTime()) + ")";

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri.Builder b = new Uri.Builder();
            // The URI has only the scheme from the app_scheme_fc2geo string and the lat, lng and
            // title query parameters; the Intent is sent to whatever activity handles that scheme.
            b.scheme(getString(R.string.app_scheme_fc2geo));
            b.appendQueryParameter("lat",   String.valueOf(latitude));
            b.appendQueryParameter("lng",   String.valueOf(longitude));
            b.appendQueryParameter("title", title);
            final Uri mapUri = b.build();

            Logger.i("uri : " + mapUri.toString());
            intent.setData(mapUri);
            startActivity(intent);
            // This screen closes after the map is opened, so going back does not return here.
            finish();
        }
    }

    /**
     * ユーザーを非表示にする
     */
    private void hiddenUser() {
        // Only the local hidden flag is set; no request is sent to the server.
        Fc2Talk.talk.setHiddenFlag(mUserId, true);
        Toast.makeText(this, R.string.info_set_up_complete, Toast.LENGTH_SHORT).show();
    }

    /**
     * ユーザーを不適切なアカウントとして報告する。
     */
    private void irrelevanceUser() {
        final Intent intent = new Intent(getApplicationContext(), InappropriateFormActivity.class);
        // The reporting screen receives mode 0 and the user id; the meaning of mode is decided
        // there.
        intent.putExtra("mode", 0);
        intent.putExtra("user_id", mUserId);
        startActivity(intent);
    }

    /**
     * ユーザーをブロックする
     */
    private void blockUser() {
        // A separate ApiCaller with its own callback is used, so the result never reaches this
        // activity's onCallFinished and request code 0 doesn't collide with the codes above. The
        // buttons are not disabled while blocking.
        final ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);
        apiCaller.setBlockUser(0, new RequestCallback() {
            @Override
            public void onException(int requestCode, Response response) {
                onException(response.getException());
            }

            public void onException(final Exception ex) {
                ErrorHandler.getInstance().
                    showErrorDialog(UserDetailActivity.this, ex);
            }

            @Override
            public void onCallFinished(int requestCode, Response response) {
                // A null response and a status other than "OK" become Fc2TalkExceptions with fault
                // codes 1100 and 1101, shown through the same error dialog.
                if (response == null) {
                    onException(new Fc2TalkException(
                                requestCode,
                                "  respons is null",
                                1100));
                } else if (!response.getStatus().equals("OK")) {
                    onException(new Fc2TalkException(
                                requestCode,
                                "  respons is not 'OK'",
                                1101));
                } else {
                    // The local blocked flag is set only after the server answers "OK".
                    Fc2Talk.talk.setBlocked(mUserId, true);
                    Toast.makeText(
                            UserDetailActivity.this,
                            R.string.info_set_up_complete,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, mUserId, true);
    }

    /**
     * 取得したユーザーデータを保存する<br>
     * 呼び出し元からのデータはJSON文字列の形式になっているので、バックグラウン
     * ドでデータベースへの保存などを行なう。
     *
     */
    class UserDataParseTask extends AsyncTask<Response, Void, Boolean> {
        /**
         * 保存処理に失敗した場合は<code>false</code>が返る。<br>
         * 成功した場合は<code>true</code>が返る。
         */
        @Override
        protected Boolean doInBackground(Response... params) {
            // doInBackground runs off the UI thread and writes mContact directly; onPostExecute
            // then reads it on the UI thread, so the display sees the merged contact only after
            // this returns.
            boolean result = false;

            if (params != null && params.length != 0) {
                final JSONObject data = params[0].getResponseJson();
                final TalkDatabase td = Fc2Talk.talk;

                // An existing contact is updated with attachParams, so local fields stay in place
                // and are merged with the new JSON; an unknown user gets a new Contact built from
                // the same JSON with the same second argument, 2, and its user id is set from
                // mUserId.
                mContact = td.getContactByUserId(mUserId);
                if (mContact == null) {
                    // データベースに存在しない
                    mContact = new Contact(data, 2);
                    mContact.setUserId(mUserId);
                } else {
                    // データベースに存在する
                    mContact.attachParams(data, 2);
                }
                // The contact is saved before returning true, so a later local lookup, such as in
                // startImageViewerActivity or onException, finds it.
                td.insertOrUpdate(mContact);
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // false occurs only when no Response was passed; it moves the screen to
            // VIEW_MODE_ERROR, where all actions stay disabled.
            if (success) {
                Logger.d("  lat / lng : " + mContact.getLatitudeE6() +
                        " / " + mContact.getLongitudeE6());

                switchViews(VIEW_MODE_NORMAL);
            } else {
                switchViews(VIEW_MODE_ERROR);
            }
        }
    }
}
