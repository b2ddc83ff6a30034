/*
 * Receives a version check's result code, update URL and description text.
 */
package com.fc2.util.versioncheck;

public interface VersionCheckCallback {

    public void onComplete(int result, String updateUrl, String description);

}
