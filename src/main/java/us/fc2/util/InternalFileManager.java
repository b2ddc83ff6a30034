package us.fc2.util;

import android.content.Context;

/**
 * Helpers for files in the app's private files folder (Context.openFileOutput).
 */
public final class InternalFileManager {

    private InternalFileManager() {
    }

    /**
     * @return true when the private file of that name exists.
     */
    public static boolean isExist(Context context, String filename) {
        return context.getFileStreamPath(filename).exists();
    }
}
