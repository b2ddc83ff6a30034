/*
 * Holds one access point record: a location as latitude and longitude, a name and a comment, plus
 * an id, address, company, url and thumbnail that are filled in later through setters. The String
 * constants give a key name for each field, such as "lat" and "lng". getSimpleUrl reduces the
 * stored url to its host name, and toString writes every field into one line of text.
 */
package us.fc2.talk.data;

import java.net.MalformedURLException;
import java.net.URL;

import us.fc2.util.Logger;

public class AccessPointData {

	public static final String ID        = "ap_id";
	public static final String NAME      = "name";
	public static final String COMMENT   = "comment";
	
	public static final String ADDRESS   = "address";
	public static final String COMPANY    = "company";
	
	public static final String LATITUDE   = "lat";
	public static final String LONGITUDE  = "lng";
	
	/**
	 * This constant shares its name with java.net.URL, but the `new URL(...)` call below still
	 * resolves to the class, because a field name can never be used where a type is expected.
	 */
	public static final String URL = "url";
	public static final String THUMBNAIL_URL  = "thumbnail";
	
	//=================================================================================
	// Instance-member
	//=================================================================================
	private String mId;
	private String mName;
	private String mAddress;
	private String mCompany;
	private String mComment;
	private String mUrl;
	private String mThumbnail;
	/**
	 * The coordinates are plain doubles and nothing here checks their range.
	 */
	private double mLatitude;
	private double mLongitude;
	
	/** Constructor */
	public AccessPointData(double latitude, double longitude, String name, String comment) {
		// Only location, name and comment are set here; the other String fields stay null until
		// their setters run, and toString prints them as "null".
		mLatitude = latitude;
		mLongitude = longitude;
		mName = name;
		mComment = comment;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String company) {
		mCompany = company;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getSimpleUrl() {
		// The result starts as "", so a null url, an empty url or a malformed one all return "". A
		// url with a scheme, host and path returns only the host. A malformed url also logs its
		// stack trace and raw value.
		String simpleUrl = "";
		if (mUrl != null && !"".equals(mUrl)) {
			try {
				URL url = new URL(mUrl);
				simpleUrl = url.getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Logger.d("  mUrl : (" + mUrl + ")");
			}
		}
		return simpleUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
	
	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}
	
	@Override
	public String toString() {
		// Fields are appended in a fixed order, separated by ", ". StringBuilder.append writes a
		// null String field as the text "null".
		StringBuilder sb = new StringBuilder();
		sb.append("SpotData[");
		sb.append("id : ").append(mId).append(", ");
		sb.append("name : ").append(mName).append(", ");
		sb.append("address : ").append(mAddress).append(", ");
		sb.append("company : ").append(mCompany).append(", ");
		sb.append("comment : ").append(mComment).append(", ");
		sb.append("url : ").append(mUrl).append(", ");
		sb.append("latitude : ").append(mLatitude).append(", ");
		sb.append("longitude : ").append(mLongitude).append(", ");
		sb.append("thumbnail : ").append(mThumbnail).append("]");
		return sb.toString();
	}
}
