/*
 * Builds map marker bitmaps for website categories. Each marker has the category's map-marker icon
 * (or a default) scaled to a square at the top, with a pin drawn centred along the bottom edge.
 * The pin, the default icon and the pixel sizes are read from resources once, in the constructor.
 */
package us.fc2.talk.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.R;

public class WebsiteMarkerLoader {
	private final float mMarkerScale;
		
	private final Bitmap mPin;
	private final Bitmap mDefaultIcon;
	private final int mMarkerIconSize;
	private final int mMarkerIconFloatingHeight;
	private final int mPinWidth;
	
	public WebsiteMarkerLoader() {
		
		// A scale of 1.0 means the dimension resources are used as they are.
		mMarkerScale = 1.0f;
		
		Resources res = Fc2Talk.account.getContext().getResources();

		mPin = BitmapFactory.decodeResource(res, R.drawable.map_use_pin);
		mDefaultIcon = BitmapFactory.decodeResource(res, R.drawable.popup_default_thumb_website);
		mMarkerIconSize = (int)(res.getDimensionPixelSize(R.dimen.map_icon_size) * mMarkerScale);
		mMarkerIconFloatingHeight = (int)(res.getDimensionPixelSize(R.dimen.map_userpin_offset_height) * mMarkerScale);
		mPinWidth = (int)(res.getDimensionPixelSize(R.dimen.map_userpin_width) * mMarkerScale);
	}
			
	public Bitmap createMarker(WebsiteCategory category) {
		int bitmapWidth = mMarkerIconSize;
		// The extra height below the icon square is where the pin is drawn.
		int bitmapHeight = mMarkerIconSize + mMarkerIconFloatingHeight;
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Bitmap iconBitmap = category.getIcon(WebsiteCategory.IconType.MAP_MARKER); 
		if (iconBitmap == null) {
			iconBitmap = mDefaultIcon;
		}
		
		int iconRawSize = iconBitmap.getWidth();
		float iconSize = (float)mMarkerIconSize;
		// The scale comes from the width alone and is applied to both axes, so the icon keeps its
		// aspect ratio.
		float iconScale = iconSize / iconRawSize;
		
		Matrix iconMatrix = new Matrix();
		iconMatrix.postScale(iconScale, iconScale);
		canvas.drawBitmap(iconBitmap, iconMatrix, null);

		float pinScale = (float)mPinWidth / (float)mPin.getWidth();
		float pinHeight = mPin.getHeight() * pinScale;
		
		Matrix pinMatrix = new Matrix();
		pinMatrix.postScale(pinScale, pinScale);
		// Centres the pin horizontally and aligns its bottom with the bitmap's bottom. Example: a
		// bitmap 48 wide and a pin 20 wide give an x offset of 24 - 10 = 14.
		pinMatrix.postTranslate((bitmapWidth * 0.5f) - (mPinWidth * 0.5f), bitmapHeight - pinHeight);
		canvas.drawBitmap(mPin, pinMatrix, null);
		
		return bitmap;
	}

}
