// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker), written from the app's calls.
package com.google.android.gms.maps.model;

/** A marker on a map. Its values are copied from the options when it is added. */
public final class Marker {
    private final MapObjectOwner mOwner;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private boolean mVisible = true;

    /** Stand-in plumbing: made by GoogleMap.addMarker. */
    public Marker(MapObjectOwner owner, String id, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position is specified");
        }
        mOwner = owner;
        mId = id;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mIcon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
    }

    /** The id, unique within its map. */
    public String getId() {
        return mId;
    }

    /** The current position. */
    public LatLng getPosition() {
        return mPosition;
    }

    /** Moves the marker. */
    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        mPosition = position;
        mOwner.onChange();
    }

    /** The title, or null. */
    public String getTitle() {
        return mTitle;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        mTitle = title;
        mOwner.onChange();
    }

    /** The snippet, or null. */
    public String getSnippet() {
        return mSnippet;
    }

    /** Sets the snippet. */
    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mOwner.onChange();
    }

    /** Stand-in plumbing for the map view: the image. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** Sets the image; null means the default pin. */
    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
        mOwner.onChange();
    }

    /** Whether the marker is drawn. */
    public boolean isVisible() {
        return mVisible;
    }

    /** Shows or hides the marker; hiding also closes its info window. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mOwner.onInfoWindow(this, false);
        }
        mOwner.onChange();
    }

    /** Opens this marker's info window, closing any other. */
    public void showInfoWindow() {
        if (mVisible) {
            mOwner.onInfoWindow(this, true);
        }
    }

    /** Closes this marker's info window. */
    public void hideInfoWindow() {
        mOwner.onInfoWindow(this, false);
    }

    /** Takes the marker off the map. */
    public void remove() {
        mOwner.onRemove(this);
    }
}
