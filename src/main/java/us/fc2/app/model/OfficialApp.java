/*
 * Holds one app entry parsed from a JSON object, plus two facts about the local copy: an installed
 * flag and a local version code. setup never touches these two, so the caller sets them. setup
 * copies each known key only when it is present, so missing keys keep the earlier values or the
 * defaults of 0 and null. hasUpdate then compares the server version code with the local one.
 */
package us.fc2.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialApp {

  private long mAppId = 0;
  private String mAppName = null;
  private String mIconUrl = null;
  private String mLinkUrl = null;
  private String descroption = null;
  private String packageName = null;
  private String mVersionName = null;
  private int mVersionCode = 0;
  private int mMinSdkVersion = 0;
  private String mDownloadUrl = null;
  private String mGooglePlayUrl = null;
  /**
   * This field and mLocalVersionCode come from setters, not from JSON, and hasUpdate reads both.
   */
  private boolean mIsInstalled = false;
  private int mLocalVersionCode = 0;

  /**
   * getLong and getInt throw JSONException when a present key holds a value that is not a number.
   * Fields assigned before that key keep their new values, so a failed setup can leave the object
   * partly filled.
   */
  public void setup(JSONObject object) throws JSONException {
    String json = "official_id";
    if (object.has(json)) {
      mAppId = object.getLong(json);
    }

    json = "app_name";
    if (object.has(json)) {
      mAppName = object.getString(json);
    }

    json = "app_icon";
    if (object.has(json)) {
      mIconUrl = object.getString(json);
    }

    json = "app_url";
    if (object.has(json)) {
      mLinkUrl = object.getString(json);
    }

    json = "app_desc";
    if (object.has(json)) {
      descroption = object.getString(json);
    }

    json = "package_name";
    if (object.has(json)) {
      packageName = object.getString(json);
    }

    json = "version_name";
    if (object.has(json)) {
      mVersionName = object.getString(json);
    }

    // This is the server-side number that hasUpdate compares with mLocalVersionCode.
    json = "version_code";
    if (object.has(json)) {
      mVersionCode = object.getInt(json);
    }

    json = "min_sdk_version";
    if (object.has(json)) {
      mMinSdkVersion = object.getInt(json);
    }

    json = "download_path";
    if (object.has(json)) {
      mDownloadUrl = object.getString(json);
    }

    json = "google_play_path";
    if (object.has(json)) {
      mGooglePlayUrl = object.getString(json);
    }
  }

  public long getAppId() {
    return mAppId;
  }

  public void setAppId(long appId) {
    this.mAppId = appId;
  }

  public String getAppName() {
    return mAppName;
  }

  public void setAppName(String appName) {
    this.mAppName = appName;
  }

  public String getIconUrl() {
    return mIconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.mIconUrl = iconUrl;
  }

  public String getLinkUrl() {
    return mLinkUrl;
  }

  public void setLinkUrl(String linkUrl) {
    this.mLinkUrl = linkUrl;
  }

  public String getDescroption() {
    return descroption;
  }

  public void setDescroption(String descroption) {
    this.descroption = descroption;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getVersionName() {
    return mVersionName;
  }

  public int getVersionCode() {
    return mVersionCode;
  }

  public void setVersionCode(int versionCode) {
    this.mVersionCode = versionCode;
  }

  public int getMinSdkVersion() {
    return mMinSdkVersion;
  }

  public void setMinSdkVersion(int minSdkVersion) {
    this.mMinSdkVersion = minSdkVersion;
  }

  public String getDownloadUrl() {
    return mDownloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.mDownloadUrl = downloadUrl;
  }

  public String getGooglePlayUrl() {
    return mGooglePlayUrl;
  }

  public void setGooglePlayUrl(String googlePlayUrl) {
    this.mGooglePlayUrl = googlePlayUrl;
  }

  public boolean isInstalled() {
    return mIsInstalled;
  }

  public void setInstalled(boolean isInstalled) {
    this.mIsInstalled = isInstalled;
  }

  public int getLocalVersionCode() {
    return mLocalVersionCode;
  }

  public void setLocalVersionCode(int localVersionCode) {
    this.mLocalVersionCode = localVersionCode;
  }

  /**
   * Returns true only when the app is installed and the local code is strictly lower. For example,
   * local 3 and server 5 gives true, while local 5 and server 5 gives false. When the app is not
   * installed, both codes are ignored and the result is false.
   */
  public boolean hasUpdate() {
    boolean ret = false;

    if (mIsInstalled) {
      if (mLocalVersionCode < mVersionCode) {
        ret = true;
      }
    } else {
      ret = false;
    }

    return ret;
  }
}
