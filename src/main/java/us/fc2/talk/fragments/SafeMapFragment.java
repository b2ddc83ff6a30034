/*
 * Hands the GoogleMap to a registered listener once getMap returns non-null. The check runs when
 * the listener is set, after onCreateView and again in onResume, since the map may be ready at any
 * of these points. The listener is cleared as soon as it runs, so each registration fires at most
 * once.
 */
package us.fc2.talk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class SafeMapFragment extends SupportMapFragment {
	/**
	 * Holds the listener that has not run yet, and null after it has fired.
	 */
	private OnMapCreateListener listener;

	public static SafeMapFragment newInstance() {
		SafeMapFragment instance = new SafeMapFragment();
		return instance;
	}

	/**
	 * Map生成後に実行するリスナを登録する
	 *
	 * Mapが既に生成済みであれば、その場でリスナを実行する。
	 */
	public void setOnMapCreateListener(OnMapCreateListener listener) {
		this.listener = listener;
		GoogleMap googleMap = getMap();
		// If the map already exists, the listener runs at once and is not kept.
		if(googleMap != null && listener != null) {
			listener.onMapCreated(googleMap);
			this.listener = null;
		}
	}


	// GoogleMap生成後に一度だけ呼ばれるリスナ
	public interface OnMapCreateListener {
		void onMapCreated(GoogleMap googleMap);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		GoogleMap googleMap = getMap();
		if(googleMap != null && listener != null) {
			listener.onMapCreated(getMap());
			listener = null;
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Retried here for a map that was not yet available in onCreateView.
		if(listener != null) {
			GoogleMap googleMap = getMap();
			if(googleMap != null) {
				listener.onMapCreated(getMap());
				listener = null;
			}
		}
	}
}
