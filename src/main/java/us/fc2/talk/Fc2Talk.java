/*
 * Sets up process-wide state once per process: onCreate registers the server endpoints, installs
 * the crash handler, deletes two old databases, opens the account and each database helper into
 * public static fields, and only then sets created to true. Other code reads those static fields
 * directly, so they stay null until onCreate gets past the database block. A SQLiteException there
 * returns early with created left false. sThis and the tracker map are also set late in onCreate,
 * so getStaticContentResolver and getTracker depend on a completed start.
 */
package us.fc2.talk;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import us.fc2.net.Servers;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.EmoticonsDatabase;
import us.fc2.talk.data.GeoHexDatabase;
import us.fc2.talk.data.ImageCacheDatabase;
import us.fc2.talk.data.InvitationDatabase;
import us.fc2.talk.data.SendAddressDatabase;
import us.fc2.talk.data.TalkDatabase;
import us.fc2.talk.data.WebsiteCategoryManager;
import us.fc2.util.BitmapCache;
import us.fc2.util.Logger;
import us.fc2.util.SimpleEncrypter;

public class Fc2Talk extends Application {

    public static final int CURRENT_LICENCE_AGREEMENT_VERSION = 2;

    /**
     * Becomes true only at the very end of onCreate, so callers can check it to know whether the
     * static databases below were opened.
     */
    public static boolean created = false;
    /**
     * Defaults to false and is overwritten in onCreate from the us.fc2.talk.stray manifest
     * meta-data entry.
     */
    public static boolean strayCat = false;

    /**
     * Each path nests under the previous one: /FC2, then /FC2/talk, then /FC2/talk/downloads and
     * /FC2/talk/.image.
     */
    public static final String WORKING_DIR = "/FC2";
    public static final String FC2_TALK_DIR = WORKING_DIR + "/talk";
    public static final String DOWNLOAD_DIR = FC2_TALK_DIR + "/downloads";
    public static final String IMAGE_DIR = FC2_TALK_DIR + "/.image";

    public static Account account;
    public static ImageCacheDatabase imageCache;
    public static BitmapCache cache;
    public static WebsiteCategoryManager websiteCategoryManager;

    public static InvitationDatabase invitation;
    public static TalkDatabase talk;
    public static EmoticonsDatabase emoticons;
    public static GeoHexDatabase geoHex;
    public static SendAddressDatabase sendAddress;

    /**
     * resetDatabases clears the helpers for these same four names but does not read this array.
     */
    public static String[] sDeleteDbNames = {"invitation.db", "talk.db", "geohex.db", "sendAddress.db"};

    private static Fc2Talk sThis;

    /**
     * Kept only in encoded form; getPublicKey passes it through SimpleEncrypter.decrypt on every
     * call.
     */
    private static final String PUBLIC_KEY = "od7n47e6jrNNMW5Zq90uNmbvVdr2NtJe0D387DpA4tMu4sWXaJDB9KRqnPTp9UWKXo0eYpPN9WtptcSLZCAn+gemvfCjUKwnpxhL6+fdoubQEkOBze6SkgFl+fcZwi5qkWePL+g8U5CuW6PK+BcbMD1XNQkmT5+c01s8l4WO0Hi64Cv9QTEmrczAB7Mp7qE8fzgWm5hzOCNE+aAuWbRS48jV/L9b9wBe5dGKxnj7L0cUrJn2fEtjmuvFhqEZFtm11QKq1hwvIuwwafVSa/vMb2Hdm5eTfNAbawk4ymANC4dsegXf+E3jH8QaaXe+QyfudfjBuyatqSDHK9W0I1ZN+He09Bm0YS8MeFUO1ePQUZbl3zqEILAPNIeg601UaCUKWz1WnNCtV6cXB8mP2q3YFs6kgCeik4hvnUagcPPcuSzyspyMy7/KRcHK/ZXoUz0l+0Ad0q8fmdHoPheGDTmzi5Uo+DWOAdIIw7p1eZu3BoHLb/4u7J8iore+JJ4ccOE1VxRxU4M+/cHZBYchVw/Mrg==";

    public static final String MATCH_URL = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";

    /**
     * Filled once near the end of onCreate; getTracker returns null for any name not put here.
     */
    private static HashMap<TrackerName, Tracker> mTrackers;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("+ onCreate()");

        // Servers register
        Servers.init(getString(R.string.server_api), getString(R.string.server_websocket));

        // Wraps the previous default handler rather than replacing it, so crashes still reach it
        // with device details added.
        Thread.setDefaultUncaughtExceptionHandler(
                new Fc2UncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

        // Backup talk.db. OK to fail
        if (isDebuggable()) {
            try {
                // Copies talk.db before any helper opens it; any failure is swallowed so startup
                // continues.
                backupDbFile("talk.db");
            } catch (Exception e) {
            }
        }

        // Remove old database
        this.deleteDatabase("invitation.db");
        // Both files are deleted on every launch, before the helpers below are constructed.
        this.deleteDatabase("emoticons.db");

        account = Account.newInstance(this);

        try {
            imageCache = new ImageCacheDatabase(this);
            cache = new BitmapCache();
            invitation = new InvitationDatabase(this);
            // Opened under the file name talk.db with version argument 7.
            talk = new TalkDatabase(this, "talk.db", null, 7);
            emoticons = EmoticonsDatabase.getInstance(this);
            geoHex = new GeoHexDatabase(this);
            sendAddress = new SendAddressDatabase(this);
        } catch (SQLiteException ex) {
            // An open failure skips everything after this point, so sThis and mTrackers stay unset
            // along with the remaining fields.
            created = false;
            return;
        }

        // Clear all data of group, contact
        talk.deleteGroups(null, null);
        // Groups are all removed, while contacts are removed only where is_hidden is not 1, so
        // hidden contacts survive a restart.
        talk.deleteContacts("is_hidden!=1", null);

        websiteCategoryManager = new WebsiteCategoryManager();

        // Clear temporary id and uuid
        account.clearTempId();
        // Cleared on each start so no temporary id or uuid carries over from an earlier run.
        account.clearTempUuid();

        // Request a location update for a registered account
        if (account.getUuid() != null) {
            // Sent only for an account that already has a uuid.
            Intent intent = new Intent("us.fc2.talk.LOCATION_UPDATE");
            sendBroadcast(intent);
        }

        // StrayCat flag
        ApplicationInfo appliInfo = null;
        try {
            appliInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // The manifest value is used when present; otherwise the current strayCat value, false, is
        // kept.
        strayCat = appliInfo.metaData.getBoolean("us.fc2.talk.stray", strayCat);
        Logger.i("StrayCat flag = " + strayCat);

        // Stored only after the databases opened; getStaticContentResolver throws until this
        // point.
        sThis = this;

        // Release版のみCrashlyticsを有効にする
        if (!Fc2Talk.isDebuggable()) {
            // Crashlytics receives the locale and, when one is known, the user id before start is
            // called.
            final String currentLocale = Locale.getDefault().toString();
            com.crashlytics.android.Crashlytics.setString("locale", currentLocale);
            if (account.getUserId() != null) {
                com.crashlytics.android.Crashlytics.setUserIdentifier(account.getUserId());
            }
            com.crashlytics.android.Crashlytics.start(this);
        }

        // Initialize google analytics
        mTrackers = new HashMap<>();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The tracking id comes from the ga_trackingId string resource.
        mTrackers.put(TrackerName.APP_TRACKER, analytics.newTracker(getString(R.string.ga_trackingId)));

        created = true;
    }

    @Override
    public void onTerminate() {
        Logger.i("+ onTerminate()");
    }

    /**
     * Empties four of the helpers and leaves emoticons and imageCache untouched; it needs a
     * completed onCreate, since otherwise the static fields are null.
     */
    public void resetDatabases() {
        invitation.clear();
        talk.clear();
        geoHex.clear();
        sendAddress.clear();
    }

    /**
     * Gives code without a Context access to the ContentResolver; it throws Fc2TalkException with
     * code 0 until onCreate has stored sThis.
     */
    public static ContentResolver getStaticContentResolver() throws Fc2TalkException {
        if (sThis == null) {
            throw new Fc2TalkException(0, "Before initialized Application Class Context.");
        }
        return sThis.getContentResolver();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void backupDbFile(String fileName) throws Exception {

        try {
            File backupPath = getExternalFilesDir("databases");
            backupPath.mkdir();

            File out = new File(backupPath, fileName);
            File in = getDatabasePath(fileName);

            Logger.d("BackupDatabase: " + out.toString());

            BufferedInputStream input = null;
            BufferedOutputStream output = null;
            try {
                input = new BufferedInputStream(new FileInputStream(in));
                output = new BufferedOutputStream(new FileOutputStream(out));
                byte[] buff = new byte[4096];
                int length;
                // read returns -1 at end of stream, which ends the loop.
                while ((length = input.read(buff)) >= 0) {
                    output.write(buff, 0, length);
                }
            } catch (FileNotFoundException e) {
                Logger.d(e.toString());
            } catch (IOException e) {
                Logger.d(e.toString());
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }

            Logger.d("Backup done.");
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    @SuppressWarnings("all")
    public static boolean isDebugBuild() { return TextUtils.equals(BuildConfig.BUILD_TYPE, "debug"); }

    @SuppressWarnings("all")
    public static boolean isDebuggable() {
        return false;
    }

    public String getOldPackageName() {
        return getResources().getString(R.string.old_application_package_name);
    }

    public String getOldDevelopPackageName() {
        return getResources().getString(R.string.old_dev_application_package_name);
    }

    /**
     * True only when the app runs under neither old package name and the old release package is
     * installed; the old development name is compared but never looked up.
     */
    public boolean lookupOldVersion() {

        boolean result = false;

        if (getPackageName().equals(getOldPackageName())
                || getPackageName().equals(getOldDevelopPackageName())) {
            result = false;
        } else {
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo(getOldPackageName(), 0);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                // NOP
            }
        }

        return result;
    }

    /**
     * Fills version_format with versionName and versionCode. If the app's own package is not
     * found, it uses "unknown" and "-" instead.
     */
    public String getVersionName() {
        String versionName;
        String versionFormat = getString(R.string.version_format);
        try {
            String packageName = getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = String.format(versionFormat, info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = String.format(versionFormat, "unknown", "-");
        }
        return versionName;
    }

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    public synchronized static Tracker getTracker(TrackerName trackerId) {
        return mTrackers.get(trackerId);
    }

    public static String getPublicKey() {
        return SimpleEncrypter.decrypt(PUBLIC_KEY);
    }
}
