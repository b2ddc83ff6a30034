/*
 * Holds one talk message of type plain text, image or location. It is filled either from an API
 * JSON object or from a database cursor row. toContentValues writes image and location data into
 * the body column as a URI with query parameters, and the cursor path parses those parameters back
 * out, so the two must stay in step. getBodyText gives the text to show, replacing image and
 * location messages with fixed resource strings.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import us.fc2.talk.R;
import us.fc2.talk.api.v1.Util;
import us.fc2.util.Logger;

/**
 * トーク情報を扱うクラスです。
 */
public class Talk {
    /**
     * Values of mDataType; the parsers and getBodyText switch on these three.
     */
    public static final int TYPE_PLANE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_GEO = 2;

    /**
     * トークのカラム情報のIF
     */
    public interface Columns {
        /**
         * Fixed column positions used by attachParams(Cursor), so a query must select its columns
         * in this order.
         */
        static final public int IDX_TALK_ID     = 0;
        static final public int IDX_BODY        = 1;
        static final public int IDX_USER_ID     = 2;
        static final public int IDX_GROUP_ID    = 3;
        static final public int IDX_DATA_TYPE   = 4;
        static final public int IDX_DATA_CREATED = 5;
        static final public int IDX_READ_COUNT  = 6;
        static final public String TALK_ID      = "talk_id";
        static final public String BODY         = "talk_body";
        static final public String USER_ID      = "user_id";
        static final public String GROUP_ID     = "group_id";
        static final public String DATA_TYPE    = "data_type";
        static final public String DATA_CREATED = "data_created";
        static final public String READ_COUNT   = "read_count";
    }

    private String mTalkId;
    private String mBody;
    private String mCreateDate;
    private String mUserId;
    private int mDataType;

    private String mGroupId;
    /**
     * Coordinates stored as degrees times one million, truncated to int, e.g. 35.5 becomes
     * 35500000.
     */
    private int mLatitudeE6;
    private int mLongitudeE6;
    private int mImageWidth;
    private int mImageHeight;
    private int mReadCount;
    /**
     * Kept outside initParams and the database, so it lives only on this object.
     */
    private boolean mIsSliped = false;

    /**
     * コンストラクタ
     */
    public Talk() {
        initParams();
    }

    /**
     * コンストラクタ
     * @param c
     */
    public Talk( Cursor c ) {
        attachParams( c );
    }

    /**
     * コンストラクタ
     * @param obj
     */
    public Talk( JSONObject obj ) {
        attachParams( obj );
    }


    /**
     * TalkをAPIの戻り値から生成する。
     *
     * @param obj API戻り値
     */
    public void attachParams( JSONObject obj ) {
        try {
            // Group id and read count are not read from JSON and keep their previous values.
            this.mTalkId     = obj.getString( "id" );
            this.mCreateDate = obj.getString( "data_created" );
            this.mUserId     = obj.getString( "user_id" );
            this.mDataType   = obj.getInt( "data_type" );
            // A type other than the three known ones leaves the body unset.
            switch ( mDataType ) {
                case TYPE_PLANE:
                    // HTML entities are decoded, e.g. "&amp;" becomes "&".
                    this.mBody       = StringEscapeUtils.unescapeHtml4( obj.getString( "body" ) );
                    break;
                case TYPE_IMAGE:
                    this.mBody          = StringEscapeUtils.unescapeHtml4( obj.getString( "body" ) );
                    this.mImageWidth    = Integer.parseInt( obj.getString( "width" ) );
                    this.mImageHeight   = Integer.parseInt( obj.getString( "height" ) );
                    break;
                case TYPE_GEO:
                    this.mBody          = null;
                    // The cast truncates toward zero after scaling, so digits past the sixth
                    // decimal place are dropped.
                    this.mLatitudeE6    = ( int )(Double.parseDouble( obj.getString( "latitude" ) ) * 1e6);
                    this.mLongitudeE6   = ( int )(Double.parseDouble( obj.getString( "longitude" ) ) * 1e6);
                    break;
            }

        } catch ( JSONException e ) {
            // A JSONException resets every field through initParams, including fields already read
            // from this object.
            e.printStackTrace();
            initParams();
        }
    }

    /**
     * TalkをCursorから生成する。
     *
     * @param c Cursor
     */
    public void attachParams( Cursor c ) {
        this.mTalkId     = c.getString( Columns.IDX_TALK_ID );
        this.mUserId     = c.getString( Columns.IDX_USER_ID );
        this.mGroupId    = c.getString( Columns.IDX_GROUP_ID );
        // The database holds the creation time in milliseconds; it is turned back into a GMT
        // string to match the JSON form.
        this.mCreateDate = Util.millsToGmt( c.getLong( Columns.IDX_DATA_CREATED ) );
        this.mReadCount  = c.getInt( Columns.IDX_READ_COUNT );
        this.mDataType   = c.getInt( Columns.IDX_DATA_TYPE );
        switch ( mDataType ) {
            case TYPE_PLANE:
                mBody = c.getString( Columns.IDX_BODY );
                break;
            case TYPE_IMAGE:
            {
                Uri image = Uri.parse( c.getString( Columns.IDX_BODY ) );
                Logger.d("image : " + image.toString() );
                mBody = image.getQueryParameter( "ref" );
                mImageWidth = Integer.parseInt( image.getQueryParameter( "width" ) );
                mImageHeight = Integer.parseInt( image.getQueryParameter( "height" ) );
                break;
            }
            case TYPE_GEO:
            {
                // Location bodies hold lat and lng already scaled by one million; adr is absent
                // when there was no address, so getQueryParameter leaves the body null.
                Uri geo= Uri.parse( c.getString( Columns.IDX_BODY ) );
                this.mBody = geo.getQueryParameter( "adr" );
                this.mLatitudeE6 = Integer.parseInt( geo.getQueryParameter( "lat" ) );
                this.mLongitudeE6 = Integer.parseInt( geo.getQueryParameter( "lng" ) );
                break;
            }
        }
    }

    /**
     * Group id and the slipped flag are not reset here.
     */
    private void initParams() {
        this.mTalkId = "";
        this.mBody = "";
        this.mCreateDate = "";
        this.mUserId = "";
        this.mDataType = 0;
        this.mLatitudeE6 = 0;
        this.mLongitudeE6 = 0;
        this.mImageHeight = 0;
        this.mImageWidth = 0;
        this.mReadCount = 0;
    }

    /**
     * DatabaseのcontentValueへ変換する。
     * ※Databaseに記録する際の形式は、Talkクラスのフィールドとも違います。
     *
     * @return
     */
    public ContentValues toContentValues() {
        // Inverse of attachParams(Cursor): the created date is stored as milliseconds and the body
        // column carries the type-specific URI.
        ContentValues ret = new ContentValues();
        ret.put( Columns.TALK_ID, mTalkId );
        ret.put( Columns.DATA_CREATED, Util.gmtToMillis( mCreateDate ) );
        ret.put( Columns.USER_ID, mUserId );
        ret.put( Columns.DATA_TYPE, mDataType );
        ret.put( Columns.GROUP_ID, mGroupId );
        if ( mDataType == TYPE_GEO ) {
            // The adr parameter is added only when a body exists, matching the null body that the
            // JSON path gives location messages.
            Uri.Builder builder = new Uri.Builder();
            builder
            .scheme( "geo" )
            .authority( "fc2.talk" )
            .appendQueryParameter( "lat", Integer.toString( mLatitudeE6 ) )
            .appendQueryParameter( "lng", Integer.toString( mLongitudeE6 ) );
            if ( mBody != null ) {
                builder.appendQueryParameter( "adr", mBody );
            }
            ret.put( Columns.BODY, builder.build().toString() );
        } else if ( mDataType == TYPE_IMAGE ) {
            // Uri.Builder encodes the reference, so reserved characters in mBody come back
            // unchanged through getQueryParameter.
            Uri.Builder builder = new Uri.Builder();
            builder
            .scheme( "img" )
            .authority( "fc2.talk" )
            .appendQueryParameter( "ref", mBody )
            .appendQueryParameter( "width", Integer.toString( mImageWidth ) )
            .appendQueryParameter( "height", Integer.toString( mImageHeight ) );
            ret.put( Columns.BODY, builder.build().toString() );
        } else {
            ret.put( Columns.BODY, mBody );
        }
        return ret;
    }

    /**
     * メッセージの本文を取得する。
     *
     * @param context Context
     * @return トークのメッセージ本文
     */
    public String getBodyText( Context context ) {
        String body;
        // Only plain messages return their own body; unknown types give an empty string.
        switch ( mDataType ) {
            case TYPE_PLANE:
                body = mBody;
                break;
            case TYPE_IMAGE:
                body = context.getResources().getString( R.string.str_image );
                break;
            case TYPE_GEO:
                body = context.getResources().getString( R.string.str_geo );
                break;
            default:
                body = "";
                break;
        }
        return body;
    }
    /**
     * メッセージの本文を取得する。
     *
     * @return トークのメッセージ本文
     */
    public String getBody() {
        return mBody;
    }

    public void setBody( String body ) {
        this.mBody = body;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public long getCreateDateMills() {
        // Parsed from the stored date string on every call.
        return Util.gmtToMillis( mCreateDate );
    }

    public void setCreateDate( String createDate ) {
        this.mCreateDate = createDate;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId( String userId ) {
        this.mUserId = userId;
    }

    public String getTalkId() {
        return mTalkId;
    }

    public void setTalkId( String id ) {
        this.mTalkId = id;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId( String id ) {
        this.mGroupId = id;
    }

    public int getDateType() {
        return mDataType;
    }

    public void setDateType( int dateType ) {
        this.mDataType = dateType;
    }

    /**
     * Returns the value scaled by one million, not degrees.
     */
    public int getLatitude() {
        return mLatitudeE6;
    }

    public void setLatitude( int latitude ) {
        this.mLatitudeE6 = latitude;
    }

    public int getLongitude() {
        return mLongitudeE6;
    }

    public void setLongitude( int longitude ) {
        this.mLongitudeE6 = longitude;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth( int imageWidth ) {
        this.mImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight( int imageHeight ) {
        this.mImageHeight = imageHeight;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount( int readCount ) {
        this.mReadCount = readCount;
    }

    public boolean isSliped() {
        return mIsSliped;
    }

    public void setIsSliped( boolean sliped ) {
        this.mIsSliped = sliped;
    }

    @Override
    public String toString() {
        // Returns the raw body, which is null for location messages read from JSON.
        return mBody;
    }
}
