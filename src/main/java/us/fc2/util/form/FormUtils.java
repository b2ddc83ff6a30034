package us.fc2.util.form;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Describes the device, the system and the app in short text for support forms.
 */
public final class FormUtils {

    private FormUtils() {
    }

    /**
     * @return the default locale's country code, such as "JP".
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * @return the default locale's language code, such as "ja".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return manufacturer and model.
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @return the Android release and API level.
     */
    public static String getAndroidInfo() {
        return "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * @return package name, version name and version code.
     */
    public static String getAppInfo(Context context) {
        String name = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(name, 0);
            return name + " " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }

    /**
     * @return the display size in pixels and its density.
     */
    public static String getDisplayInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels + " (" + dm.densityDpi + " dpi)";
    }

    /**
     * @return the id of the default input method, or "unknown".
     */
    public static String getImeInfo(Context context) {
        String ime = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        return ime == null ? "unknown" : ime;
    }
}
