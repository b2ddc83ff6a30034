/*
 * Models a circular area where the user's location is kept private, stored as a centre latitude
 * and longitude with a radius and an optional address. It can be built from coordinates, copied,
 * or parsed from JSON whose keys come from string resources, and serialize writes it back through
 * a resource format string. contains measures distance from the centre in meters, and
 * getRandomOuter picks a point at a random angle about one radius away. The CircleOptions
 * constants give the map styles for the three kinds of areas drawn.
 */
package us.fc2.talk.data;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.R;

/**
 * 位置情報非公開エリア情報を内包したデータクラス
 */
public class RejectedArea {

    /**
     * Null after the JSON constructors; getRejectedAreaCoordinates then builds a LatLng from the
     * stored latitude and longitude.
     */
    private LatLng mRejectedAreaCoordinates = null;
    /**
     * Cache filled lazily by getLocation and cleared when the coordinates change.
     */
    private Location mLocation = null;
    private double mRadius;
    private double mLatitude;
    private double mLongitude;
    private String mAddress;
    public static final double PRIVATE_AREA_RADIUS = 2000.;
    public static final float AREA_STROKE_WIDTH = 2.0f;
    public static final int AREA_STROKE_COLOR = Color.argb( 128, 48, 96, 48);
    public static final int AREA_FILL_COLOR = Color.argb( 30, 128, 255, 128);
    public static final int AREA_ORG_STROKE_COLOR = Color.argb( 128, 48, 48, 48);
    public static final int AREA_ORG_FILL_COLOR = Color.argb( 30, 128, 128, 128);
    public static final int AREA_OTH_STROKE_COLOR = Color.argb( 128, 48, 80, 48);
    public static final int AREA_OTH_FILL_COLOR = Color.argb( 30, 128, 224, 128);
    /**
     * Shared static builders; the three differ only in stroke and fill colour, each drawn with
     * 2-pixel strokes and low fill alpha.
     */
    public static final CircleOptions CIRCLE_OPTIONS =  new CircleOptions()
    .strokeColor(AREA_STROKE_COLOR)
    .strokeWidth(AREA_STROKE_WIDTH)
    .fillColor(AREA_FILL_COLOR);
    public static final CircleOptions CIRCLE_OPTIONS_ORIGINAL =  new CircleOptions()
    .strokeColor(AREA_ORG_STROKE_COLOR)
    .strokeWidth(AREA_STROKE_WIDTH)
    .fillColor(AREA_ORG_FILL_COLOR);
    public static final CircleOptions CIRCLE_OPTIONS_OTHER =  new CircleOptions()
    .strokeColor(AREA_OTH_STROKE_COLOR)
    .strokeWidth(AREA_STROKE_WIDTH)
    .fillColor(AREA_OTH_FILL_COLOR);

    /**
     * コンストラクタ
     * 
     * @param _rejectedAreaCoordinates イメージ座標
     * @param _radius 距離
     * @param _address 取得住所
     */
    public RejectedArea( LatLng _rejectedAreaCoordinates, double _radius, String _address) {
        // The LatLng argument must not be null, because its fields are read right away.
        this.mRejectedAreaCoordinates = _rejectedAreaCoordinates;
        this.mLatitude = _rejectedAreaCoordinates.latitude;
        this.mLongitude = _rejectedAreaCoordinates.longitude;
        this.mRadius = _radius;
        this.mAddress = _address;
    }

    public RejectedArea( RejectedArea src ) {
        // The cached Location is not copied; the copy builds its own on the first getLocation
        // call.
        this.mRejectedAreaCoordinates = src.mRejectedAreaCoordinates;
        this.mRadius = src.mRadius;
        this.mLatitude = src.mLatitude;
        this.mLongitude = src.mLongitude;
        this.mAddress = src.mAddress;
    }

    public RejectedArea( Context context, JSONObject jsonObject ) throws JSONException {
    	String keyLat = context.getString( R.string.privacy_area_json_key_lat );
    	String keyLng = context.getString( R.string.privacy_area_json_key_lng );
    	String keyRad = context.getString( R.string.privacy_area_json_key_rad );
    	String keyAddress = context.getString( R.string.privacy_area_json_key_address );
    	// Latitude, longitude and radius are required, while the address is optional and stays
    	// null when absent.
    	if ( !jsonObject.has( keyLat ) || !jsonObject.has( keyLng ) || !jsonObject.has( keyRad ) ) {
    		throw new JSONException( "Not enough parameters" );
    	}
    	this.mLatitude = jsonObject.getDouble( keyLat );
		this.mLongitude = jsonObject.getDouble( keyLng );
		this.mRadius = jsonObject.getDouble( keyRad );
		if ( jsonObject.has( keyAddress ) ) {
			this.mAddress = jsonObject.getString( keyAddress );
		}
    }

    public RejectedArea( Context context, String src ) throws JSONException, NumberFormatException {
    	this( context, new JSONObject( src ));
    }

    public String serialize( Context context ) {
    	// Arguments go in the order latitude, longitude, radius and address, so the resource
    	// template must use its placeholders in that order to be read back by the JSON
    	// constructor.
    	return String.format(
    			context.getString( R.string.privacy_area_json ),
    			mLatitude,
    			mLongitude,
    			mRadius,
    			mAddress);
    }
    
    public boolean contains( LatLng pos ) {
    	Location l = new Location( "" );
    	l.setLatitude(pos.latitude);
    	l.setLongitude(pos.longitude);
    	return contains( l );
    }

    public boolean contains( Location pos ) {
    	// Location.distanceTo gives meters, so the radius is treated as meters; a point exactly on
    	// the edge is outside, because the comparison is strict.
    	return getLocation().distanceTo( pos ) < getRadius();
    }

    public LatLng getRandomOuter() { 
    	// Moving one degree north and one degree east gives the meters per degree along each axis.
    	// Dividing the radius by the smaller of the two gives the larger offset in degrees. For
    	// example, about 111 km per degree and a radius of 2000 gives an offset near 0.018
    	// degrees. The result therefore tends to land on or just beyond the circle rather than
    	// inside it.
    	double angle = Math.random() * 2. * Math.PI;
    	Location thisLoc = getLocation() ;
    	Location distLoc1 = new Location( thisLoc );
    	Location distLoc2 = new Location( thisLoc );
    	distLoc1.setLatitude(distLoc1.getLatitude()+1.);
    	distLoc2.setLongitude(distLoc2.getLongitude()+1.);
    	double dist = Math.min(distLoc1.distanceTo(thisLoc), distLoc2.distanceTo(thisLoc));

    	double lat = getLatitude() + Math.cos(angle) * getRadius() / dist;
    	double lng = getLongitude() + Math.sin(angle) * getRadius() / dist;

    	return new LatLng(lat, lng);
    }



    /**
     * 緯度取得
     * @return mLatitude
     */
    public double getLatitude() {
        return mLatitude;
    }
    /**
     * 経度取得
     * @return mLongitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * 緯度、経度
     * @return mRejectedAreaCoordinates LatLng
     */
    public LatLng getRejectedAreaCoordinates() {
        return mRejectedAreaCoordinates==null?new LatLng( this.mLatitude, this.mLongitude ):mRejectedAreaCoordinates;
    }
    /**
     * 半径取得
     * @return mRadius
     */
    public double getRadius() {
        return mRadius;
    }

    public Location getLocation() {
        Location ret;
        if ( mLocation != null ) {
            ret = mLocation;
        } else {
            // The empty provider string is only a label; only latitude and longitude are set.
            ret = new Location( "" );
            ret.setLatitude( this.mLatitude );
            ret.setLongitude( this.mLongitude );
            this.mLocation = ret;
        }
        return ret;
    }

    /**
     * 住所取得
     * @return mAddress
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * 緯度経度
     * @param _rejectedAreaCoordinates LatLng
     */
    public void setRejectedAreaCoordinates( LatLng _rejectedAreaCoordinates ) {
        this.mRejectedAreaCoordinates = _rejectedAreaCoordinates;
        this.mLatitude = _rejectedAreaCoordinates.latitude;
        this.mLongitude = _rejectedAreaCoordinates.longitude;
        // The cached Location is cleared so the next getLocation uses the new centre.
        this.mLocation = null;
    }

    /**
     * 半径
     * @param _radius
     */
    public void setRadius( Double _radius ) {
        // Unboxes the argument, so a null Double throws NullPointerException.
        this.mRadius = _radius.doubleValue();
    }

}
