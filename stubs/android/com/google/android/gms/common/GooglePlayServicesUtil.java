// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil), written from the app's calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Play services availability: the stand-ins in this build are always available. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** ConnectionResult.SUCCESS: the stand-ins are part of the app. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the problem (missing, outdated, disabled or invalid service). */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** A dialog that names the problem; requestCode is unused since nothing can be installed here. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The licence text of the Play services code in this build. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "This build has no Google Play services code: maps, location, analytics and messaging are"
                + " stand-ins that are part of the app.";
    }
}
