/*
 * Builds a Volley string request, POST unless a method is given, whose form parameters come from
 * one map. The caller fills that map with putParam before the queue reads it through getParams. A
 * non-empty stored preference value is put under key "a" at construction, so a later putParam with
 * that key replaces it. getUrl and getParams only log what they return.
 */
package us.fc2.app.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import us.fc2.talk.R;
import us.fc2.util.PreferenceProvider;

public class AppsRequest extends StringRequest {

  private static final String LOG_TAG = "AppRequest";

  /**
   * getParams returns this same map rather than a copy, so any putParam made before the queue
   * reads the parameters is sent.
   */
  private Map<String, String> mParams = new HashMap<String, String>();

  public AppsRequest(int method, String url, Response.Listener<String> listener,
      Response.ErrorListener errorListener, Context context) {
    super(method, url, listener, errorListener);

    PreferenceProvider pref = new PreferenceProvider(context);
    // An empty default stands for no stored value, and TextUtils.isEmpty treats null the same way,
    // so no "a" parameter is added in either case.
    String fcu = pref.readString(R.string.pref_key_fcu, "");

    if (!TextUtils.isEmpty(fcu)) {
      mParams.put("a", fcu);
    }
  }

  public AppsRequest(String url, Response.Listener<String> listener,
      Response.ErrorListener errorListener, Context context) {
    this(Method.POST, url, listener, errorListener, context);
  }

  public void putParam(String name, String value) {
    mParams.put(name, value);
  }

  @Override
  public String getUrl() {
    String url = super.getUrl();

    Log.d(LOG_TAG, url);

    return url;
  }

  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    Log.d(LOG_TAG, "# getParams()");

    Set<String> names = mParams.keySet();
    for (String name : names) {
      Log.d(LOG_TAG, name + " : " + mParams.get(name));
    }

    return mParams;
  }
}
