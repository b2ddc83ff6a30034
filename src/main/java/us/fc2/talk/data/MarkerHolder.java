/*
 * Wraps one Google Maps marker and replaces its icon with a contact picture loaded through a
 * Volley ImageLoader. When the URL is missing, fails the pattern check or the load fails, a
 * default icon is used instead. The holder tracks whether a load is pending, which URL was
 * requested and the contact type. clear removes the marker from the map and cancels any pending
 * request. The image callbacks run later and write to the same marker and loading flag.
 */
package us.fc2.talk.data;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

public class MarkerHolder {
	private ImageLoader.ImageContainer mImageContainer = null;
	private Marker mMarker = null;
	private String mLoadUrl = null;
	/**
	 * Stays 0 unless the two-argument constructor is used.
	 */
	private int mClusterCount = 0;
	private boolean mValid = false;
	private boolean mLoading = false;
	private UserMarkerLoader.ContactType mContactType = UserMarkerLoader.ContactType.OTHERS;

	public MarkerHolder(Marker marker) {
		mMarker = marker;
		mValid = true;
	}

	public MarkerHolder(Marker marker, int clusterCount) {
		this(marker);
		mClusterCount = clusterCount;
	}

	public boolean isValid() {
		return mValid;
	}

	public void setValid(boolean isValid) {
		mValid = isValid;
	}

	/**
	 * mMarker is dereferenced first and then set to null, so call this once per holder; afterwards
	 * setIconAndRecycle leaves the map alone.
	 */
	public void clear() {
		mMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
		mMarker.remove();
		mMarker = null;
		mValid = false;
		clearLoader();
	}

	private void clearLoader() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
		mLoading = false;
	}

	public Marker getMarker() {
		return mMarker;
	}

	public void loadContactIcon(final UserMarkerLoader loader, final String url, final UserMarkerLoader.ContactType contactType, final UserMarkerLoader.SexType sexType) {
		try {
			// The user's own contact uses its own icon builders and gets no sex or friend styling.
			final boolean isMyContact = contactType == UserMarkerLoader.ContactType.MINE ? true : false;
			final boolean friend = contactType == UserMarkerLoader.ContactType.FRIENDS ? true : false;
			// With no usable URL, the default icon is set at once and any earlier request is
			// cancelled.
			if (url == null || !url.matches(ImageWorker.MATCH_URL)) {
				if (isMyContact) {
					setIconAndRecycle(loader.createMyMarkerDefaultIcon());
				} else {
					setIconAndRecycle(loader.createMarkerDefaultIcon(sexType, friend));
				}
				clearLoader();
			} else if (isMyContact) {
				mImageContainer = loader.get(url, new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError eror) {
						setIconAndRecycle(loader.createMyMarkerDefaultIcon());
						mLoading = false;
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// Volley can call onResponse at once with a null bitmap while the load is
						// still running. In this branch that keeps the current icon, while the
						// branch for other contacts shows the default icon instead.
						Bitmap resBitmap = response.getBitmap();
						if (resBitmap != null) {
							setIconAndRecycle(loader.createMyMarkerIcon(resBitmap));
						}
						mLoading = false;
					}
				});
				// Volley may already have delivered a cached bitmap through onResponse during get,
				// so the flag is read from the container: a cached hit means no load is pending.
				mLoading = mImageContainer.getBitmap() == null;
				mLoadUrl = url;
			} else {
				mImageContainer = loader.get(url, new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setIconAndRecycle(loader.createMarkerDefaultIcon(sexType, friend));
						mLoading = false;
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						Bitmap resBitmap = response.getBitmap();
						if (resBitmap != null) {
							setIconAndRecycle(loader.createMarkerIcon(sexType, friend, resBitmap));
						} else {
							// On the immediate call with no cached bitmap, the default icon is
							// shown until the real one arrives.
							setIconAndRecycle(loader.createMarkerDefaultIcon(sexType, friend));
						}
						mLoading = false;
					}
				});
				mLoading = mImageContainer.getBitmap() == null;
				mLoadUrl = url;
			}
			// The contact type is recorded only if no OutOfMemoryError was thrown above; that
			// error is swallowed.
			mContactType = contactType;
		} catch (OutOfMemoryError error) {}
	}

	public boolean isLoading() {
		return mLoading;
	}

	public String loadUrl() {
		return mLoadUrl;
	}

	/**
	 * The bitmap is recycled even when there is no marker, so callers must not use it afterwards.
	 * The marker is made visible even when building the icon runs out of memory.
	 */
	public void setIconAndRecycle(Bitmap bitmap) {
		if (mMarker != null) {
			try {
				mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
				mMarker.setVisible(true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				mMarker.setVisible(true);
			}
		}
		bitmap.recycle();
	}

	public int getClusterCount() {
		return mClusterCount;
	}

	public UserMarkerLoader.ContactType getContactType() {
		return mContactType;
	}
}
