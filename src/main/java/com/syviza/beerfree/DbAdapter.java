package com.syviza.beerfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database access helper for the beers table, in the same database file as the wish list
 * (WishDb). Defines the basic CRUD operations and the queries of the lists, search and stats,
 * returning Cursors over the results. Lists read their rows by position, in the order of
 * COLUMNS.
 */
public class DbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_PUID = "puid";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_RATING = "rating";
    public static final String KEY_DATE_CREATED = "date_created";
    public static final String KEY_LAST_UPDATE = "last_update";
    public static final String KEY_NOTE = "note";
    public static final String KEY_QUANTITY = "quantity";
    public static final String KEY_PRICE = "price";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_ABV = "float1";
    public static final String KEY_BREWER = "text1";
    public static final String KEY_STATE = "int1";
    public static final String KEY_BARCODE = "text2";
    public static final String KEY_SOURCE = "int2";
    public static final String KEY_MISC = "text3";

    private static final String TAG = "DbAdapter";

    private static final String COLUMNS = KEY_ROWID + ", " + KEY_NAME + ", " + KEY_PUID + ", "
            + KEY_CATEGORY + ", " + KEY_RATING + ", " + KEY_DATE_CREATED + ", " + KEY_LAST_UPDATE + ", "
            + KEY_NOTE + ", " + KEY_QUANTITY + ", " + KEY_PRICE + ", " + KEY_COUNTRY + ", " + KEY_ABV + ", "
            + KEY_BREWER + ", " + KEY_STATE + ", " + KEY_BARCODE + ", " + KEY_SOURCE + ", " + KEY_MISC;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table beers (_id integer primary key autoincrement, "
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
                + "float1 float, "
                + "text1 text, "
                + "int1 integer, "
                + "text2 text, "
                + "int2 integer, "
                + "text3 text"
                + ");"
                ;

    private static final String DATABASE_NAME = "beer_notes";
    private static final String DATABASE_TABLE = "beers";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            Log.w(TAG, "Upgrading database from version " + oldV + " to " + newV);
        }
    }

    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Create a new beer, stamped with the current time in seconds. Returns the new rowId, -1 if
     * the insert failed, or 0 if it threw an exception.
     */
    public long createNote(String name, String puid, int cat, float rating, String note, int qty, float price,
            String country, float abv, String brewer, int state, String upc, int source, String misc) {
        int date = (int) (System.currentTimeMillis() / 1000);
        return createNote(name, puid, cat, rating, date, date, note, qty, price, country, abv, brewer, state,
                upc, source, misc);
    }

    /**
     * Create a new beer with the dates given, as a restore brings them.
     */
    public long createNote(String name, String puid, int cat, float rating, int datecreated, int lastupdate,
            String note, int qty, float price, String country, float abv, String brewer, int state, String upc,
            int source, String misc) {
        ContentValues initialValues = values(name, cat, rating, note, qty, price, country, abv, brewer, state,
                upc, source, misc);
        initialValues.put(KEY_PUID, puid);
        initialValues.put(KEY_DATE_CREATED, datecreated);
        initialValues.put(KEY_LAST_UPDATE, lastupdate);

        long res = 0;
        try {
            res = mDb.insert(DATABASE_TABLE, null, initialValues);
        } catch (Exception e) {
            Log.i(TAG, "insert error: " + e.getMessage());
            res = 0;
        }
        return res;
    }

    private ContentValues values(String name, int cat, float rating, String note, int qty, float price,
            String country, float abv, String brewer, int state, String upc, int source, String misc) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_CATEGORY, cat);
        values.put(KEY_RATING, rating);
        values.put(KEY_NOTE, note);
        values.put(KEY_QUANTITY, qty);
        values.put(KEY_PRICE, price);
        values.put(KEY_COUNTRY, country);
        values.put(KEY_ABV, abv);
        values.put(KEY_BREWER, brewer);
        values.put(KEY_STATE, state);
        values.put(KEY_BARCODE, upc);
        values.put(KEY_SOURCE, source);
        values.put(KEY_MISC, misc);
        return values;
    }

    /**
     * Update the beer with the given rowId, with last update set to now.
     */
    public boolean updateNote(long rowId, String name, int cat, float rating, String note, int qty, float price,
            String country, float abv, String brewer, int state, String upc, int source, String misc) {
        ContentValues values = values(name, cat, rating, note, qty, price, country, abv, brewer, state, upc,
                source, misc);
        values.put(KEY_LAST_UPDATE, (int) (System.currentTimeMillis() / 1000));
        return mDb.update(DATABASE_TABLE, values, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)}) > 0;
    }

    /**
     * Update every beer with the given puid, with the last update given.
     */
    public boolean updateNote(String puid, int lastupdate, String name, int cat, float rating, String note, int qty,
            float price, String country, float abv, String brewer, int state, String upc, int source, String misc) {
        ContentValues values = values(name, cat, rating, note, qty, price, country, abv, brewer, state, upc,
                source, misc);
        values.put(KEY_LAST_UPDATE, lastupdate);
        return mDb.update(DATABASE_TABLE, values, KEY_PUID + "=?", new String[] {puid}) > 0;
    }

    /**
     * Set the quantity consumed, with last update set to now.
     */
    public boolean updateQty(long rowId, int qty) {
        ContentValues values = new ContentValues();
        values.put(KEY_QUANTITY, qty);
        values.put(KEY_LAST_UPDATE, (int) (System.currentTimeMillis() / 1000));
        return mDb.update(DATABASE_TABLE, values, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)}) > 0;
    }

    /**
     * Return a Cursor positioned at the beer that matches the given rowId
     */
    public Cursor fetchNote(long rowId) throws SQLException {
        Cursor mCursor = query("select " + COLUMNS + " from " + DATABASE_TABLE + " where " + KEY_ROWID + "=?",
                String.valueOf(rowId));
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * All beers, newest first. Null if the query fails.
     */
    public Cursor getItems() {
        Cursor c = null;
        try {
            c = query("select " + COLUMNS + " from " + DATABASE_TABLE + " order by _id desc");
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        return c;
    }

    /**
     * All beers, oldest first.
     */
    public Cursor getItemsAsc() {
        return query("select " + COLUMNS + " from " + DATABASE_TABLE + " order by _id asc");
    }

    /**
     * All beers in the order of Settings' sort_prefs: 0 rating, highest first, then name; 1 name;
     * 2 date added, newest first; 3 country, then name.
     */
    public Cursor getItemsSorted(int order) {
        String orderBy;
        switch (order) {
            case 1:
                orderBy = KEY_NAME + " asc";
                break;
            case 2:
                orderBy = KEY_DATE_CREATED + " desc, " + KEY_ROWID + " desc";
                break;
            case 3:
                orderBy = KEY_COUNTRY + " asc, " + KEY_NAME + " asc";
                break;
            default:
                orderBy = KEY_RATING + " desc, " + KEY_NAME + " asc";
                break;
        }
        return query("select " + COLUMNS + " from " + DATABASE_TABLE + " order by " + orderBy);
    }

    /**
     * Beers whose name holds the text.
     */
    public Cursor getItemsSearch(String text) {
        return query("select " + COLUMNS + " from " + DATABASE_TABLE + " where " + KEY_NAME
                + " like ? order by " + KEY_NAME + " asc", "%" + text + "%");
    }

    /**
     * Beers of the given category whose name holds the text.
     */
    public Cursor getItemsSearchCategory(String text, String category) {
        return query("select " + COLUMNS + " from " + DATABASE_TABLE + " where " + KEY_NAME + " like ? and "
                + KEY_CATEGORY + "=? order by " + KEY_NAME + " asc", "%" + text + "%", category);
    }

    /**
     * One row, the count of beers. If the table is missing, it is created and counted again.
     */
    public Cursor getCount() {
        Cursor c = null;
        try {
            c = query("select count(_id) as counter from " + DATABASE_TABLE);
        } catch (Exception e) {
            // table missing: create it and count again
            mDb.execSQL(DATABASE_CREATE);
            c = query("select count(_id) as counter from " + DATABASE_TABLE);
        }
        return c;
    }

    /**
     * One row, the count of beers with that barcode.
     */
    public Cursor getCountBarcode(String barcode) {
        return query("select count(_id) from " + DATABASE_TABLE + " where " + KEY_BARCODE + "=?", barcode);
    }

    /**
     * The last update of the beer with that puid, 0 when none matches or on any error.
     */
    public int lastUpdated(String puid) {
        int val = 0;
        try {
            Cursor cursor = query("select last_update from " + DATABASE_TABLE + " where " + KEY_PUID + "=?", puid);
            if (cursor.moveToFirst()) {
                val = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return val;
    }

    public Cursor getAverage() {
        return query("select avg(" + KEY_RATING + ") from " + DATABASE_TABLE);
    }

    /**
     * Name and quantity of the five most consumed beers.
     */
    public Cursor getConsumed() {
        return query("select " + KEY_NAME + ", " + KEY_QUANTITY + " from " + DATABASE_TABLE + " where "
                + KEY_QUANTITY + " > 0 order by " + KEY_QUANTITY + " desc, " + KEY_NAME + " asc limit 5");
    }

    /**
     * Category and count, most first.
     */
    public Cursor getTop() {
        return countBy(KEY_CATEGORY);
    }

    /**
     * Average rating and category, highest first.
     */
    public Cursor getCategoryAverage() {
        return query("select avg(" + KEY_RATING + ") as average, " + KEY_CATEGORY + " from " + DATABASE_TABLE
                + " group by " + KEY_CATEGORY + " order by average desc");
    }

    /**
     * Serving type and count, most first.
     */
    public Cursor getSource() {
        return countBy(KEY_SOURCE);
    }

    /**
     * Country and count, most first.
     */
    public Cursor getCountry() {
        return countBy(KEY_COUNTRY);
    }

    /**
     * State and count, most first.
     */
    public Cursor getState() {
        return countBy(KEY_STATE);
    }

    private Cursor countBy(String column) {
        return query("select " + column + ", count(_id) as counter from " + DATABASE_TABLE + " group by " + column
                + " order by counter desc, " + column + " asc");
    }

    private Cursor query(String sql, String... args) {
        return mDb.rawQuery(sql, args);
    }
}
