/*
 * Stores response strings in an SQLite table keyed by a string, each with the time it was saved,
 * and returns them only while they are younger than one day. Bid responses are keyed by the
 * decimal form of the BidRequest hash code, and VAST wrapper documents by their URL. initialize
 * must run before any other call, because it creates the database helper and starts a background
 * thread that deletes expired rows. Each helper method is synchronized on the helper and opens and
 * closes the database on every call.
 */
package ru.prinotix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import ru.prinotix.ads.openrtb.BidRequest;

enum AdsCache {

    INSTANCE;

    private class Database extends SQLiteOpenHelper {

        /**
         * A higher version makes onUpgrade drop and recreate the table, which loses all cached
         * rows.
         */
        private static final int DATABASE_VERSION = 2;

        private final class AdsTable{
            private static final String TABLE_NAME = "ads";
            private static final String COLUMN_KEY = "key";
            private static final String COLUMN_RESPONSE_STRING = "response";
            private static final String COLUMN_DATE_RECIEVED = "date";
        }

        public Database(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The key is the primary key, so each key holds at most one response.
            db.execSQL("create table "+AdsTable.TABLE_NAME+"("+AdsTable.COLUMN_KEY+" text PRIMARY KEY, "+AdsTable.COLUMN_RESPONSE_STRING+" text, "+AdsTable.COLUMN_DATE_RECIEVED+" integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE "+AdsTable.TABLE_NAME);
            onCreate(db);
        }

        public synchronized String getCachedResponse(String key) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try{
                c = db.query(AdsTable.TABLE_NAME, null, AdsTable.COLUMN_KEY+" == ?", new String[]{String.valueOf(key)}, null, null, null);
                if(c.moveToNext()){
                    // Indexes 2 and 1 rely on the column order key, response, date from onCreate,
                    // because the query selects all columns.
                    long dateRecieved = c.getLong(2);
                    long dateNow = new Date().getTime();
                    // A row saved 23 hours ago is returned, and one saved 25 hours ago gives null
                    // but stays in the table until clearOutdatedCache removes it.
                    if(dateNow - dateRecieved <= CACHE_VALIDITY_MS){
                        AdsLog.d("Returning cached response for request "+key);
                        return c.getString(1);
                    } else {
                        AdsLog.d("Cached response for request "+key+" is outdated, returning null");
                        return null;
                    }
                } else {
                    AdsLog.d("No cached response for request "+key);
                    return null;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                if(db != null){
                    db.close();
                }
            }
        }

        public synchronized void cacheResponse(String key, String response) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put(AdsTable.COLUMN_KEY, key);
                values.put(AdsTable.COLUMN_RESPONSE_STRING, response);
                values.put(AdsTable.COLUMN_DATE_RECIEVED, new Date().getTime());
                // A save with an existing key replaces its response and resets its date to now.
                db.insertWithOnConflict(AdsTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();

                AdsLog.d("Saved cached response for request "+key);
            } finally {
                if(db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        public synchronized void deleteCache(String key) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                int deleted = db.delete(AdsTable.TABLE_NAME, AdsTable.COLUMN_KEY + " == ?", new String[]{String.valueOf(key)});
                db.setTransactionSuccessful();

                if (deleted > 0) {
                    AdsLog.d("Removed cached response for request " + key);
                } else {
                    AdsLog.w("No cached response for request " + key);
                }
            } finally {
                if(db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        public synchronized void clearOutdatedCache() {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // The cutoff is now minus one day, and rows saved earlier than it are deleted.
                long dateOutdated = new Date().getTime() - CACHE_VALIDITY_MS;
                db.beginTransaction();
                int deleted = db.delete(AdsTable.TABLE_NAME, AdsTable.COLUMN_DATE_RECIEVED + " < " + dateOutdated, null);
                db.setTransactionSuccessful();

                AdsLog.v("Cleared "+deleted+" outdated cache records");
            } finally {
                if(db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    private final long CACHE_VALIDITY_MS;

    public static AdsCache getInstance() {
        return INSTANCE;
    }

    private Database database;
    private boolean initialized;

    private AdsCache() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        this.CACHE_VALIDITY_MS = 24 * 60 * 60 * 1000;
    }

    /**
     * Only the first call takes effect; a later call with another Context is ignored.
     */
    synchronized void initialize(Context context) {
        if (!initialized) {
            database = new Database(context, "prinotix_ads_cache.db");
            clearOutdatedCache();
            initialized = true;
        }
    }

    /**
     * Runs the deletion on a new thread, so initialize returns before the cleanup finishes.
     */
    private void clearOutdatedCache(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                database.clearOutdatedCache();
            }
        }).start();
    }

    /**
     * Two requests with equal hash codes share one cache entry.
     */
    String getCachedResponse(BidRequest request){
        return database.getCachedResponse(Integer.toString(request.hashCode()));
    }

    String getCachedResponse(String url){
        return database.getCachedResponse(url);
    }

    void cacheResponse(BidRequest request, String response){
        database.cacheResponse(Integer.toString(request.hashCode()), response);
    }

    void cacheResponse(String url, String response){
        database.cacheResponse(url, response);
    }

    void deleteCache(int requestHashCode) {
        database.deleteCache(Integer.toString(requestHashCode));
    }

}
