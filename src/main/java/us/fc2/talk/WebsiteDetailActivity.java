/*
 * Shows the details of one website whose fields arrive as Intent extras, then loads the owner's
 * profile from the server and adds a user panel with actions once that profile arrives. onCreate
 * fills the website section from the extras and sends a profile request. onCallFinished routes
 * each reply by its request code; the profile reply is parsed off the main thread by
 * UserDataParseTask, which stores the contact in the local database and then inflates and fills
 * the user panel. switchViews moves the progress bar and the user buttons between requesting,
 * normal and error states, and depends on mUserDetailView and mContact, which are set only after
 * the profile has been parsed. Menu items and taps start other screens, an external map or
 * browser, or further API calls.
 */
package us.fc2.talk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.util.AlertDialogFragment;
import us.fc2.util.Logger;

public class WebsiteDetailActivity extends SherlockFragmentActivity implements RequestCallback, View.OnClickListener {
    /**
     * Views of the website section, which exist in the layout from the start, so onCreate attaches
     * this activity as their click listener.
     */
    private static final int[] sWebsiteActionIds = new int[] {
        R.id.btn_go_to_website,
        R.id.image_website_thumbnail
    };
    
    /**
     * Views of the user panel; they exist only after initializeUserUI inflates the panel, so their
     * listeners are attached there and not in onCreate.
     */
    private static final int[] sUserActionIds = new int[] {
        R.id.btn_friend_request,
        R.id.btn_start_talk,
        R.id.btn_to_current_location,
        R.id.image_user_icon
    };

    /**
     * Intent extra keys the caller fills; a missing string extra reads as null, a missing category
     * as 0 and a missing update time as 0.
     */
    public static final String EXTRA_ID = "wsId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_OWNER_ID = "uId";
    public static final String EXTRA_OWNER_NAME = "uName";
    public static final String EXTRA_CATEGORY_ID = "wscId";
    public static final String EXTRA_URL = "siteUrl";
    public static final String EXTRA_THUMB_URL = "thmUrl";
    public static final String EXTRA_LAST_UPDATED = "wsUpdated";

    private String mId;
    private String mTitle;
    private String mOwnerId;
    private int mCategoryId;
    private String mUrl;
    private String mThumbUrl;
    private long mLastUpdated;
    private RequestQueue mQueue;
    
    private ImageLoader mImageLoader;
    private ApiCaller mApiCaller;
    
    /**
     * Owner profile, assigned by UserDataParseTask on a background thread; it stays null until the
     * profile request succeeds, and handlers that dereference it are reachable only once the user
     * panel is shown.
     */
    private Contact mContact;

    private View mProgress = null;
    /**
     * Inflated user panel; null until the profile loads, and while it is null switchViews changes
     * only the progress bar and leaves the user buttons alone.
     */
    View mUserDetailView = null;

    /**
     * Modes understood by switchViews; any other value does nothing.
     */
    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = 1;
    private static final int VIEW_MODE_ERROR = 2;

    /**
     * Request codes handed to ApiCaller and returned to onCallFinished and onException, which is
     * how replies are told apart.
     */
    private static final int REQUEST_GET_USER_DATA = 1;
    private static final int REQUEST_CREATE_TALK_ROOM = 2;
    private static final int REQUEST_SEND_FRIEND_REQUEST = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("# onCreate(Bundle)");
        
        setContentView(R.layout.website_details);
        
        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.drawable.splash_logo_small);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        mProgress = findViewById(R.id.progress_bar);

        for (int id : sWebsiteActionIds) {
            findViewById(id).setOnClickListener(this);
        }

        // Extras are read before applyWebsiteData and the menu use them.
        mId = getIntent().getStringExtra(EXTRA_ID);
        mTitle= getIntent().getStringExtra(EXTRA_TITLE);
        mOwnerId= getIntent().getStringExtra(EXTRA_OWNER_ID);
        mCategoryId= getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);
        mUrl= getIntent().getStringExtra(EXTRA_URL);
        mThumbUrl= getIntent().getStringExtra(EXTRA_THUMB_URL);
        mLastUpdated= getIntent().getLongExtra(EXTRA_LAST_UPDATED, 0L);

        mApiCaller = new ApiCaller(Fc2Talk.account);
        // The reply comes back through onCallFinished with REQUEST_GET_USER_DATA, which starts the
        // parse task that builds the user panel.
        mApiCaller.getUserProfile(REQUEST_GET_USER_DATA, this, mOwnerId);

        // ImageLoaderの準備
        mQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
        
        Logger.i("onCreate Complete!");
        // applyWebsiteData uses mImageLoader for the thumbnail, so it must run after the loader is
        // built above.
        applyWebsiteData();
        
        // Shows the progress bar until the profile reply arrives; the user panel does not exist
        // yet, so no buttons are touched.
        switchViews(VIEW_MODE_REQUESTING);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Google Analyticsを開始.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Google Analyticsを終了.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The image request queue is stopped in onPause and restarted here, so image loads do not
        // run while the activity is in the background.
        if(mQueue != null) {
            mQueue.start();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if(mQueue != null) {
            mQueue.stop();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(getApplicationContext()).inflate(R.menu.website_details, menu);

        // When the signed-in account owns this website, the menu_other item is removed; a null
        // owner id never matches, so the item stays.
        if (Fc2Talk.account.getUserId().equals(mOwnerId)) {
            menu.removeItem(R.id.menu_other);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /***
     * メニューが選択された際に呼び出される.
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int itemId = item.getItemId();
        // Up closes the screen; every other item runs its action and then still returns whatever
        // the superclass reports.
        if (itemId == android.R.id.home) {
            finish();
            result = true;

        } else {
            if (itemId == R.id.menu_block) {
                blockUser();

            } else if (itemId == R.id.menu_hidden) {
                hiddenUser();

            } else if (itemId == R.id.menu_irrelevance_user) {
                irrelevanceUser();

            } else if (itemId == R.id.menu_irrelevance_website) {
                irrelevanceWebsite();
            }

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCallFinished(int requestCode, Response response) {
        Logger.d("onCallFinished() requestCode = " + requestCode);
        // A null response or one carrying an exception goes to onException for the profile and
        // talk room requests, while the friend request is judged only by its status string.
        switch (requestCode) {
        case REQUEST_GET_USER_DATA:
            if (response == null || response.getException() != null) {
                onException(requestCode, response);
                break;
            }

            // Parsing and the database write happen in the AsyncTask; the UI is updated afterwards
            // in its onPostExecute.
            new UserDataParseTask().execute(response);
            break;

        case REQUEST_CREATE_TALK_ROOM:
            if (response == null || response.getException() != null) {
                onException(requestCode, response);
                break;
            }

            // The new room is stored locally before its screen opens; startTalkRoomActivity does
            // nothing when the group id is null or empty, but normal mode is restored either way.
            Group group = new Group(response.getResponseJson());

            // TalkDatabaseへ登録
            TalkDatabase db = Fc2Talk.talk;
            db.insertGroup(group);

            // トークルーム画面を表示.
            startTalkRoomActivity(group.getGroupId());
            switchViews(VIEW_MODE_NORMAL);

            break;

        case REQUEST_SEND_FRIEND_REQUEST:
            // Any status other than "OK" is wrapped in an Fc2TalkException with code 1101 inside a
            // new Response, so onException can report it like other failures.
            if (response == null || !"OK".equals(response.getStatus())) {
                Exception exception = new Fc2TalkException(requestCode, "response status is not OK.", 1101);
                response = new Response(0, exception);
                onException(requestCode, response);
                break;
            }

            Toast.makeText(this, R.string.info_send_succeed_friend_request, Toast.LENGTH_SHORT).show();
            switchViews(VIEW_MODE_NORMAL);
            break;

        default:
            break;
        }

    }

    @Override
    public void onException(int requestCode, Response response) {
        // A null response is replaced by an Fc2TalkException with code 1100, so the logging and
        // dialog code below always have an exception to work with.
        final Exception e = (response != null) ? response.getException()
                : new Fc2TalkException(requestCode, "response is null", 1100);
        Logger.e("onException() " + e.getMessage(), e);
        // Only a fault code of 400 on the profile request gets the dedicated user-not-found
        // dialog; every other failure goes through ErrorHandler.
        if (requestCode == REQUEST_GET_USER_DATA &&
                (e instanceof Fc2TalkException) &&
                ((Fc2TalkException) e).getFaultCode() == 400) {
            //Error HTTP レスポンスコード 400
            AlertDialogFragment adf =
                    AlertDialogFragment.newInstance(this, R.string.error, R.string.user_not_found, android.R.drawable.ic_dialog_alert);
                adf.setPositiveButton(android.R.string.ok, null);
                adf.show(getSupportFragmentManager(), "error");
        } else {
            ErrorHandler.getInstance().showErrorDialog(this, e, false);
        }
    
        // Normal mode is restored after every error, which hides the progress bar and re-evaluates
        // the user buttons if the panel exists.
        switchViews(VIEW_MODE_NORMAL);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Logger.i("onClick() called viewId = " + getResources().getResourceEntryName(id));

        if (id == R.id.btn_go_to_website) {
            openWebsite(mUrl);

        } else if(id == R.id.image_website_thumbnail) {
            startImageViewerActivity(mThumbUrl, mTitle);

        } else if(id == R.id.btn_friend_request) {
            // The buttons stay disabled and the progress bar stays visible until the reply reaches
            // onCallFinished or onException.
            mApiCaller.sendFriendRequest(REQUEST_SEND_FRIEND_REQUEST, this, mOwnerId);
            switchViews(VIEW_MODE_REQUESTING);
            
        } else if(id == R.id.btn_start_talk) {
            mApiCaller.createTalkRoom(REQUEST_CREATE_TALK_ROOM, this, mOwnerId, true);
            switchViews(VIEW_MODE_REQUESTING);
            
        } else if(id == R.id.btn_to_current_location) {
            // The activity finishes right after handing off to the map, even when no app accepted
            // the intent.
            toCurrentLocation();
            this.finish();
            
        } else if(id == R.id.image_user_icon) {
            // mContact is set whenever this icon can be tapped, because its listener is attached
            // only after the profile has been parsed.
            startImageViewerActivity(mContact.getIconUrl(this), mContact.getTitle(this));
        }
    }

    /**
     * Looks up the user buttons on every call; they are null before the panel is inflated, which
     * is why each branch checks mUserDetailView before touching them.
     */
    private void switchViews(int mode) {
        View friendRequestView = findViewById(R.id.btn_friend_request);
        View startTalkRequest = findViewById(R.id.btn_start_talk);
        View toCurrentLocation = findViewById(R.id.btn_to_current_location);
        
        switch (mode) {
        case VIEW_MODE_NORMAL:
            mProgress.setVisibility(View.INVISIBLE);
            if (mUserDetailView != null) {
                // When the viewer is the owner, talk and friend request are both disabled;
                // otherwise talk is enabled and friend request only for someone who is not yet a
                // friend.
                if (Fc2Talk.account.getUserId().equals(mContact.getUserId())) {
                    startTalkRequest.setEnabled(false);
                    friendRequestView.setEnabled(false);
                } else {
                    startTalkRequest.setEnabled(true);
                    friendRequestView.setEnabled(mContact != null && !mContact.isFriend());
                }

                // The location button needs both coordinates to be nonzero; a zero latitude or
                // longitude is treated as no known location.
                if(mContact == null ||
                        mContact.getLatitudeE6() == 0 ||
                        mContact.getLongitudeE6() == 0) {
                    toCurrentLocation.setEnabled(false);
                } else {
                    toCurrentLocation.setEnabled(true);
                }

            }
            
            break;
            
        case VIEW_MODE_REQUESTING:
            mProgress.setVisibility(View.VISIBLE);
            if (mUserDetailView != null) {
                friendRequestView.setEnabled(false);
                startTalkRequest.setEnabled(false);
                toCurrentLocation.setEnabled(false);
            }
            break;
            
        // Error mode differs from requesting mode only in hiding the progress bar.
        case VIEW_MODE_ERROR:
            mProgress.setVisibility(View.INVISIBLE);
            if (mUserDetailView != null) {
                friendRequestView.setEnabled(false);
                startTalkRequest.setEnabled(false);
                toCurrentLocation.setEnabled(false);
            }
            break;
            
        default:
            break;
            
        }
    }

    /**
     * When no app can handle the URL, the ActivityNotFoundException is only printed and nothing is
     * shown to the user.
     */
    private void openWebsite(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    private void startImageViewerActivity(String imageUrl, String title) {
        if (imageUrl != null &&
                imageUrl != null &&
                imageUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {

            final Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
            intent.setData(Uri.parse(imageUrl));
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }
    
    /**
     * トーク画面を表示する.
     *
     * @param roomId トークルームID.
     */
    private void startTalkRoomActivity(String roomId) {
        // An empty or missing room id leaves the user on this screen.
        if (roomId == null || roomId.length() == 0) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), TalkRoomActivity.class);
        intent.putExtra("room_id", roomId);
        startActivity(intent);
    }
    
    /**
     * Fills the website section from the Intent extras and sets the action bar title to the
     * website title.
     */
    private void applyWebsiteData() {
        ImageView objIcon = (ImageView)WebsiteDetailActivity.this.findViewById(R.id.image_website_thumbnail);
        // The thumbnail is requested, and its view made visible, only for a matching URL; the
        // listener shows the default website thumbnail while loading and on failure.
        if (mThumbUrl != null &&
                mThumbUrl.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                    objIcon,
                    R.drawable.popup_default_thumb_website,
                    R.drawable.popup_default_thumb_website);
            mImageLoader.get(mThumbUrl, listener);
            objIcon.setVisibility(View.VISIBLE);
        }
        
        // The category found here is used without a null check for both its name and its icon.
        WebsiteCategory category = Fc2Talk.websiteCategoryManager.findCategoryById(mCategoryId);

        // showText hides any field whose text is null or empty, so a missing URL extra hides the
        // URL value instead of showing a blank.
        showText(R.id.text_website_title, mTitle);
        showText(R.id.text_website_category, category.getName());
        // ShortTimeAgo turns mLastUpdated into a short relative time string for display.
        showText(R.id.text_website_last_update, ShortTimeAgo.getShortTime(WebsiteDetailActivity.this, mLastUpdated));
        showText(R.id.text_website_url_value, mUrl);
        
        ImageView objCategory = (ImageView)WebsiteDetailActivity.this.findViewById(R.id.image_website_category);
        objCategory.setImageBitmap(category.getIcon(WebsiteCategory.IconType.MAP_LIST));

        getSupportActionBar().setTitle(mTitle);
    }
    
    /**
     * Fills the user panel from mContact; it must run after initializeUserUI, because every view
     * it touches lives in the inflated panel.
     */
    private void applyUserData() {
        ImageView objIcon = (ImageView)WebsiteDetailActivity.this.findViewById(R.id.image_user_icon);
        String thumbnail = mContact.getThumbnailUrl();
        if (thumbnail != null &&
                thumbnail.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                    objIcon,
                    R.drawable.ic_contact_picture,
                    R.drawable.ic_contact_picture);
            mImageLoader.get(thumbnail, listener);
        }
        
        String name = mContact.getUserName();
        showText(R.id.text_user_name, name);
        String status = mContact.getStatusComment();
        showText(R.id.text_status, status);
        int sex = mContact.getSex();
        // A sex code of 2 shows the female indicator, 1 the male indicator, and any other value
        // the private indicator.
        switch (sex) {
        case 2:
            ((ImageView) findViewById(R.id.indicater_sex)).setImageResource(R.drawable.indicator_female);
            break;

        case 1:
            ((ImageView) findViewById(R.id.indicater_sex)).setImageResource(R.drawable.indicator_male);
            break;

        default:
            ((ImageView) findViewById(R.id.indicater_sex)).setImageResource(R.drawable.indicator_private);
            break;
        }
        
        String ageStr = null;
        String birthDayStr = null;
        // A negative age leaves ageStr null, which hides the age value and its title; the birthday
        // is shown only when both month and day are present.
        if (mContact.getAge() >= 0) {
            ageStr = getString(R.string.age_format, mContact.getAge());
        }
        if ((mContact.getBirthdayMonth() != null) && (mContact.getBirthdayDay() != null)) {
            birthDayStr = getString(R.string.birthday_format,
                    mContact.getBirthdayMonth(), mContact.getBirthdayDay());
        }

        showTextWithTitle(R.id.text_profile_value, mContact.getProfileText(), R.id.text_profile_title);
        showTextWithTitle(R.id.text_blog_url_value, mContact.getFc2BlogUrl(), R.id.text_blog_url_title);
        showTextWithTitle(R.id.text_birthday_value, birthDayStr, R.id.text_birthday_title);
        showTextWithTitle(R.id.text_age_value, ageStr, R.id.text_age_title);
        
        int pointTag = mContact.getPayPointTag();
        // The point row is shown only for a positive tag; 0 or less hides the text, its title and
        // its icon.
        if (pointTag > 0) {
            String pointTagStr =
                    getResources().getString(R.string.format_current_point, pointTag);
            showTextWithTitle(R.id.text_point, pointTagStr, R.id.point_tag_title);
            findViewById(R.id.image_point_icon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.text_point).setVisibility(View.GONE);
            findViewById(R.id.point_tag_title).setVisibility(View.GONE);
            findViewById(R.id.image_point_icon).setVisibility(View.GONE);
        }
    }

    /**
     * The title view follows the same rule as the value, so an empty field hides its heading as
     * well.
     */
    private void showTextWithTitle(int viewId, String text, int titleViewId) {
        showText(viewId, text);

        TextView objTitle = (TextView) findViewById(titleViewId);
        if (objTitle != null) {
            if (text == null || text.equals("")) {
                objTitle.setVisibility(View.GONE);
            } else {
                objTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Views that cannot be found are ignored, and empty text hides the view instead of clearing
     * it.
     */
    private void showText(int viewId, String text) {
        TextView obj = (TextView) findViewById(viewId);
        if (obj != null) {
            if (text == null || text.equals("")) {
                obj.setVisibility(View.GONE);
            } else {
                obj.setText(text);
                obj.setVisibility(View.VISIBLE);
            }
        }
    }

    private void toCurrentLocation() {
        Contact contact = mContact;
        // Coordinates are stored as integer millionths of a degree; dividing by 1E6 gives degrees,
        // so 12345678 becomes 12.345678.
        double lat = contact.getLatitudeE6() / 1E6;
        double lng = contact.getLongitudeE6() / 1E6;

        // The map title combines the user name and the relative time of the last location update.
        String title = contact.getUserName() + "("
                + (ShortTimeAgo.getShortTime(this, contact.getLocationUpdateTime()))
                + ")";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI has only the app scheme taken from resources plus lat, lng and title query
        // parameters, with no host or path.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.app_scheme_fc2geo));

        builder.appendQueryParameter("lat", String.valueOf(lat));
        builder.appendQueryParameter("lng", String.valueOf(lng));
        builder.appendQueryParameter("title", title);
        Uri uri = builder.build();

        Logger.i("uri : " + uri.toString());
        intent.setData(uri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges the profile reply into the local contact: it loads the existing contact by owner id
     * and updates it, or builds a new one, then writes it back. mContact is assigned on the
     * background thread and read on the UI thread only after onPostExecute runs.
     */
    class UserDataParseTask extends AsyncTask<Response, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Response... params) {
            Boolean result = true;

            // Returns false only when no Response was passed, and onPostExecute then switches to
            // error mode.
            if (params == null || params.length == 0) {
                result = false;

            } else {
                Response response = params[0];
                JSONObject json = response.getResponseJson();
                TalkDatabase db = Fc2Talk.talk;
                mContact = db.getContactByUserId(mOwnerId);
                if (mContact == null) {
                    mContact = new Contact(json, 2);
                    // Gives the newly built contact the owner id taken from the Intent.
                    mContact.setUserId(mOwnerId);

                } else {
                    mContact.attachParams(json, 2);
                }

                db.insertOrUpdate(mContact);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result.booleanValue()) {
                // The order matters: the panel is inflated first, then filled, then switchViews
                // can find the user buttons.
                initializeUserUI();
                applyUserData();
                switchViews(VIEW_MODE_NORMAL);
            } else {
                switchViews(VIEW_MODE_ERROR);
            }
        }
    }

    /**
     * Sets the hidden flag only in the local database; no server call is made.
     */
    private void hiddenUser() {
        TalkDatabase db = Fc2Talk.talk;
        db.setHiddenFlag(mOwnerId, true);
        Toast.makeText(WebsiteDetailActivity.this, R.string.info_set_up_complete, Toast.LENGTH_SHORT).show();
    }

    private void irrelevanceUser() {
        Intent intent = new Intent(getApplicationContext(), InappropriateFormActivity.class);
        // Mode 0 reports the user and passes user_id; irrelevanceWebsite uses mode 1 with
        // website_id.
        intent.putExtra("mode", 0);
        intent.putExtra("user_id", mOwnerId);
        startActivity(intent);
    }

    private void irrelevanceWebsite() {
        Intent intent = new Intent(getApplicationContext(), InappropriateFormActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("website_id", mId);
        startActivity(intent);
    }

    
    /**
     * Uses its own ApiCaller and an anonymous callback, so the block reply never reaches this
     * activity's onCallFinished, and the request code 0 is not checked.
     */
    private void blockUser() {
        ApiCaller apiCaller = new ApiCaller(Fc2Talk.account);

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onException(int requestCode, Response response) {
                onException(response.getException());
            }

            // Overload used for failures found inside onCallFinished; it shows the error through
            // the two-argument showErrorDialog.
            public void onException(Exception exception) {
                ErrorHandler.getInstance().showErrorDialog(WebsiteDetailActivity.this, exception);
            }

            @Override
            public void onCallFinished(int requestCode, Response response) {
                if (response == null) {
                    Exception exception = new Fc2TalkException(requestCode, "  respons is null", 1100);
                    onException(exception);
                    return;
                }
                
                // The local block flag and the confirmation toast happen only after the server
                // answers "OK".
                if (!response.getStatus().equals("OK")) {
                    Exception exception = new Fc2TalkException(requestCode, "  respons is not 'OK'", 1101);
                    onException(exception);
                    return;
                }

                TalkDatabase db = Fc2Talk.talk;
                db.setBlocked(mOwnerId, true);

                Toast.makeText(WebsiteDetailActivity.this, R.string.info_set_up_complete, Toast.LENGTH_SHORT).show();
            }
            
        };

        apiCaller.setBlockUser(0, callback, mOwnerId, true);
    }

    /**
     * Inflates the user panel without a parent and adds it to the user_detail container. The
     * panel's own progress bar is hidden; mProgress was looked up in onCreate before this panel
     * existed, so it refers to the activity's bar.
     */
    private void initializeUserUI() {
        // ユーザーパネルの初期化
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUserDetailView = inflater.inflate(R.layout.user_details, null);
        mUserDetailView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.user_detail);
        viewGroup.addView(mUserDetailView);

        for (int id : sUserActionIds) {
            findViewById(id).setOnClickListener(this);
        }
    }
}
