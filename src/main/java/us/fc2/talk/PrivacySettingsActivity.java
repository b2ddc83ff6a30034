/*
 * Lets the user view, set and clear up to three privacy areas (RejectedArea) and keeps them in
 * step with the server through ApiCaller. On creation it fetches the geo settings, and each reply
 * to a fetch or an upload is stored in the account, copied into mRejectedAreas and rebinds the
 * list. A progress bar shows and the list is disabled while a request is pending. Tapping a row
 * opens PrivacyAreaMapActivity with the chosen area and the others, and its result is uploaded; a
 * row's delete button uploads an empty value for that slot. When automatic GPS is on and the last
 * sent position is unknown or inside an area, it takes one fresh fix and sends a true and a
 * displaced position.
 */
package us.fc2.talk;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONException;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Account;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.RejectedArea;
import us.fc2.util.GeocoderUtil;
import us.fc2.util.Logger;

public class PrivacySettingsActivity extends SherlockFragmentActivity implements
        RequestCallback, AdapterView.OnItemClickListener, View.OnClickListener,
        LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    public static final String PREFS_NAME = "privacy_area_preferences";
    /**
     * The length of this array fixes the number of area slots, and getView indexes it by row
     * position, so it must line up with Request.ParamsV2.GPS_REJECT_AREA_LIST.
     */
    private static final int[] sTitles = { R.string.pref_title_privacy_area1,
            R.string.pref_title_privacy_area2, R.string.pref_title_privacy_area3 };

    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_REQUESTING = 1;

    /**
     * Passed to each ApiCaller call and handed back to onCallFinished or onException, where it
     * picks how the reply is handled.
     */
    private static final int REQUEST_GET_GEO_SETTING = 1;
    private static final int REQUEST_UPLOAD_GEO_SETTING = 2;
    private static final int REQUEST_SEND_CURRENT_POS = 3;

    private static final int ACTIVITY_MAP = 1;

    private ListView mList;
    /**
     * One slot per title, and null means the slot is unset. The adapter is given this same array,
     * so getView and onItemClick read the same contents.
     */
    private RejectedArea[] mRejectedAreas = new RejectedArea[sTitles.length];
    private ApiCaller mApiCaller;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_area_settings);
    ActionBar ab = getSupportActionBar();
    ab.setTitle(R.string.privacy_settings);
    ab.setIcon(R.drawable.splash_logo_small);
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ((TextView)findViewById(R.id.text_title_label)).setText(getString(R.string.privacy_title, 2000));
    mList = (ListView) findViewById(android.R.id.list);
    mApiCaller = new ApiCaller(Fc2Talk.account);
    // The list gets no adapter until this reply arrives, because initList runs only from
    // onCallFinished.
    mApiCaller.getGeosetting(REQUEST_GET_GEO_SETTING, this);
    switchViews(VIEW_MODE_REQUESTING);
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  /**
   * コールバック
   */
  @Override
  public void onCallFinished(int requestCode, Response response) {
    Logger.i("+ onCallFinished(int, Response)");
    // A null response counts as a failure and shows the unknown-error dialog.
    if (response == null) {
      onException(requestCode, null);
    } else {
      Logger.d(response.toString());
      switch (requestCode) {
        case REQUEST_GET_GEO_SETTING:
        // Both a fetch and an upload reply are handled as full settings, so the account, the slots
        // and the list are rebuilt after every change.
        case REQUEST_UPLOAD_GEO_SETTING:
          writeMyDataFromServer(response);
          extractRejectedAreas();
          initList();
          break;
        // Sending a position needs no UI change beyond enabling the list again below.
        case REQUEST_SEND_CURRENT_POS:
          break;
        default:
          Logger.e("Invalid REQUEST CODE: " + requestCode);
          break;
      }

      switchViews(VIEW_MODE_NORMAL);
    }
  }

  @Override
  public void onException(int requestCode, Response response) {
    Exception e = null;
    if (response != null) {
      e = response.getException();
    }
    if (e != null) {
      ErrorHandler.getInstance().showErrorDialog(this, e);
    } else {
      // With no exception to show, a generic Fc2TalkException is built that carries the request
      // code.
      ErrorHandler.getInstance().showErrorDialog(this, new Fc2TalkException(requestCode, getResources().getString(R.string.error_common_unknown)));
    }
    switchViews(VIEW_MODE_NORMAL);
  }

  // アカウントの雑音エリア情報をmRejectedAreasに展開
  private void extractRejectedAreas() {
    RejectedArea[] rejectedAreaList = Fc2Talk.account.getGpsRejectArea();
    // Copies at most as many areas as there are slots and clears the rest. For example, 2 server
    // areas fill slots 0 and 1 and leave slot 2 null, while 5 server areas fill only the 3 slots.
    int l = Math.min(mRejectedAreas.length, rejectedAreaList.length);
    int i;
    for (i = 0; i < l; ++i) {
      mRejectedAreas[i] = rejectedAreaList[i];
    }
    l = mRejectedAreas.length;
    for (; i < l; ++i) {
      mRejectedAreas[i] = null;
    }

    Account account = Fc2Talk.account;
    if (account.getGpsAuto()) {
      LatLng pos = Fc2Talk.account.getSentLocation();
      if (pos == null) {
        Contact state = Fc2Talk.talk.getContactByUserId(Fc2Talk.account
            .getUserId());
        // Falls back to the contact's stored coordinates, where a zero in either one means no
        // position. E6 values are divided by 1E6, so 35681236 becomes 35.681236.
        if (state != null && state.getLatitudeE6() != 0
            && state.getLongitudeE6() != 0) {
          pos = new LatLng(state.getLatitudeE6() / 1E6, state.getLongitudeE6() / 1E6);
        }
      }
      // 送信済みの位置が不明か雑音エリア範囲であったら現在位置を再取得
      if (pos == null
          || !LocationUploadService.isLocationSafe(pos, mRejectedAreas)) {
        startCheckLocation();
      }
    }
  }

  // 送信済みの位置情報が雑音エリア範囲内にある場合、位置を再送信
  private void resendLocation(LatLng truePos, LatLng pos) {
    // 位置情報が与えられていなかった場合は現在得られる最新の情報を使う
    if (truePos == null) {
      truePos = Fc2Talk.account.getSentTrueLocation();
    }

    if (pos == null) {
      pos = Fc2Talk.account.getSentLocation();

      if (pos == null) {
        Contact state = Fc2Talk.talk.getContactByUserId(Fc2Talk.account.getUserId());
        if (state != null && state.getLatitudeE6() != 0 && state.getLongitudeE6() != 0) {
          pos = new LatLng(state.getLatitudeE6() / 1E6, state.getLongitudeE6() / 1E6);
          Fc2Talk.account.setSentLocation(pos);
        }
      }
    }
    // もし送信すべき位置が雑音エリア範囲内だったら再度位置偽装実行
    if (truePos != null && pos != null) {
      // Each round moves pos outside the first area that contains it. Since the new point can fall
      // inside another area, this repeats until isLocationSafe passes or 100 rounds are used, and
      // then the position is sent either way.
      for (int i = 0; i < 100; ++i) {
        for (RejectedArea rejectedArea : mRejectedAreas) {
          if (rejectedArea != null && rejectedArea.contains(pos)) {
            // 雑音エリアの外側の位置に移動する
            pos = rejectedArea.getRandomOuter();
            break;
          }
        }
        if (LocationUploadService.isLocationSafe(pos, mRejectedAreas))
          break;
      }
      mApiCaller.sendMyCurrentLocation(REQUEST_SEND_CURRENT_POS, this, truePos, pos);
    }
  }

  // 最新の位置を得るための処理
  private void startCheckLocation() {
    Logger.d("+ onStartCommand(Intent, int, int)");
    // Asks for one high-accuracy fix. The client uses this activity for its connection and failure
    // callbacks, and onConnected then requests the update.
    mLocationRequest = LocationRequest.create();
    mLocationRequest.setNumUpdates(1);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    mLocationClient = new LocationClient(this, this, this);
    mLocationClient.connect();
  }

  private LocationRequest mLocationRequest = null;
  private LocationClient mLocationClient = null;
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Without a fresh fix, it falls back to the positions that were last sent.
    resendLocation(null, null);
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    mLocationClient.requestLocationUpdates(mLocationRequest, this);
  }

  @Override
  public void onDisconnected() {
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      // 最新の位置を得ることができた
      LatLng truePos = new LatLng(location.getLatitude(), location.getLongitude());
      // 得られた位置が雑音エリア範囲に含まれているかチェックし、含まれていたら再度位置偽装実行
      RejectedArea[] rejectedAreasList = Fc2Talk.account.getGpsRejectArea();
      if (!LocationUploadService.isLocationSafe(truePos, rejectedAreasList)) {
        resendLocation(truePos, null);
        // Every path disconnects once, since only one update was requested.
        mLocationClient.disconnect();
        return;
      }
      // 誤差を生成
      int acc = Integer.parseInt(Fc2Talk.account.getGpsAccuracy());
      LatLng pos = LocationUploadService.getFoolLocation(this, truePos, acc);
      // 位置が雑音範囲内にあった場合は無難な位置まで移動して再度位置偽装実行
      if (!LocationUploadService.isLocationSafe(pos, rejectedAreasList)) {
        resendLocation(truePos, pos);
        mLocationClient.disconnect();
        return;
      }

      // サーバーに送信
      mApiCaller.sendMyCurrentLocation(REQUEST_SEND_CURRENT_POS, this, truePos, pos);
    }
    // This also runs when the location is null, so the client never stays connected.
    mLocationClient.disconnect();
  }

  private void initList() {
      ListAdapter adapter = new PrivacyAreaAdapter(this, mRejectedAreas);
      mList.setAdapter(adapter);
      mList.setOnItemClickListener(this);
  }


  @Override
  public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
    RejectedArea area = mRejectedAreas[position];
    Intent intent = new Intent(this, PrivacyAreaMapActivity.class);
    // The row's tag is the slot key set in getView; it travels through the map screen and comes
    // back in the result to name the slot.
    intent.putExtra("area_key", (String) view.getTag());
    if (area != null) {
      intent.putExtra("rejected_area", area.serialize(this));
    }
    ArrayList<String> others = new ArrayList<String>();
    for (RejectedArea a : mRejectedAreas) {
      // Reference comparison leaves out the chosen slot. When that slot is null, every set area
      // counts as an other.
      if (a != area && a != null) {
        others.add(a.serialize(this));
      }
    }
    if (others.size() > 0) {
      intent.putExtra("rejected_other", others.toArray(new String[0]));
    }
    startActivityForResult(intent, ACTIVITY_MAP);
  }

  @Override
  public void onClick(View v) {
    // The tag is the slot key. Uploading an empty string for it clears that slot, and the button
    // is enabled only when the slot is set.
    String key = (String) v.getTag();
    Bundle dataBundle = new Bundle();
    dataBundle.putString(key, "");
    mApiCaller = new ApiCaller(Fc2Talk.account);
    mApiCaller.updateGeosetting(REQUEST_UPLOAD_GEO_SETTING, this, dataBundle);
    switchViews(VIEW_MODE_REQUESTING);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
    case ACTIVITY_MAP:
      if (resultCode == Activity.RESULT_OK) {
        try {
          // The result must carry a serialized area and its key. If parsing fails, nothing is
          // uploaded and the settings stay as they were.
          RejectedArea rejectedArea = new RejectedArea(this, data.getStringExtra("rejected_area"));
          String prefKey = data.getStringExtra("area_key");
          Bundle dataBundle = new Bundle();
          dataBundle.putString(prefKey, rejectedArea.serialize(this));
          mApiCaller.updateGeosetting(REQUEST_UPLOAD_GEO_SETTING, this, dataBundle);
        } catch (JSONException e) {
        }
      }
      break;
    }
  }

  /**
   * サーバーから受け取った位置設定をアカウントに格納する
   */
  private void writeMyDataFromServer(Response response) {
    Fc2Talk.account.storeGeosetting(response);
    Logger.d("writeMyDataFromServer() End");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    default:
      result = super.onOptionsItemSelected(item);
      break;
    }
    return result;
  }

  private void switchViews(int mode) {
    // Looks up the views on each call; any mode other than the two below leaves them unchanged.
    View list = findViewById(android.R.id.list);
    View progress = findViewById(R.id.progress_bar);

    switch (mode) {
      case VIEW_MODE_NORMAL:
        list.setEnabled(true);
        progress.setVisibility(View.INVISIBLE);
        break;
      case VIEW_MODE_REQUESTING:
        list.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        break;
    }
  }

  private class PrivacyAreaAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private RejectedArea[] data;
    private Activity mActivity;

    PrivacyAreaAdapter(Activity activity, RejectedArea[] source) {
      data = source;
      inflater = activity.getLayoutInflater();
      mActivity = activity;
    }

    @Override
    public int getCount() {
      return data.length;
    }

    @Override
    public RejectedArea getItem(int position) {
      return data[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is not reused; with three rows this
      // costs little.
      View view = inflater.inflate(R.layout.privacy_settings_row, null);
      ((TextView) view.findViewById(R.id.text_title)).setText(sTitles[position]);
      TextView desc = (TextView) view.findViewById(R.id.text_description);
      Button btn = (Button) view.findViewById(R.id.btn_delete);
      btn.setOnClickListener(PrivacySettingsActivity.this);

      // Reads the activity's array, which is the same one passed in as data.
      if (mRejectedAreas[position] != null) {
        String address = mRejectedAreas[position].getAddress();
        // A missing address, or the literal string "null", is replaced by reverse-geocoding the
        // area's coordinates.
        if (address == null || "null".equals(address)) {
          address = GeocoderUtil.getFromLocation(mActivity, mRejectedAreas[position].getRejectedAreaCoordinates());
        }
        desc.setText(address);
        btn.setEnabled(true);
      }
      else {
        desc.setText(R.string.privacy_settings_unset);
        btn.setEnabled(false);
      }
      // Row and button get the same slot key, so onItemClick and onClick can both tell which slot
      // was used.
      view.setTag(Request.ParamsV2.GPS_REJECT_AREA_LIST[position]);
      btn.setTag(Request.ParamsV2.GPS_REJECT_AREA_LIST[position]);
      return view;
    }
  }
}
