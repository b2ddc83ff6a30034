/*
 * Lets the user choose a map zoom level and returns it as a result. The map arrives later through
 * SafeMapFragment's listener. setupMap then centres it on a saved position at the zoom from the
 * intent, and tracks zoom on every camera change. The user's own profile is requested at the same
 * time; if it has a location and the map is ready, a marker with the account icon is placed there.
 * The button returns the intent's area key plus the current zoom. The Volley queue used for icons
 * runs only between resume and pause.
 */
package us.fc2.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import us.fc2.talk.api.v1.RequestCallback;
import us.fc2.talk.api.v1.Response;
import us.fc2.talk.data.Contact;
import us.fc2.talk.data.MarkerHolder;
import us.fc2.talk.data.UserMarkerLoader;
import us.fc2.talk.fragments.SafeMapFragment;
import us.fc2.util.Logger;
import us.fc2.util.PreferenceProvider;

public class BlogpartsLocationMapActivity extends SherlockFragmentActivity
implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, RequestCallback {

	public static final String EXTRA_AREA_KEY = "area_key";
	public static final String EXTRA_ZOOM_LEVEL = "zoom_level";

	/**
	 * Used when the starting intent carries no zoom level.
	 */
	public static final float DEFAULT_ZOOM_LEVEL = 13.0f;

	// リクエストコード
	private static final int REQUEST_MY_PROFILE = 0;

	private RequestQueue mQueue;
	private UserMarkerLoader mIconImageLoader;

	/**
	 * Copied unchanged from EXTRA_AREA_KEY into the result.
	 */
	private String mKey;
	/**
	 * Starts from the intent and follows every camera change. Its last value is what setLocation
	 * returns.
	 */
	private float mZoomLevel;

	private GoogleMap mMap;
	private MarkerHolder mMyMarkerHolder;

	public BlogpartsLocationMapActivity() {
		super();
		mQueue = null;
		mIconImageLoader = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blogparts_map);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.blogparts_title_zoom_level);
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		mQueue = Volley.newRequestQueue(this);
		mIconImageLoader = new UserMarkerLoader(mQueue, Fc2Talk.cache, 2.0f);

		SafeMapFragment mapFragment =
				(SafeMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.setOnMapCreateListener(new SafeMapFragment.OnMapCreateListener() {
			@Override
			public void onMapCreated(GoogleMap map) {
				setupMap(map);
			}
		});

		ApiCaller caller = new ApiCaller(Fc2Talk.account);
		// Sent before the map may exist. The reply handler skips the marker if mMap is still null.
		caller.getUserProfile(REQUEST_MY_PROFILE, this, Fc2Talk.account.getUserId());
	}

	private void setupMap(GoogleMap map) {
		mMap = map;
		// Without a map the confirm button is hidden, so no result can be returned and the user
		// can only go back.
		if (mMap == null) {
			findViewById(R.id.decide_zoom_level).setVisibility(View.GONE);
			return;
		}

		mMap.setMyLocationEnabled(true);

		Intent intent = getIntent();
		mKey = intent.getStringExtra(EXTRA_AREA_KEY);

		mMap.setOnCameraChangeListener(this);
		mMap.setOnMarkerClickListener(this);

		PreferenceProvider pp = new PreferenceProvider(this);
		// Positions are stored as integer micro-degrees, so 35685326 / 1000000.0 gives 35.685326.
		double lat = pp.readInt(R.string.pref_key_map_latitude, 35685326) / 1000000.0;
		double lng = pp.readInt(R.string.pref_key_map_longitude, 139753099) / 1000000.0;
		LatLng laln = new LatLng(lat, lng);
		mZoomLevel = intent.getFloatExtra(EXTRA_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(laln, mZoomLevel));

		Button btn = (Button) findViewById(R.id.decide_zoom_level);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLocation();
			}
		});
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A NullPointerException while starting an activity becomes a short toast instead of a
		// crash.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (NullPointerException e) {
			Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns RESULT_OK with the area key and the current zoom, then closes.
	 */
	private void setLocation() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_AREA_KEY, mKey);
		intent.putExtra(EXTRA_ZOOM_LEVEL, mZoomLevel);

		setResult(Activity.RESULT_OK, intent);
		finish();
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

	@Override
	protected void onResume() {
		super.onResume();
		if (mQueue != null) {
			mQueue.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mQueue != null) {
			mQueue.stop();
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		Logger.d("+ onCameraChange(CameraPosition)");
		Logger.d("  zoom : " + position.zoom);
		// This also fires for the initial moveCamera and the later animateCamera, so the zoom
		// always matches what is on screen.
		mZoomLevel = position.zoom;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map's default marker behaviour does not run.
		return true;
	}

	@Override
	public void onCallFinished(int requestCode, Response response) {
		Logger.i("+ onCallFinished(int, Response)");
		if (null == response) {
			onException(requestCode, null);
			return;
		}
		Logger.d(response.toString());

		switch (requestCode) {
		case REQUEST_MY_PROFILE:
			Contact contact = new Contact(response.getResponseJson(), 2);
			if (contact.hasLocation() && mMap != null) {
				// Converts micro-degrees to degrees, as with the saved preference values.
				double lat = contact.getLatitudeE6() / 1000000.0;
				double lng = contact.getLongitudeE6() / 1000000.0;

				LatLng laln = new LatLng(lat, lng);
				MarkerOptions option = new MarkerOptions()
				.position(laln)
				.draggable(false);

				// マーカー画像を構築
				Bitmap bitmap = mIconImageLoader.createMyMarkerDefaultIcon();
				option.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				bitmap.recycle();

				Marker marker = mMap.addMarker(option);
				// The default icon is shown first. The holder then loads the account's icon URL
				// through the same loader.
				mMyMarkerHolder = new MarkerHolder(marker);

				String url = Fc2Talk.account.getIconUrl();
				mMyMarkerHolder.loadContactIcon(mIconImageLoader, url,
						UserMarkerLoader.ContactType.MINE, mIconImageLoader.getSexType(0));
				// Moves to the user's location but keeps the current zoom, so the choice being
				// made is not reset.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(laln, mZoomLevel));
			}
			break;
		default:
			Logger.e("Invalid REQUEST CODE: " + requestCode);
			break;
		}
	}

	@Override
	public void onException(int responseCode, Response response) {
		Logger.e("onException()");

		// No message is shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}

		String message;
		// A missing response or exception, including the null response passed from onCallFinished,
		// falls back to the generic critical-error text.
		if ((response != null) && (response.getException() != null)) {
			message = ErrorHandler.getDialogMessage(this, response.getException());
		} else {
			message = getString(R.string.error_critical);
		}
		showErrorDialog(message);
	}

	private void showErrorDialog(String message) {
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

}
