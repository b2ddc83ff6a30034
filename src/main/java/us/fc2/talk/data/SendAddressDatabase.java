/*
 * Stores which contact phone entries have been recorded, keyed by phone id with the data version
 * seen at that time. queryUnSendAddresss walks a contacts cursor and returns only rows whose id
 * and version pair is not yet stored. The caller then saves these with insertOrUpdate, so the same
 * version is skipped on the next scan. Writing methods are synchronized on the instance and run
 * inside transactions.
 */
package us.fc2.talk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import us.fc2.util.Logger;

public class SendAddressDatabase extends BaseDatabase implements SendAddress.Columns {

    public static final int     DB_VERSION=1;
    public static final String  DB_FILE_NAME = "sendAddress.db";
    public static final String  DB_TABLE_SENDADDRESS = "sendAddress";

    public SendAddressDatabase( Context context ) {
        super( context, DB_FILE_NAME , DB_TABLE_SENDADDRESS, DB_VERSION );
        mContext = context;
    }

    @Override
    public void onCreateTable( SQLiteDatabase db ) {
        Logger.d("- createTable()");
        // The phone id is the primary key, so each phone entry holds one row and a new version
        // replaces the old one through update.
        String sql = "create table if not exists " + DB_TABLE_SENDADDRESS + "(" +
        PHONE_ID         + " text primary key, " +
        DATA_VERSION     + " integer default 0, " +
        CONTACT_ID       + " integer default 0, " +
        DISPLAY_NAME     + " text default '', " +
        COUNTRY_CODE     + " integer default 0" +
        ");";
        db.execSQL(sql);
        Logger.d("  sql : " + sql);
    }

    @Override
    public void onUpgradeTable(SQLiteDatabase db, int newVersion, int oldVersion){
    }

    public synchronized void insertOrUpdate(List<SendAddress> list) {
        // Null or empty lists return before a transaction is opened.
        if( list == null || list.isEmpty() ) return;
        mDatabase.beginTransaction();
        try {
            for( SendAddress sendAddress : list ) {
                long phoneId = sendAddress.getPhoneId();
                String phoneNo = sendAddress.getPhoneNumber();
                ContentValues cv = sendAddress.toContentValues();
                String whereClause = PHONE_ID + " = ?";
                String[] whereArg = { String.valueOf( phoneId ) };

                // Update is tried first and insert follows only when no row has that phone id,
                // which gives an upsert without a conflict on the primary key.
                int updated = mDatabase.update( DB_TABLE_SENDADDRESS, cv, whereClause, whereArg );
                if( updated <= 0 ) {
                    Logger.d("  add new sendAddress. (" + phoneId + ") " + phoneNo );
                    mDatabase.insert( DB_TABLE_SENDADDRESS, null, cv );
                } else {
                    Logger.d("  update sendAddress. (" + phoneId + ") " + phoneNo );
                }
            }
            // All rows in the list commit together; if any step throws, endTransaction runs
            // without this mark and the whole batch is rolled back.
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Same update-then-insert step as the list form, for one entry in its own transaction.
     */
    public synchronized void insertOrUpdate(SendAddress sendAddress) {
        if( sendAddress == null ) return;
        long phoneId = sendAddress.getPhoneId();
        String phoneNo = sendAddress.getPhoneNumber();
        ContentValues cv = sendAddress.toContentValues();
        try {
            String whereClause = PHONE_ID + " = ?";
            String[] whereArg = { String.valueOf( phoneId ) };
            mDatabase.beginTransaction();
            int updated = mDatabase.update( DB_TABLE_SENDADDRESS, cv, whereClause, whereArg );
            if( updated <= 0 ) {
                Logger.d("  add new sendAddress. (" + phoneId + ") " + phoneNo );
                mDatabase.insert( DB_TABLE_SENDADDRESS, null, cv );
            } else {
                Logger.d("  update sendAddress. (" + phoneId + ") " + phoneNo );
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * The cursor must hold the Phone columns read by SendAddress as well as _id and data_version.
     * It starts at the first row and is moved through every row but is not closed here. An empty
     * or null cursor gives an empty list.
     */
    public synchronized List<SendAddress> queryUnSendAddresss(Cursor checkCursor) {
        int allCount = 0;
        List<SendAddress> sendAddresss = new ArrayList<SendAddress>();
        if( checkCursor != null && checkCursor.moveToFirst() ) {
            allCount = checkCursor.getCount();
            for ( int i = 0; i < allCount; i++ ) {
                long phoneId  = checkCursor.getLong( checkCursor.getColumnIndex( PHONE_ID ) );
                int phoneVer = checkCursor.getInt( checkCursor.getColumnIndex( DATA_VERSION ) );

                // 送信済みではない場合は送信対象とする
                if ( getSentCount( String.valueOf( phoneId ), String.valueOf( phoneVer ) ) <= 0 ) {
                    SendAddress sendAddress = new SendAddress( checkCursor, ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString() );
                    sendAddresss.add( sendAddress );
                }
                checkCursor.moveToNext();
            }
        }
        Logger.i( "GET/ALL = " + sendAddresss.size() + "/" + allCount );
        return sendAddresss;
    }

    public synchronized int delete( String where, String[] whereArg ) {
        int count = mDatabase.delete( DB_TABLE_SENDADDRESS, where, whereArg );
        return count;
    }

    public int getSendAddressCount() {
        String sql = "select count(" + PHONE_ID + ") from " + DB_TABLE_SENDADDRESS;
        Cursor c = null;
        // Stays -1 when the query returns no row.
        int size = -1;
        try{
            c = getDatabase().rawQuery(sql, null);
            if( c.moveToFirst() ) {
                size = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Logger.i("record size : " + size );
        return size;
    }

    /**
     * Counts rows matching both the phone id and the version; it is 0 when either differs, and -1
     * if the query returns no row, which the caller also treats as not yet recorded.
     */
    private int getSentCount( String phoneId, String version ) {
        String sql = "select count(" + PHONE_ID + ") from " + DB_TABLE_SENDADDRESS +
        " where " + PHONE_ID + " = ? AND " + DATA_VERSION + " = ?";
        Cursor c = null;
        int size = -1;
        try{
            c = getDatabase().rawQuery(sql, new String[] { phoneId, version });
            if( c.moveToFirst() ) {
                size = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return size;
    }
}
