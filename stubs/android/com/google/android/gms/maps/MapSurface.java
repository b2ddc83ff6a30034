// Stand-in for Google Maps Android API v2: the plain view behind SupportMapFragment (draws the map's objects, takes taps).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * A FrameLayout that draws circles, lines, markers, the my-location dot and the open info window
 * of its GoogleMap on a plain background, and hands taps to the map.
 */
class MapSurface extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSnippetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDp;
    private final int mTouchSlop;
    private GoogleMap mMap;
    private float mDownX;
    private float mDownY;

    MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
        mDp = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTitlePaint.setTextSize(14 * mDp);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTitlePaint.setColor(0xFF202020);
        mSnippetPaint.setTextSize(12 * mDp);
        mSnippetPaint.setColor(0xFF606060);
    }

    void setMap(GoogleMap map) {
        mMap = map;
    }

    int mapWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return getWidth() > 0 ? getWidth() : dm.widthPixels;
    }

    int mapHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return getHeight() > 0 ? getHeight() : dm.heightPixels;
    }

    /** The marker's image on screen, anchored at its bottom centre; the default pin is 22 x 36 dp. */
    RectF markerRect(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon().getBitmap(getResources());
        float w = icon != null ? icon.getWidth() : 22 * mDp;
        float h = icon != null ? icon.getHeight() : 36 * mDp;
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    /** The info window above the marker, or null when it has neither title nor snippet. */
    RectF infoWindowRect(Marker marker, Projection projection) {
        String title = marker.getTitle();
        String snippet = marker.getSnippet();
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasSnippet = snippet != null && snippet.length() > 0;
        if (!hasTitle && !hasSnippet) {
            return null;
        }
        float pad = 8 * mDp;
        float w = Math.max(hasTitle ? mTitlePaint.measureText(title) : 0, hasSnippet ? mSnippetPaint.measureText(snippet) : 0);
        float h = (hasTitle ? mTitlePaint.getFontSpacing() : 0) + (hasSnippet ? mSnippetPaint.getFontSpacing() : 0);
        RectF icon = markerRect(marker, projection);
        return new RectF(icon.centerX() - w / 2 - pad, icon.top - h - 2 * pad, icon.centerX() + w / 2 + pad, icon.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch counts only as a tap, when it ends within touch slop of where it began; drags
        // and pinches move nothing here, unlike the Google Maps view, whose gestures pan and zoom
        // the camera by default.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mMap != null
                && Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
            mMap.onTap(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a flat background colour is painted here, with no map tiles underneath, unlike the
        // Google Maps view, which draws the map itself below circles, lines and markers.
        canvas.drawColor(0xFFE8E4DA);
        if (mMap == null) {
            return;
        }
        Projection projection = mMap.getProjection();
        for (Circle c : mMap.mCircles) {
            if (!c.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(c.getCenter());
            float r = (float) (c.getRadius() / projection.metersPerPixel(c.getCenter().latitude));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(c.getFillColor());
            canvas.drawCircle(p.x, p.y, r, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(c.getStrokeColor());
            mPaint.setStrokeWidth(c.getStrokeWidth());
            canvas.drawCircle(p.x, p.y, r, mPaint);
        }
        for (Polyline line : mMap.mPolylines) {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, mPaint);
        }
        if (mMap.mMyLocationEnabled && mMap.mMyLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(mMap.mMyLocation.getLatitude(), mMap.mMyLocation.getLongitude()));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(p.x, p.y, 8 * mDp, mPaint);
            mPaint.setColor(0xFF3070E0);
            canvas.drawCircle(p.x, p.y, 6 * mDp, mPaint);
        }
        for (Marker m : mMap.mMarkers) {
            if (!m.isVisible()) {
                continue;
            }
            RectF r = markerRect(m, projection);
            Bitmap icon = m.getIcon().getBitmap(getResources());
            if (icon != null && !icon.isRecycled()) {
                canvas.drawBitmap(icon, r.left, r.top, null);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xFFD03020);
                canvas.drawCircle(r.centerX(), r.top + r.width() / 2, r.width() / 2, mPaint);
                Path tip = new Path();
                tip.moveTo(r.left + r.width() * 0.1f, r.top + r.width() * 0.7f);
                tip.lineTo(r.right - r.width() * 0.1f, r.top + r.width() * 0.7f);
                tip.lineTo(r.centerX(), r.bottom);
                tip.close();
                canvas.drawPath(tip, mPaint);
            }
        }
        Marker shown = mMap.mInfoWindowMarker;
        RectF window = shown != null && shown.isVisible() ? infoWindowRect(shown, projection) : null;
        if (window != null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(window, 4 * mDp, 4 * mDp, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDp);
            mPaint.setColor(0xFF909090);
            canvas.drawRoundRect(window, 4 * mDp, 4 * mDp, mPaint);
            float x = window.left + 8 * mDp;
            float y = window.top + 8 * mDp;
            if (shown.getTitle() != null && shown.getTitle().length() > 0) {
                y += mTitlePaint.getFontSpacing();
                canvas.drawText(shown.getTitle(), x, y - mTitlePaint.descent(), mTitlePaint);
            }
            if (shown.getSnippet() != null && shown.getSnippet().length() > 0) {
                y += mSnippetPaint.getFontSpacing();
                canvas.drawText(shown.getSnippet(), x, y - mSnippetPaint.descent(), mSnippetPaint);
            }
        }
    }
}
