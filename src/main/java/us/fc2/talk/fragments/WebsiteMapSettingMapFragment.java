/*
 * Shows a map screen that lets the user pick a location for a website map and hands the chosen
 * latitude and longitude back to the hosting activity. When the map first becomes available in
 * onResume, the camera starts at the coordinates from the fragment arguments and a fixed,
 * non-draggable marker is placed at the camera target. Every camera move then writes the new
 * target into mLatitude/mLongitude, moves the marker there and refreshes its address snippet. Only
 * the first device location fix moves the camera. Tapping the marker's info window sends the
 * stored coordinates to the activity through FragmentFinishListener.
 */
package us.fc2.talk.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;
import us.fc2.util.FragmentFinishListener;
import us.fc2.util.GeocoderUtil;
import us.fc2.util.Logger;
import us.fc2.util.WebsiteMapWizardStep;

public class WebsiteMapSettingMapFragment extends SherlockMapFragment
		implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener, WebsiteMapWizardStep {

	/**
	 * Used both as the fragment-manager tag that onResume looks up and as the KEY_TAG value in the
	 * result intent.
	 */
	public static final String TAG_FRAGMENT = "Map";

	/** 初回のみ現在地へ移動するフラグ */
	private boolean mMoveFirst = false;

	/** デフォルトのズームレベル */
	private static final float DEFAULT_ZOOM_LEVEL = 13f;

	public static final String KEY_TAG = "Tag";
	public static final String KEY_MAP_LAT = "Latitude";
	public static final String KEY_MAP_LNG = "Longitude";

	/**
	 * Holds the current camera target; stays 0 when the fragment has no arguments, and is
	 * overwritten by every onCameraChange.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;

	/** マップビュー. */
	private GoogleMap mMap;

	/** マップ表示ピン */
	private Marker mLocationMarker;

	/**
	 * Configures the activity's action bar before the map view is created, so the host must be a
	 * Sherlock activity with a support action bar.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// ActionBar setting
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setTitle(R.string.websitemap_setting);
		ab.setIcon(R.drawable.splash_logo_small);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The info window is hidden and shown again around setSnippet so that the new address text is
	 * drawn in the already open window.
	 */
	private void getGeocodeAddress(LatLng pos) {

		String address = GeocoderUtil.getFromLocation(getSherlockActivity(), pos);

		mLocationMarker.hideInfoWindow();
		mLocationMarker.setSnippet(address);
		mLocationMarker.showInfoWindow();
	}

	/**
	 * Packs the tag "Map" and the current coordinates into an intent for the host; if the host
	 * does not implement FragmentFinishListener, the ClassCastException is only logged and no
	 * result is delivered.
	 */
	private void setLocation() {

		try {
			Intent intent = new Intent();
			intent.putExtra(KEY_TAG, TAG_FRAGMENT);
			intent.putExtra(KEY_MAP_LAT, mLatitude);
			intent.putExtra(KEY_MAP_LNG, mLongitude);
			FragmentFinishListener listener = (FragmentFinishListener) getSherlockActivity();
			listener.onFragmentFinish(FragmentFinishListener.Result.OK, intent);
		} catch (ClassCastException  e) {
			e.printStackTrace();
			Logger.e("Owner Activity is not FragmentFinishListener.");
		}
	}

	@Override
    public void onStart() {
        super.onStart();

        Tracker tracker = Fc2Talk.getTracker(Fc2Talk.TrackerName.APP_TRACKER);
        tracker.setScreenName(getClass().getCanonicalName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

	/**
	 * Setup runs only while mMap is null, so it happens once; if getMap returns null (map not
	 * ready yet), everything is skipped and tried again on the next resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.i("+ onResume()");

		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			Logger.i("getFragmentManager() : " + getFragmentManager());
			SupportMapFragment fragment = (SupportMapFragment)
					getFragmentManager().findFragmentByTag(TAG_FRAGMENT);

			mMap = fragment.getMap();

			if (mMap != null) {

				// 現在地表示ボタンを有効.
				mMap.setMyLocationEnabled(true);

				// Get previous value or default value.
				try {
					Bundle arg = getArguments();
					// Fallback coordinates for when the arguments lack the keys; with null
					// arguments the NullPointerException is caught and both fields keep 0.
					mLatitude = arg.getDouble(KEY_MAP_LAT, 35.685326);
					mLongitude = arg.getDouble(KEY_MAP_LNG, 139.753099);
				} catch (NullPointerException e) {
					Logger.e("Not find arguments.");
				}

				// Set together with the listener so that only the first location fix recenters the
				// camera.
				mMoveFirst = true;
				// リスナー登録.
				mMap.setOnMyLocationChangeListener(this);

				// move location.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(mLatitude, mLongitude), DEFAULT_ZOOM_LEVEL));

				// Initial marker and moved address.
				CameraPosition pos = mMap.getCameraPosition();
				// The marker is created at the camera target rather than at the argument
				// coordinates, so it matches what the map actually shows.
				if (pos != null) {
					mLocationMarker = mMap.addMarker(new MarkerOptions()
							.title(getResources().getString(R.string.privacy_marker_title))
							.position(pos.target).draggable(false));

					getGeocodeAddress(pos.target);
				}

				// Tapping the marker's info window is the way this step finishes and returns its
				// location.
				mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						onCompleteInput();
					}

				});

				mMap.setOnCameraChangeListener(this);
			}
		}
	}

	/**
	 * Called after each camera move, including the animated one from onMyLocationChange, so the
	 * stored coordinates always follow the map center.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		Logger.d("+ onCameraChange(CameraPosition)");
		Logger.d("  zoom : " + position.zoom);

		// Marker の位置と、住所の移動.
		mLatitude = position.target.latitude;
		mLongitude = position.target.longitude;
		if (mLocationMarker != null) {
			mLocationMarker.hideInfoWindow();
			mLocationMarker.setPosition(position.target);
			mLocationMarker.showInfoWindow();

			// The old address is cleared first so that a stale snippet is not left on the marker
			// once it has moved.
			mLocationMarker.setSnippet("");
			getGeocodeAddress(position.target);
		}
	}

	/**
	 * Recenters on the first fix at the default zoom, then unregisters itself, so later fixes
	 * never move a map the user has panned.
	 */
	@Override
	public void onMyLocationChange(Location loc) {

		if (mMoveFirst) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM_LEVEL));

			mMoveFirst = false;
		}

		// 一回イベント呼んだら、リスナ削除.
		mMap.setOnMyLocationChangeListener(null);
	}

	/**
	 * Any map position is accepted, so this step never reports invalid input.
	 */
	@Override
	public boolean isValidInput() {
		return true;
	}

	@Override
	public void onInvalidInput() {
		// ここに格納するものなし
	}

	@Override
	public void onCompleteInput() {
		setLocation();
	}

}
