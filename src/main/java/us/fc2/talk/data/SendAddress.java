/*
 * Describes one phone entry from the device contacts. It is read from a Contacts Phone cursor row
 * and turned into ContentValues for the local table that records which phone entries were sent.
 * The phone number is split into a national number and a country code when the row is read.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import us.fc2.talk.SmsAuthorizationUtils;
import us.fc2.util.Logger;

public class SendAddress {
	/**
	 * Column names for the local table; PHONE_ID and DATA_VERSION match the contacts provider's
	 * own column names, so the same cursor column lookups work on both.
	 */
	public interface Columns {
		public static final String PHONE_ID		     = "_id";
		public static final String DATA_VERSION      = "data_version";
		public static final String CONTACT_ID			 = "contact_id";
		public static final String DISPLAY_NAME      = "display_name";
		public static final String COUNTRY_CODE      = "countryCode";
	}

	
	private long 	    mPhoneId;		//Primary key of Phone
	private int 	    mPhoneVer;		//Version of Phone
	private String  	mPhoneNumber;	//Phone number
	private int		    mCountryCode;	//Country code of Phone
	private int			mUserId;		//I/F_ID
	private String      mUserName = "";	//I/F_Name
 
	public SendAddress( Cursor c, String dbFile){
		Logger.d("SendAddress(Cursor c, "+dbFile+" ) Constructor");

		if(c!=null && dbFile!=null){
			// Fields are filled only when the source string equals the Phone content URI; any
			// other source leaves every field at its default, with an empty user name.
			if (ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString().equals(dbFile)){
				this.mPhoneId	      	= c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				this.mPhoneVer			= c.getInt( c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA_VERSION));
				this.mUserId 			= c.getInt( c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				this.mUserName       	= c.getString( c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) );

				String international = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Both the national number and the country code come from the same international
				// string read from the NUMBER column.
				this.mPhoneNumber   = SmsAuthorizationUtils.getNationalNumber( international );
				this.mCountryCode   = SmsAuthorizationUtils.getCountryCode( international );
			}
      
		}else{
			Logger.e("SendAddress(Cursor c) Constructor error");
		}
		
	}

	/**
	 * Only id, version, contact id and country code are written; display name and phone number are
	 * not, so the display_name column keeps its default.
	 */
	public ContentValues toContentValues() {
		ContentValues ret = new ContentValues();
		ret.put( Columns.PHONE_ID, this.mPhoneId );
		ret.put( Columns.DATA_VERSION, this.mPhoneVer );
		ret.put( Columns.CONTACT_ID, this.mUserId );
		ret.put( Columns.COUNTRY_CODE, this.mCountryCode );
		return ret;
	}
	
	public long getPhoneId(){
		return this.mPhoneId;
	}
	
	public int 	getPhoneVer(){
		return this.mPhoneVer;
	}

	public String getPhoneNumber(){
		return this.mPhoneNumber;
	}
	
	public int 	getUserId(){
		return this.mUserId;
	}
	
	public String getUserName(){
		return this.mUserName;
	}
	
	public int getCountryCode(){
		return this.mCountryCode;
	}
	
	@Override
	public String toString(){
		return 	this.mPhoneId +", "+
				this.mPhoneVer +", "+
				this.mPhoneNumber +", "+
				this.mUserId +", "+
				this.mUserName;
	}	
}
