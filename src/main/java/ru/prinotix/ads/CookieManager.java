/*
 * Keeps DSP cookies in memory, backed by a SQLite table. initialize loads the table once and must
 * run before getCookies or setCookies. setCookies rewrites the table in one transaction and then
 * swaps the in-memory list.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

enum CookieManager {
    INSTANCE;
    
    private boolean initialized;
    
    private Database    database;
    private List<DspCookie> cookies;
    
    public static CookieManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Repeat calls are ignored; synchronization makes concurrent first calls open the database
     * only once.
     */
    synchronized void initialize(Context context) {
        if(!initialized) {
            database = new Database(context, "prinotix_cookies.db");
            cookies = database.getCookies();
            initialized = true;
        }
    }
    
    List<DspCookie> getCookies() {
        // The view wraps the current list. setCookies swaps in a new list rather than editing this
        // one, so views taken earlier keep showing the old cookies.
        return Collections.unmodifiableList(cookies);
    }
    
    void setCookies(List<DspCookie> dspCookies) {
        // The database is written first; if that throws, the in-memory list is left unchanged.
        database.replaceCookies(dspCookies);
        cookies = new ArrayList<DspCookie>(dspCookies);
    }
    
    private class Database extends SQLiteOpenHelper {
        
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
         */
        private static final int DATABASE_VERSION = 2;
        
        public Database(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }
    
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + CookiesTable.TABLE_NAME + "("
                    + CookiesTable.COLUMN_DOMAIN + " text, "
                    + CookiesTable.COLUMN_DATA + " text"
                    + ")"
            );
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every stored cookie and recreates an empty table.
            db.execSQL("drop table " + CookiesTable.TABLE_NAME);
            onCreate(db);
        }
        
        public synchronized List<DspCookie> getCookies() {
            ArrayList<DspCookie> cookies;
            SQLiteDatabase database = getReadableDatabase();
            Cursor c = null;
            try {
                cookies = new ArrayList<DspCookie>();
                c = database.query(CookiesTable.TABLE_NAME, null, null, null, null, null, null);
                // Each row goes through DspCookie(Cursor), which reads column 0 as the domain and
                // column 1 as JSON; a row with bad JSON aborts the whole load.
                while (c.moveToNext()) {
                    DspCookie cookie = new DspCookie(c);
                    cookies.add(cookie);
                }
            } finally {
                if (c != null) c.close();
                if (database != null) database.close();
            }
            return cookies;
        }
        
        public synchronized void replaceCookies(List<DspCookie> dspCookies) {
            SQLiteDatabase database = getWritableDatabase();
            try {
                database.beginTransaction();
                // The delete and the inserts share one transaction: if any insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, keeping the
                // old rows.
                database.delete(CookiesTable.TABLE_NAME, null, null);
                // Values bind by position in column order: domain, then data.
                String stmt = "INSERT INTO " + CookiesTable.TABLE_NAME + " VALUES (?, ?)";
                SQLiteStatement command = database.compileStatement(stmt);
                for (DspCookie cookie : dspCookies) {
                    command.clearBindings();
                    command.bindString(1, cookie.getDomain());
                    command.bindString(2, cookie.getCookie());
                    command.executeInsert();
                }
                command.clearBindings();
                database.setTransactionSuccessful();
            } finally {
                if (database != null) {
                    database.endTransaction();
                    database.close();
                }
            }
        }
        
        private final class CookiesTable {
            private static final String TABLE_NAME = "cookies";
            private static final String COLUMN_DOMAIN = "domain";
            private static final String COLUMN_DATA = "data";
        }
    }
}
