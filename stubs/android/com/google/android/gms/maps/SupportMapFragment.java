// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment), written from the app's calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support Fragment whose view is a plain map view. getMap() returns the same GoogleMap once the
 * view has been created and null while there is no view.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;
    private boolean mHasView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface view = new MapSurface(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap(view);
        } else {
            mMap.attach(view);
        }
        mHasView = true;
        return view;
    }

    /** The map, or null before onCreateView and after onDestroyView. */
    public GoogleMap getMap() {
        return mHasView ? mMap : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            mMap.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMap != null) {
            mMap.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mHasView = false;
        super.onDestroyView();
    }
}
