/*
 * Runs a preference screen where the user registers, edits and deletes their own site on the
 * website map, keeping a local list of site models in step with a server API. Start-up is a chain
 * of asynchronous calls. The category master is fetched first if the shared category manager lacks
 * it. Its completion requests the site settings, and only that response builds the preference UI.
 * After that, each edited preference, map pick or cropped icon updates the site being edited and
 * sends just that one field back, with every API reply arriving in onCallFinished keyed by its
 * request code. Registering or deleting restarts the activity so the screen is rebuilt for the new
 * state.
 */
package us.fc2.talk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.WebsiteCategory;
import us.fc2.talk.data.WebsiteCategoryManager;
import us.fc2.talk.data.WebsiteOnMap;
import us.fc2.talk.view.CountableEditTextPreference;
import us.fc2.talk.view.WebsiteCategoryPreference;
import us.fc2.util.Logger;
import us.fc2.util.ThumbnailPick;
import us.fc2.util.UrlValidater;

/**
 * 
 * ウェブサイトマップ設定画面
 *
 */
public class WebsiteMapSettingsActivity extends SherlockPreferenceActivity 
    implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
    RequestCallback {
    
    /**
     * Sent as the talk_api header of the tutorial page request, as the string form of this number.
     */
    private static final int API_VERSION = 2;
    
    /**
     * API request codes travel with each ApiCaller call and come back in onCallFinished or
     * onException. That is a separate channel from the activity result codes below, so equal
     * values such as 1 do not clash.
     */
    private static final int REQUEST_REGISTER_SETTING = 1;
    private static final int REQUEST_SEND_SETTING = 2;
    private static final int REQUEST_FIRST_GET_SETTING = 3;
    
    private static final int REQUEST_DELETE_SETTING = 4;
    private static final int REQUEST_PICK_IMAGE = 5;
    private static final int REQUEST_CROP_IMAGE = 6;
    
    /**
     * Activity result codes for startActivityForResult. REQUEST_PICK_IMAGE and REQUEST_CROP_IMAGE
     * also arrive on this channel, and their values 5 and 6 keep them apart from these.
     */
    private static final int ACTIVITY_REGISTER = 1;
    private static final int ACTIVITY_MAP = 2;
    
    /**
     * Volley queue used for the header thumbnail download; started in onResume and stopped in
     * onPause.
     */
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;
    
    private ApiCaller mApiCaller = null;
    /**
     * Sites returned by the server, refilled by storeWebsiteMap and searched by id in
     * findWebsiteByID.
     */
    private ArrayList<WebsiteOnMap> mWebsiteList = null;
    private WebsiteCategoryManager mCategoryManager;
    /**
     * Id of the site being edited. It stays 0 until a settings response with at least one entry
     * sets it to the first entry's id.
     */
    private int mEdittingWebsiteId = 0;
    /**
     * True once the last settings response held at least one site. It decides which preferences,
     * header and footer initializeUI shows.
     */
    private boolean mRegistered = false;
    
    /**
     * Set while a request is pending so onBackPressed ignores the back key.
     */
    private boolean mBackCancel = false;
    
    private View mProgress;
    
    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = 1;

    private View mListHeaderView = null;
    /**
     * Target file of the crop step. It is set when a picked image is handed to the cropper and
     * read back when the crop result arrives.
     */
    private File mCropFile;

    /** 初期レスポンス取得 */
    private static final int REQUEST_CATEGORY_MASTER = 0;
    
    /**
     * Sets up the queue and API caller, starts the first request chain and shows the busy view. No
     * preferences exist yet, so getPreferenceScreen returns null until the settings response calls
     * initializeUI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.websitemap_setting);
        
        // Values edited on this screen are persisted in the "account" shared preferences file,
        // which is the one the change listener watches.
        getPreferenceManager().setSharedPreferencesName("account");
        
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.websitemap_setting);
        
        // iconを表示しない場合は呼ばなくて良い
        ab.setIcon(R.drawable.splash_logo_small);
        
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        
        // List<WebsiteOnMap>
        mWebsiteList = new ArrayList<WebsiteOnMap>();
        
        mProgress = findViewById(R.id.progress_layout);
        mProgress.setVisibility(View.GONE);
        
        Account account = Fc2Talk.account;
        Context context = account.getContext();
        
        mQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, Fc2Talk.cache);
        
        mApiCaller = new ApiCaller(account);
        
        // カテゴリ情報の設定
        mCategoryManager = Fc2Talk.websiteCategoryManager;
        // Without server categories, the master request goes first and its completion triggers the
        // settings request; otherwise the settings are requested directly.
        if (!mCategoryManager.hasCategoriesFromServer()) {
            mApiCaller.getWebsiteMapCategoryMaster(REQUEST_CATEGORY_MASTER, this);
            
        } else {
            mApiCaller.getWebsiteMapSetting(REQUEST_FIRST_GET_SETTING, this);
        }
        
        switchViews(VIEW_MODE_REQUESTING);
    }
    
    /**
     * Searches the group depth first and removes the first preference with the given key,
     * returning true when one was removed. If the match was the last child of a nested group, the
     * emptied group is removed too; for example, a category holding only the title preference
     * disappears with it. Each removal is followed by an immediate return, so the loop index never
     * runs past a shrunk group. A null key returns false.
     */
    private boolean removePreference(PreferenceGroup pg, String key) {
        
        if (key == null) {
            return false;
        }
        
        final int l = pg.getPreferenceCount();
        
        for (int i = 0; i < l; i++) {
            
            Preference child = pg.getPreference(i);
            if (key.equals(child.getKey())) {
                pg.removePreference(child);
                return true;
                
            } else if (child instanceof PreferenceGroup) {
                PreferenceGroup childGroup = (PreferenceGroup)child;
                if (removePreference((PreferenceGroup)child, key)) {
                    if (childGroup.getPreferenceCount() == 0) {
                        pg.removePreference(child);
                    }
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Copies a changed preference into the site being edited and sends that one field to the
     * server. Keys that map to no element are ignored, and so is any change when no edited site is
     * found.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
        Logger.w("+ onSharedPreferenceChanged(SharedPreferences, String)");
        
        WebsiteOnMap activeWebsite = findWebsiteByID(mEdittingWebsiteId);
        SettingElements element = findElementsByKey(key);
        
        if (activeWebsite == null || element == null) {
            return;
        }
        
        // Only the default branch clears this. Any handled element therefore triggers a send, even
        // when title or URL validation left the model unchanged, in which case the current stored
        // value is sent again.
        boolean sendParam = true;
        
        switch (element) {
        case TITLE: {
            String title = sharedPreferences.getString(key, "");
            if (Account.isValidName(title)) {
                activeWebsite.setTitle(title);
            }
            break;
        }
        case URL: {
            String url = sharedPreferences.getString(key, "");
            if (sUrlValidater.isValid(url)) {
                activeWebsite.setUrl(url);
            }
            break;
        }
        case THUMB_URL: {
            String thumbUrl = sharedPreferences.getString(key, "");
            activeWebsite.setThumbnailUrl(thumbUrl);
            break;
        }
        // The checkbox means suspended, so its value is inverted into the enabled flag: checked
        // gives enable false, which goes out as disabled=1.
        case SUSPEND: {
            boolean disable = sharedPreferences.getBoolean(key, false);
            activeWebsite.setEnable(disable ? false : true);
            break;
        }
        // The category preference stores the category id as a string, parsed here into an int.
        case CATEGORY: {
            String category = sharedPreferences.getString(key, "");
            activeWebsite.setCategoryId(Integer.valueOf(category));
            break;
        }
        // REGISTER, LOCATION and HELP changes are not sent from here. Location is sent from the
        // map activity result instead.
        default: {
            sendParam = false;
            break;
        }
        }
        
        if (sendParam) {
            // サーバーにその旨を通知
            sendWebsiteMapSetting(element);
        }
    }
    
    /**
     * Routes taps on the register, location and help preferences to their screens by comparing the
     * key with each element's key string. Other keys do nothing, and returning true marks the
     * click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        
        String key = preference.getKey();
        
        if (key.equals(getString(SettingElements.REGISTER.keyId()))) {
            Intent intent = new Intent(this, WebsiteMapWizardActivity.class);
            startActivityForResult(intent, ACTIVITY_REGISTER);
            
        } else if (key.equals(getString(SettingElements.LOCATION.keyId()))) {
            startMapView();
            
        } else if (key.equals(getString(SettingElements.HELP.keyId()))) {
            startHelpView();
        }
        
        return true;
    }
    
    @Override
    protected void onResume() {
        
        // The screen is null until the first settings response builds it, hence the check. The
        // queue restarts here after onPause stopped it.
        super.onResume();
        
        // Set up a listener whenever a key changes
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        
        if (mQueue != null) {
            mQueue.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener whenever a key changes
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
        // Stopping the queue halts Volley's dispatchers until onResume starts them again.
        if (mQueue != null) {
            mQueue.stop();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        
        // Reports the visible span of this screen to Google Analytics, paired with the stop call
        // in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result;
        
        // The action bar home button simply closes this screen; other items go to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home: {
            finish();
            result = true;
            break;
        }
        default: {
            result = super.onOptionsItemSelected(item);
            break;
        }
        }
        
        return result;
    }
    
    /**
     * Handles four results: a finished registration wizard, a chosen map location, a picked image
     * and a cropped image. The last two must come in that order, because the pick result starts
     * the crop and saves its target file in mCropFile, which the crop result then reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == ACTIVITY_REGISTER) {
            // A successful registration restarts this activity so it fetches settings again and
            // rebuilds the screen for the registered state.
            if (resultCode == RESULT_OK) {
                // アクティビティを再作成
                finish();
                startActivity(new Intent(this, WebsiteMapSettingsActivity.class));
            }
            
        } else if (requestCode == ACTIVITY_MAP) {
            if (resultCode == RESULT_OK) {
                // Missing extras fall back to fixed default coordinates. The values are stored in
                // the edited site and sent as lat and lng.
                double lat = data.getDoubleExtra("LATITUDE", 35.685326);
                
                double lng = data.getDoubleExtra("LONGITUDE", 139.753099);
                
                WebsiteOnMap site = findWebsiteByID(mEdittingWebsiteId);
                site.setLatitude(lat);
                site.setLongitude(lng);
                
                sendWebsiteMapSetting(SettingElements.LOCATION);
            }
        } else {
            // アイコン画像ピックアップ用
            if (resultCode == RESULT_OK && data != null) {
                if (requestCode == REQUEST_PICK_IMAGE) {
                    mCropFile = ThumbnailPick.startCropImage(this, data.getData(), REQUEST_CROP_IMAGE);
                } else if (requestCode == REQUEST_CROP_IMAGE) {
                    // The cropped image is shown in the header at once. Its local URI is uploaded
                    // through the THUMB_URL path, which sends the file and no thumbnail URL
                    // string.
                    Uri uploadIconUri = ThumbnailPick.getCropedData(data, mCropFile);
                    if (uploadIconUri != null) {
                        // 反映
                        ImageView iv = (ImageView)mListHeaderView.findViewById(R.id.image_my_icon);
                        iv.setImageURI(uploadIconUri);
                        
                        findWebsiteByID(mEdittingWebsiteId).setThumbnailLocalUri(uploadIconUri);
                        
                        sendWebsiteMapSetting(SettingElements.THUMB_URL);
                    }
                }
            }
        }
    }

    /**
     * Single entry point for API replies, and a null response is handed to onException. Otherwise
     * the preference listener is removed while the reply updates the UI, because setChecked and
     * similar calls write the shared preferences and would fire onSharedPreferenceChanged, sending
     * the same values back. The listener is added again afterwards. The view then leaves the busy
     * state unless the activity restarts.
     */
    @Override
    public void onCallFinished(int requestCode, Response response) {
        
        Logger.i("+ onCallFinished(int, Response)");
        
        if (response == null) {
            onException(requestCode, null);
            
        } else {
            
            Logger.d(response.toString());
            
            PreferenceScreen preferenceScreen = getPreferenceScreen(); 
            
            if (preferenceScreen != null) {
                preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }
            
            boolean isChangedRegisterState = false;
            
            switch (requestCode) {
            case REQUEST_SEND_SETTING: {
                
                applyParameterToUI();
                break;
            }
            case REQUEST_FIRST_GET_SETTING: {
                
                // 受信パラメータからの設定
                storeWebsiteMap(response);
                
                // UIの初期設定
                initializeUI();
                // initializeUI registers the listener on the new screen, so it is removed again
                // before applyParameterToUI writes values.
                preferenceScreen = getPreferenceScreen();
                preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
                
                // パラメータのUIへの反映
                applyParameterToUI();
                
                // 登録済みの場合サーバーからアイコン画像を取得
                if (mRegistered) {
                    // The header view holding the icon exists only when registered, which is why
                    // this load is guarded by mRegistered.
                    loadStartThumbnailIcon();
                }
                
                // 最初回時チュートリアルを表示
                if (!Fc2Talk.account.isWebsiteMapTutorialFinished()) {
                    showTutorialDialog();
                }
                
                break;
            }
            case REQUEST_REGISTER_SETTING: {
                // 受信パラメータからの設定
                storeWebsiteMap(response);
                
                // Registering changes which preferences are shown, so the activity is rebuilt
                // below instead of updating the current screen.
                isChangedRegisterState = true;
                break;
            }
            case REQUEST_CATEGORY_MASTER: {
                
                // A one-shot listener: it requests the settings once categories are ready and
                // clears itself, so later completions do not repeat the request.
                mCategoryManager.setOnCompleteListener(new WebsiteCategoryManager.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // サイト一覧リクエスト
                        mApiCaller.getWebsiteMapSetting(REQUEST_FIRST_GET_SETTING, WebsiteMapSettingsActivity.this);
                        mCategoryManager.setOnCompleteListener(null);
                    }
                });
                
                // Only the icons for the settings list are prepared, matching the SETTING_LIST
                // icon that applyParameterToUI reads.
                EnumSet<WebsiteCategory.IconType> iconFlags = EnumSet.of(WebsiteCategory.IconType.SETTING_LIST);
                
                mCategoryManager.setupCategories(response, iconFlags);
                break;
            }
            case REQUEST_DELETE_SETTING: {
                // After deletion the locally stored settings are cleared and the activity
                // restarts, so it reloads in the unregistered state.
                isChangedRegisterState = true;
                Fc2Talk.account.clearWebsiteMapSetting();
                break;
            }
            default: {
                // Unknown codes are only logged; the view still returns to normal below.
                final String illegalStr = "Invalid REQUEST CODE: " + requestCode;
                Logger.e(illegalStr);
                break;
            }
            }
            
            if (preferenceScreen != null) {
                preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
            
            if (isChangedRegisterState) {
                // アクティビティを再作成
                finish();
                startActivity(new Intent(this, WebsiteMapSettingsActivity.class));
            } else {
                switchViews(VIEW_MODE_NORMAL);
            }
        }
    }

    /**
     * Shows an error toast and returns the screen to normal unless the activity is already
     * finishing. A failed registration also clears the locally stored site settings. The message
     * comes from ErrorHandler when the response carries an exception, and is a generic
     * critical-error string otherwise.
     */
    @Override
    public void onException(int requestCode, Response response) {
        
        Logger.e("onException()");
        
        if (!isFinishing()) {
            
            String message;
            
            if (requestCode == REQUEST_REGISTER_SETTING) {
                Fc2Talk.account.clearWebsiteMapSetting();
            }
            
            if (response != null && response.getException() != null) {
                message = ErrorHandler.getDialogMessage(this, response.getException());
            } else {
                message = getString(R.string.error_critical);
            }
            
            showErrorDialog(message);
            switchViews(VIEW_MODE_NORMAL);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight; switchViews clears the flag when the
        // screen returns to normal.
        if (!mBackCancel) {
            super.onBackPressed();
        }
    }

    /**
     * Builds the preference screen from XML after the settings response is stored, so mRegistered
     * is settled for this instance. Title and URL get validators that the XML cannot express. When
     * registered, it adds a header with the tappable icon and a footer with the delete button.
     * Each known element gets this click listener and is removed or kept according to its
     * visibility rules. Finally the change listener is registered.
     */
    private void initializeUI() {
        
        addPreferencesFromResource(R.xml.websitemap_settings);
        
        // RegularExpressionで設定できない類の入力チェッカーの設定
        {
            String titleKey = getString(SettingElements.TITLE.keyId());
            Preference titlePreference = findPreference(titleKey);
            ((CountableEditTextPreference)titlePreference).setValidater(sNameValidater);
            
            String urlKey = getString(SettingElements.URL.keyId());
            Preference urlPreference = findPreference(urlKey);
            ((CountableEditTextPreference)urlPreference).setValidater(sUrlValidater);
        }
        
        if (mRegistered) {
            // Headerの追加
            Context context = Fc2Talk.account.getContext();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // android.R.id.list is the ListView the preference activity draws into, so the header
            // and footer scroll with the preferences.
            ListView list = (ListView)findViewById(android.R.id.list);
            
            {
                mListHeaderView = inflater.inflate(R.layout.websitemap_setting_header, null);
                list.addHeaderView(mListHeaderView);
                
                // アイコン画像選択リスナー登録
                ImageView icon = (ImageView)mListHeaderView.findViewById(R.id.image_my_icon);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        Logger.d("onClick(" + getResources().getResourceEntryName(id) + ") called");
                        // Starts the pick step. Its result arrives in onActivityResult under
                        // REQUEST_PICK_IMAGE and leads to the crop step.
                        ThumbnailPick.startPickImage(WebsiteMapSettingsActivity.this, REQUEST_PICK_IMAGE);
                    }
                });
            }
            
            // Footerの追加
            {
                View footerView = inflater.inflate(R.layout.websitemap_setting_footer, null);
                Button button = (Button)footerView.findViewById(R.id.btn_websitemap_remove);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirmDialog();
                    }
                });
                
                list.addFooterView(footerView);
            }
        }
        
        // For example, when not registered only REGISTER and HELP stay; when registered, every
        // element except REGISTER stays.
        for (SettingElements element : SettingElements.values()) {
            String key = getString(element.keyId());
            Preference preference = findPreference(key);
            // Elements absent from the XML, or already removed along with an emptied group, give
            // null and are skipped.
            if (preference != null) {
                
                preference.setOnPreferenceClickListener(this);
                
                if (!mRegistered && !element.isEnableNotRegistered()) {
                    // 未登録時に表示しない
                    removePreference(getPreferenceScreen(), key);
                } else if (mRegistered && !element.isEnableRegistered()) {
                    // 登録済み時に表示しない
                    removePreference(getPreferenceScreen(), key);
                } else {
                    // 要素の有効・無効を決定
                    preference.setEnabled(element.isEnable());
                }
            }
        }
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
    }
    
    /**
     * ヘルプWEBページ起動
     */
    private void startHelpView() {
        // Opens the help page in the in-app web view with a fixed title and the no_reload flag.
        int titleId = R.string.websitemap_help;
        Uri uri = getHelpUri();
        
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setData(uri);
        intent.putExtra("extra_title", titleId);
        intent.putExtra("no_reload", true);
        startActivity(intent);
    }
    
    /**
     * 地図上の位置を選択する
     */
    private void startMapView() {
        // Passes the site's id and current position to the map screen. The chosen position comes
        // back in onActivityResult under ACTIVITY_MAP.
        WebsiteOnMap site = findWebsiteByID(mEdittingWebsiteId);
        String id = Integer.toString(site.getId());
        double latitude = site.getLatitude();
        double longitude = site.getLongitude();
        
        Intent intent = new Intent(this, WebsiteMapLocationMapActivity.class);
        intent.putExtra("ID", id);
        intent.putExtra("LATITUDE", latitude);
        intent.putExtra("LONGITUDE", longitude);
        
        startActivityForResult(intent, ACTIVITY_MAP);
    }
    
    /**
     * 現在登録中のサイト設定を削除リクエスト
     * @param websiteId
     */
    private void requestDeleteSetting(int websiteId) {
        
        Logger.d("requestDeleteSetting()");
        
        // The delete call is made only when a site is registered, and the view then stays busy
        // until the reply.
        if (mRegistered) {
            mApiCaller.deleteWebsiteMapSetting(REQUEST_DELETE_SETTING, this, websiteId);
            switchViews(VIEW_MODE_REQUESTING);
        }
    }
    
    private void showErrorDialog(String message) {
        
        // Errors are shown as a short toast rather than a dialog, and a null message shows
        // nothing.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showDeleteConfirmDialog() {
        
        // Only the positive button deletes the site being edited; the negative button just closes
        // the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.dlg_title_del_confirm))
            .setMessage(getString(R.string.warn_delete_account))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.d("onClick");
                    requestDeleteSetting(mEdittingWebsiteId);
                }
            })
            .setNegativeButton(R.string.no, null)
            .create();
        
        dialog.setOwnerActivity(this);
        dialog.show();
    }
    
    /**
     * Toggles between idle and busy. Busy mode disables the list, shows the progress overlay and
     * blocks the back key, and idle mode undoes all three. Unknown modes change nothing.
     */
    private void switchViews(int mode) {
        
        View list = findViewById(android.R.id.list);
        switch (mode) {
        case VIEW_MODE_NORMAL: {
            list.setEnabled(true);
            mProgress.setVisibility(View.GONE);
            mBackCancel = false;
            break;
        }
        case VIEW_MODE_REQUESTING: {
            list.setEnabled(false);
            mProgress.setVisibility(View.VISIBLE);
            mBackCancel = true;
            break;
        }
        default: {
            break;
        }
        }
    }
    
    /**
     * サーバーより取得したパラメータをUIに反映する
     */
    private void applyParameterToUI() {
        
        // An unregistered screen has no title, URL, suspend, location or category preferences,
        // since initializeUI removed them, so there is nothing to fill in.
        if (!mRegistered) {
            return;
        }
        
        WebsiteOnMap site = findWebsiteByID(mEdittingWebsiteId);
        
        {// サイト名
            String titleKey = getString(SettingElements.TITLE.keyId());
            Preference titlePreference = findPreference(titleKey);
            String title = site.getTitle();
            titlePreference.setSummary(title);
        }
        
        {// URL
            String urlKey = getString(SettingElements.URL.keyId());
            Preference urlPreference = findPreference(urlKey);
            String url = site.getUrl();
            urlPreference.setSummary(url);
        }
        
        {// 公開状態
            String suspendKey = getString(SettingElements.SUSPEND.keyId());
            CheckBoxPreference suspendPreference = (CheckBoxPreference)findPreference(suspendKey);
            // The checkbox shows suspended, which is the inverse of the site's enabled flag.
            suspendPreference.setChecked(!site.isEnable());
        }
        
        {// 緯度・経度
            LatLng pos = new LatLng(site.getLatitude(), site.getLongitude());
            if (pos != null) {
                String locationKey = getString(SettingElements.LOCATION.keyId());
                Preference locationPreference = findPreference(locationKey);
                // Latitude and longitude are formatted with the latlng_format resource string.
                String locationSummary = String.format(getString(R.string.latlng_format), pos.latitude, pos.longitude);
                locationPreference.setSummary(locationSummary);
            }
        }
        
        {// カテゴリ 
            String categoryKey = getString(SettingElements.CATEGORY.keyId());
            WebsiteCategoryPreference categoryPreference = (WebsiteCategoryPreference)findPreference(categoryKey);
            WebsiteCategory category = mCategoryManager.findCategoryById(site.getCategoryId());
            // A category id unknown to the category manager leaves the category summary and icon
            // as they were.
            if (category != null) {
                categoryPreference.setSummary(category.getName());
                categoryPreference.setIconBitmap(category.getIcon(WebsiteCategory.IconType.SETTING_LIST));
            }
        }
    }
    
    /**
     * Downloads the server thumbnail into the header icon through Volley's ImageLoader, showing
     * the default website thumbnail while loading and on error. A URL that fails validation skips
     * the download and leaves the header image as the layout sets it.
     */
    private void loadStartThumbnailIcon() {
        // 起動時にサーバーのサムネイルを取得
        WebsiteOnMap site = findWebsiteByID(mEdittingWebsiteId);
        
        String url = site.getThumbnailUrl();
        if (sUrlValidater.isValid(url)) {
            ImageView iconView = (ImageView)mListHeaderView.findViewById(R.id.image_my_icon);
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iconView,
                    R.drawable.popup_default_thumb_website, R.drawable.popup_default_thumb_website);
            
            mImageLoader.get(url, listener);
        }
    }
    
    /**
     * Sends one field of the edited site to the server. Params always start with wsId, so a size
     * above 1 means a field was added. THUMB_URL adds nothing to params but passes the local image
     * URI. Example: SUSPEND on a disabled site gives wsId plus disabled=1, size 2, and is sent,
     * while REGISTER or HELP leave only wsId and nothing is sent. The reply returns as
     * REQUEST_SEND_SETTING and refreshes the summaries.
     */
    private void sendWebsiteMapSetting(SettingElements elem) {
        if (elem == null) { return; }
        
        Bundle params = new Bundle();
        WebsiteOnMap site = findWebsiteByID(mEdittingWebsiteId);
        params.putInt("wsId", mEdittingWebsiteId);
        Uri thumbLocalUri = null;
        
        switch (elem) {
        case TITLE: {
            String title = site.getTitle();
            params.putString("title", title);
            break;
        }
        case URL: {
            String url = site.getUrl();
            params.putString("siteUrl", url);
            break;
        }
        case THUMB_URL: {
            thumbLocalUri = site.getThumbnailLocalUri();
            break;
        }
        case SUSPEND: {
            params.putInt("disabled", site.isEnable() ? 0 : 1);
            break;
        }
        case CATEGORY: {
            int categoryId = site.getCategoryId();
            params.putInt("wscId", categoryId);
            break;
        }
        case LOCATION: {
            double lat = site.getLatitude();
            double lng = site.getLongitude();
            params.putDouble("lat", lat);
            params.putDouble("lng", lng);
            break;
        }
        default: {
            break;
        }
        }
        
        // wsId以外に送信する値がある場合のみ送信
        if (1 < params.size() || thumbLocalUri != null) {
            mApiCaller.updateWebsiteMapSetting(REQUEST_SEND_SETTING, this, params, thumbLocalUri);
        }
    }
    
    /**
     * Shows the help page inside a non-cancelable dialog, loaded in a WebView with headers
     * carrying the account's token, UUID, API version and device info. Only the OK button marks
     * the tutorial finished, so until it is pressed the dialog appears again on each start-up
     * settings load. An IllegalStateException during setup is swallowed, and then no dialog is
     * shown.
     */
    private void showTutorialDialog() {
        
        try {
            Uri uri = getHelpUri();
            
            WebView webView = new WebView(this);
            
            Account account = Fc2Talk.account;
            Bundle headerArgs = new Bundle();
            headerArgs.putString("secret_token", account.getSecretToken());
            headerArgs.putString("talk_uuid", account.getUuid());
            headerArgs.putString("talk_api", String.valueOf(API_VERSION));
            headerArgs.putString("X-Talk-Device-Info", ApiCaller.getDeviceInfo(account));
            
            Map<String, String> httpHeaders = Request.createHeaders(headerArgs, null);
            
            webView.loadUrl(uri.toString(), httpHeaders);
            
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.websitemap_help))
                .setView(webView)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // チュートリアル表示完了をマークする
                        Fc2Talk.account.setWebsiteMapTutorialFinished(true);
                    }
                })
                .create();
            
            dialog.setOwnerActivity(this);
            dialog.show();
        } catch (IllegalStateException e) {
            // do nothing
        }
    }
    
    /**
     * Resolves the help URL resource string through Servers.getApiUri; both the help screen and
     * the tutorial use it.
     */
    private Uri getHelpUri() {
        int urlId = R.string.websitemap_web_help_url;
        
        return Servers.getApiUri(getString(urlId));
    }

    /**
     * サーバーから受け取ったWebsiteMapのパラメータ情報を蓄積する.
     * @param response
     */
    private void storeWebsiteMap(Response response) {
        // Replaces the local site list with the response's data array and stores it in the
        // account. The first entry becomes both the site being edited and the account's active
        // site. An empty array only sets mRegistered false and keeps the old list and id. On a
        // JSON error mRegistered stays false, because it was reset before the loop, while the list
        // may hold the entries parsed so far.
        JSONArray dataArray = response.getJsonArray("data");
        
        int dataNum = dataArray.length();
        if (dataNum > 0) {
            try {
                Account account = Fc2Talk.account;
                
                mRegistered = false;
                mWebsiteList.clear();
                WebsiteOnMap site;
                for (int i = 0; i < dataNum; ++i) {
                    site = new WebsiteOnMap();
                    // サーバーから取得する入力パラメータのセット
                    site.setMySiteParams(dataArray.getJSONObject(i));
                    mWebsiteList.add(site);
                }
                
                account.setWebsiteMapSites(mWebsiteList.toArray(new WebsiteOnMap[0]));
                
                // 登録済みか否か
                mRegistered = (dataNum > 0) ? true : false;
                
                WebsiteOnMap active = mWebsiteList.get(0);
                mEdittingWebsiteId = active.getId();
                account.setActiveWebsiteMapSite(active);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mRegistered = false;
        }
    }
    
    /**
     * Maps a preference key back to its element by comparing it with each element's key string.
     * Keys of other preferences give null, which the change listener then ignores.
     */
    private SettingElements findElementsByKey(String key) {
        for (SettingElements elements : SettingElements.values()) {
            String keyStr = getString(elements.keyId());
            if (key.equals(keyStr)) {
                return elements;
            }
        }
        return null;
    }
    
    /**
     * Linear search by id. It logs and returns null when no site matches, for example before any
     * settings response, when the id is still 0 and the list is empty.
     */
    private WebsiteOnMap findWebsiteByID(int id) {
        for (WebsiteOnMap site : mWebsiteList) {
            if (id == site.getId()) {
                return site;
            }
        }
        Logger.e("Can't find active website! : " + id);
        return null;
    }
    
    /**
     * Each element pairs a screen item with its preference key resource and decides when the item
     * is visible. LOCATION is keyed by the latitude preference key.
     */
    private enum SettingElements {
        REGISTER(R.string.pref_key_websitemap_register),
        TITLE(R.string.pref_key_websitemap_title),
        URL(R.string.pref_key_websitemap_url),
        THUMB_URL(R.string.pref_key_websitemap_thumbnail_url),
        SUSPEND(R.string.pref_key_websitemap_suspend),
        LOCATION(R.string.pref_key_websitemap_latitude),
        CATEGORY(R.string.pref_key_websitemap_category),
        HELP(R.string.pref_key_websitemap_help),
        ;
        
        private int mKeyId;
        
        SettingElements(int keyStrId) {
            mKeyId = keyStrId;
        }
        
        public int keyId() {
            return mKeyId;
        }
        
        @SuppressWarnings("unused")
        public boolean isEnable() {
            switch (this) {
            case REGISTER:
            case TITLE:
            case URL:
            case THUMB_URL:
            case SUSPEND:
            case LOCATION:
            case CATEGORY:
            case HELP:
                return true;
            default:
                return true;
            }
        }
        
        /**
         * Once registered, every item except REGISTER is shown.
         */
        public boolean isEnableRegistered() {
            switch (this) {
            case REGISTER:
                return false;
            default:
                return true;
            }
        }
        
        /**
         * Before registration only REGISTER and HELP are shown.
         */
        public boolean isEnableNotRegistered() {
            switch (this) {
            case REGISTER:
            case HELP:
                return true;
            default:
                return false;
            }
        }
    }
    
    /**
     * URL有効性チェック
     */
    private static UrlValidater sUrlValidater = new UrlValidater();
    
    /**
     * Boardのタイトル有効性チェック
     */
    private static CountableEditTextPreference.Validater sNameValidater 
        = new CountableEditTextPreference.Validater() {
            
            // Uses the same name rule as the change listener, so the edit dialog rejects titles
            // that the listener would not store anyway.
            @Override
            public boolean isValid(Editable editable) {
                String oldName = editable.toString();
                return Account.isValidName(oldName);
            }
            
            // Supplies the error text for the current input, taken from the account's name rules.
            @Override
            public String getErrorMessage(Context context, Editable editable) {
                String oldName = editable.toString();
                return Account.getNameErrorMessage(context, oldName);
            }
        };
}
