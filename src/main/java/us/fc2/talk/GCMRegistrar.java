/*
 * Static helpers that keep GCM registration state in a preference file of their own. register gets
 * a registration id off the UI thread, sends it to the server through ApiCaller, and stores it
 * locally; the server callback either records the saved flag with the current app version or
 * clears all three keys on failure. A stored id is reported only while the stored app version
 * matches the current one, and isRegistered also needs the server-saved flag. checkPlayServices
 * checks that Play services can be used before any of this is attempted.
 */
package us.fc2.talk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

public class GCMRegistrar {
    /**
     * Request code for the token call; the callbacks below do not check it.
     */
    private static final int REQUEST_SET_GCM = 0;
    private static final String PREFERENCE_GCM = "GCMRegistrar";
    private static final String PREF_GCM_REGISTER_ID = "register_id";
    private static final String PREF_GCM_REGISTERD_APP_VER = "app_ver";
    private static final String PREF_GCM_SERVER_SAVED = "server_saved";
    /**
     * Created on first use with the context passed then and reused by every later call.
     */
    private static PreferenceProvider sPref = null;
    
    /*
     * Callback interface when Registration complete.
     */
    public interface GCMRegistrationListener {
        public void onRegist(String registeredID);
        public void onError(Exception e);
    }
    
    /*
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows the Play
     * services dialog; any other error shows a toast and closes the app through the activity. Both
     * return false.
     */
    public static boolean checkPlayServices(BaseContentActivity activity) {
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(activity, R.string.error_gcm_unsupported, Toast.LENGTH_SHORT).show();
                activity.finishMyApplication();
            }
        } else {
            result =  true;
        }
        return result;
    }
    
    /*
     * Registration for GCM.
     * Asynchronous registration with GCM service.
     */
    public static void register(
            final Context context,
            final GCMRegistrationListener listener,
            final String senderId) {
        Logger.d("start GCM Register");
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Only IOException is caught and passed to the listener's onError; in that case the id is
        // neither sent nor stored.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                Exception ex = null;
                try {
                    String regid = gcm.register(senderId);
                    // Send the registration ID to the server.
                    sendRegistrationIdToBackend(context, regid);
                    // Persist the regID.
                    storeRegistrationId(context, regid);
                } catch (IOException e) {
                    // Pass the error on to the listener.
                    ex = e;
                }
                return ex;
            }
            
            @Override
            protected void onPostExecute(Exception ex) {
                if (listener != null) {
                    if (ex == null) {
                        // The id is read back through getRegistredId, so the listener gets ""
                        // until setRegisteredOnServer has written the current app version.
                        listener.onRegist(getRegistredId(context));
                    } else {
                        listener.onError(ex);
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * A failed server call clears the stored id, version and flag; success stores the flag
     * together with the current app version.
     */
    private static void sendRegistrationIdToBackend(final Context context, String regid) {
        ApiCaller api = new ApiCaller(Fc2Talk.account);
        api.setGcmToken(REQUEST_SET_GCM,
                new RequestCallback() {
                    @Override
                    public void onException(int requestCode, Response response) {
                        unregister(context);
                    }

                    @Override
                    public void onCallFinished(int requestCode, Response response) {
                        setRegisteredOnServer(context, true);
                    }
                },
                regid);
    }

    private static void storeRegistrationId(Context context, String regid) {
        getPreference(context).writeString(PREF_GCM_REGISTER_ID, regid);
    }

    private static PreferenceProvider getPreference(Context context) {
        if (sPref != null) {
            return sPref;
        }
        sPref = new PreferenceProvider(context, PREFERENCE_GCM);
        return sPref;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
      // The version code of this app's own package; the checked lookup error is rethrown as a
      // RuntimeException so callers need not handle it.
      try {
        PackageInfo packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        throw new RuntimeException("Could not get package name: " + e);
      }
    }

    private static String getRegistredId(Context context) {
        PreferenceProvider pref = getPreference(context);
      String registrationId = pref.readString(PREF_GCM_REGISTER_ID, "");
      // readString defaults to "", so a missing id returns "" without the version check.
      if (registrationId.isEmpty()) {
          return "";
      }
      // Check if app was updated; if so, it must clear the registration ID
      // since the existing regID is not guaranteed to work with the new
      // app version.
      int registeredVersion = pref.readInt(PREF_GCM_REGISTERD_APP_VER, -1);
      int currentVersion = getAppVersion(context);
      if (registeredVersion != currentVersion) {
          return "";
      }
      Logger.d("GCM Registration ID: " + registrationId);
      return registrationId;
    }

    /**
     * Clears only the three local keys; it makes no GCM or server call.
     */
    public static void unregister(Context context) {
      PreferenceProvider pref = getPreference(context);
      pref.clear(PREF_GCM_REGISTER_ID);
      pref.clear(PREF_GCM_REGISTERD_APP_VER);
      pref.clear(PREF_GCM_SERVER_SAVED);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
      PreferenceProvider pref = getPreference(context);
      pref.writeBoolean(PREF_GCM_SERVER_SAVED, flag);
      // The version is written even when flag is false; getRegistredId compares against it.
      pref.writeInt(PREF_GCM_REGISTERD_APP_VER, getAppVersion(context));
    }

    public static boolean isRegisteredOnServer(Context context) {
      return getPreference(context).readBoolean(PREF_GCM_SERVER_SAVED, false);
    }
    
    /**
     * True only when a stored id matches the current app version and the server-saved flag is set.
     */
    public static boolean isRegistered(Context context) {
        return !getRegistredId(context).isEmpty() && isRegisteredOnServer(context);
    }
}
