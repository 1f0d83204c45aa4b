package com.syviza.beerfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database access helper for the wish list beers table. Defines the basic CRUD
 * operations, and gives the ability to list all entries as well as retrieve
 * or modify a specific entry, returning Cursors over the results.
 */
public class WishDb {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_PUID = "puid";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_RATING = "rating";
    public static final String KEY_DATE_CREATED = "date_created";
    public static final String KEY_LAST_UPDATE = "last_update";
    public static final String KEY_NOTE = "note";
        /**
         * The barcode is stored in the generic text2 column, so changing this constant changes
         * which column barcode reads and writes use.
         */
        public static final String KEY_BARCODE = "text2";

    private static final String TAG = "WishDb";
   
    
    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table wish_beers (_id integer primary key autoincrement, "
                + "name text not null, "
                + "puid text not null, "
                + "category integer, "
                + "rating float, "
                + "date_created integer not null, "
                + "last_update integer not null, "
                + "note text, "
                + "quantity integer, "
                + "price float, "
                + "country text, "
                + "text1 text, "
                + "text2 text, "
                + "text3 text, "
                + "int1 integer, "
                + "int2 integer, "
                + "int3 integer, "
                + "float1 float"
                + ");"
                ;

    private static final String DATABASE_NAME = "beer_notes";
    private static final String DATABASE_TABLE = "wish_beers";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    /**
     * onCreate runs only when the database file has no schema yet; onUpgrade runs only after
     * DATABASE_VERSION is raised above the version stored on the device.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV,
                int newV) {
            Log.w(TAG, "Upgrading database from version " + oldV + " to "
                    + newV + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public WishDb(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the notes database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public WishDb open() throws SQLException {
        // A new helper is built on every call, and getWritableDatabase creates the table on first
        // use; it may throw SQLException, which this method passes on to the caller.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Valid only after open(), since mDbHelper is null until then.
        mDbHelper.close();
    }


    /**
     * Create a new beer using the name, puid, category, rating, note and barcode
     * values provided, stamped with the current time. Returns the new rowId,
     * -1 if the insert failed, or 0 if it threw an exception.
     * 
     * @param name the name of the beer
     * @param puid the unique id of the beer
     * @return rowId, -1 or 0 if failed
     */
    public long createNote(String name, String puid, int cat, float rating, String note, String barcode) {

    	// Timestamps are whole seconds, e.g. 12345 ms becomes 12. Creation and last update get the
    	// same value, so a new row starts out unmodified.
    	long date = (System.currentTimeMillis() / 1000);
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PUID, puid);
        initialValues.put(KEY_CATEGORY, cat);
        initialValues.put(KEY_RATING, rating);
        initialValues.put(KEY_DATE_CREATED, date);
        initialValues.put(KEY_LAST_UPDATE, date);
        initialValues.put(KEY_NOTE, note);
        initialValues.put(KEY_BARCODE, barcode);

        // The exception path returns 0, while insert itself returns -1 on failure. Autoincrement
        // ids start at 1, so callers can treat any result below 1 as failure.
        long res = 0;
        
        try {
        	res = mDb.insert(DATABASE_TABLE, null, initialValues);
        } catch (Exception e){
        	Log.i("DBAdapter", "insert error: "+e.getMessage());
        	res =0;
        }
        
        return res;
    }

    /**
     * Create a new beer using the name, puid, category, rating, timestamps,
     * note and barcode values provided. Returns the new rowId, -1 if the
     * insert failed, or 0 if it threw an exception.
     * 
     * @param name the name of the beer
     * @param puid the unique id of the beer
     * @return rowId, -1 or 0 if failed
     */
    public long createNote(String name, String puid,  int cat, float rating, int datecreated, int lastupdate, String note, String barcode) {

    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PUID, puid);
        initialValues.put(KEY_CATEGORY, cat);
        initialValues.put(KEY_RATING, rating);
        // Both timestamps are stored exactly as given and are not stamped here, so copied rows
        // keep their original times in seconds.
        initialValues.put(KEY_DATE_CREATED, datecreated);
        initialValues.put(KEY_LAST_UPDATE, lastupdate);
        initialValues.put(KEY_NOTE, note);
        initialValues.put(KEY_BARCODE, barcode);

        long res = 0;
        
        try {
        	res = mDb.insert(DATABASE_TABLE, null, initialValues);
        } catch (Exception e){
        	Log.i("DBAdapter", "insert error: "+e.getMessage());
        	res = 0;
        }
        return res;
    }

    /**
     * Delete the note with the given rowId
     * 
     * @param rowId id of note to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteNote(long rowId) {

        // Returns true only if at least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    

    /**
     * Return a Cursor over the list of all notes in the database
     * 
     * @return Cursor over all beers
     */
    public Cursor fetchAllNotes() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
        		KEY_PUID, KEY_CATEGORY,  KEY_RATING, KEY_DATE_CREATED, KEY_LAST_UPDATE, KEY_NOTE, KEY_BARCODE}, null, null, null, null, null);
    }

    public Cursor getItems() {
        // The result stays null if the query throws, so callers must check for null. Rows come
        // newest first by _id.
        Cursor c = null;
        try {
        	// The tabs are only whitespace to SQLite. The column order matches fetchAllNotes, so
        	// column indices agree across these queries.
        	c = mDb.rawQuery("select "+KEY_ROWID+", "+KEY_NAME+", "+KEY_PUID+", "+KEY_CATEGORY+", "+KEY_RATING+", "+KEY_DATE_CREATED+","+
        			"\t\t\tlast_update, note, "+KEY_BARCODE+" from "+DATABASE_TABLE+" order by  _id desc " , null  );
        	
        } catch (Exception e) {
            Log.i("DbAdapter", e.toString());
        }
        return c;
    }
    
    public Cursor getItemsSorted(int order) {
        Cursor c = null;
        String qry;
        
        // Order 0 sorts by highest rating first and breaks ties by name from A to Z.
        switch (order){
        	case 0: qry = "select "+KEY_ROWID+", "+KEY_NAME+", "+KEY_PUID+", "+KEY_CATEGORY+", "+KEY_RATING+", "+KEY_DATE_CREATED+","+
        			"\t\t\tlast_update, note, "+KEY_BARCODE+" from "+DATABASE_TABLE+" order by  "+KEY_RATING+" desc, "+KEY_NAME+" asc " ; 
        			break;
        			
        	default: qry = "";
        }

        try {
        	c = mDb.rawQuery(qry, null  );
        	
        } catch (Exception e) {
            Log.i("DbAdapter", e.toString());
        }
        return c;
    }

    public Cursor getItemsAsc() {
        // Unlike getItems there is no try here, so query errors reach the caller.
        return mDb.rawQuery("select "+KEY_ROWID+", "+KEY_NAME+", "+KEY_PUID+", "+KEY_CATEGORY+", "+KEY_RATING+", "+KEY_DATE_CREATED+","+
    			"\t\t\tlast_update, note, "+KEY_BARCODE+" from "+DATABASE_TABLE+" order by  _id asc " , null  );	
    }
    
    
    /**
     * If the first count fails, the table is created and the count is run again. That second query
     * is not guarded, so a further error reaches the caller.
     */
    public Cursor getCount() {
        Cursor c = null;
        try {
        	c = mDb.rawQuery(
                    "select count(_id) as counter from " + DATABASE_TABLE + " ", null);
            
        } catch (Exception e) {
            // table missing: create it and count again
        	mDb.execSQL(DATABASE_CREATE);
        	
        	c = mDb.rawQuery(
                    "select count(_id) as counter from " + DATABASE_TABLE + " ", null);
        }
        return c;
    }
    
    /**
     * puid is not unique in the schema, so the loop keeps the value from the last matching row.
     * The method returns 0 when no row matches or when any error occurs.
     */
    public int lastUpdated(String puid){
    	Cursor cursor;
    	int val = 0;
    	
    	try{
    		cursor = 
    				mDb.rawQuery("select last_update from "+ DATABASE_TABLE + " where "+ KEY_PUID+"=? " , new String[] {String.valueOf(puid)}  );
    		if (cursor.moveToFirst()) {
                do {
                	val = cursor.getInt(0);                    	    	

                } while (cursor.moveToNext());
            }    	
    		cursor.close();

    		return val;
    	} catch (Exception e) {}
    	return val;

    }
    
    /**
     * Return a Cursor positioned at the note that matches the given rowId
     * 
     * @param rowId id of note to retrieve
     * @return Cursor positioned to matching note, if found
     * @throws SQLException if note could not be found/retrieved
     */
    public Cursor fetchNote(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ROWID,
            		KEY_NAME, KEY_PUID, KEY_CATEGORY, KEY_RATING, KEY_DATE_CREATED, KEY_LAST_UPDATE, KEY_NOTE, KEY_BARCODE}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        // On an empty result, moveToFirst leaves the cursor off any row, so callers should check
        // getCount before reading columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the note using the details provided. The note to be updated is
     * specified using the rowId, and it is altered to use the name, category,
     * rating, note and barcode values passed in, with last update set to now
     * 
     * @param rowId id of note to update
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(long rowId, String name, int cat, float rating, String note, String barcode) {

    	// puid and date_created are left unchanged, and last_update is set to now in seconds.
    	long date = (System.currentTimeMillis() / 1000);
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_CATEGORY, cat);
        initialValues.put(KEY_RATING, rating);
        initialValues.put(KEY_LAST_UPDATE, date);
        initialValues.put(KEY_NOTE, note);
        initialValues.put(KEY_BARCODE, barcode);

        return mDb.update(DATABASE_TABLE, initialValues, KEY_ROWID + "=" + rowId, null) >
                0;
    }


    /**
     * Update the note using the details provided. The note to be updated is
     * specified using the puid, and it is altered to use the last update,
     * name, category, rating, note and barcode values passed in
     * 
     * @param puid unique id of note to update
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(String puid, int lastupdate, String name, int cat, float rating, String note, String barcode) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_CATEGORY, cat);
        initialValues.put(KEY_RATING, rating);
        initialValues.put(KEY_LAST_UPDATE, lastupdate);
        initialValues.put(KEY_NOTE, note);
        initialValues.put(KEY_BARCODE, barcode);


        // Every row with this puid is updated, and the method returns true if any row matched.
        // last_update is stored as passed in.
        return mDb.update(DATABASE_TABLE, initialValues, KEY_PUID + "=?", new String[] {String.valueOf(puid)}) >
                0;
    }

}
