/*
 * Queues tracking URLs as events, saves each one in a SQLite table so it survives restarts, and
 * uploads the pending batch as one JSON POST. initialize must run before addEvent, because
 * addEvent uses the deviceId and database set there. Adding an event or finishing an upload calls
 * scheduleResend, which posts the resend runnable on the main looper after 60 s plus the current
 * backoff. resend copies the list and starts a SendEventsTask. The task's result, handled on the
 * main thread, either removes the sent events from the table and the list or grows the backoff,
 * then schedules the next attempt. All shared state is guarded by the monitor of the single enum
 * instance.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum EventsTracker {
    INSTANCE;

    public static EventsTracker getInstance() {
        return INSTANCE;
    }

    private static final String SERVER_URL_PROD = "https://rtb.adserver.example/auth/put/";
    private static final String SERVER_URL_TEST = "http://tst.adserver.example/auth/put/";

    /**
     * Evaluated on every upload, so a change in AdsManager's test-device setting applies to the
     * next send.
     */
    private static String getServerUrl() {
        return AdsManager.getInstance().isTestDevice() ? SERVER_URL_TEST : SERVER_URL_PROD;
    }

    private boolean initialized = false;

    /**
     * Android ID, or "0" when it cannot be read; it is hashed into every event, so stored rows
     * written under a different id fail isValid when loaded.
     */
    private String deviceId;
    private Database database;
    /**
     * In-memory copy of the pending events that are also stored in the table; it changes only
     * while holding the enum monitor.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Non-null from the moment resend starts a task until onPostExecute clears it; scheduleResend
     * does nothing while it is set.
     */
    private SendEventsTask currentSendTask;
    /**
     * Extra delay in ms added to the 60 s base: reset to 0 on success, plus 300000 per failure,
     * capped at 900000, so retry delays run 60 s, 360 s, 660 s, then 960 s at most.
     */
    private long backoff;
    private boolean restartSendOnCompletion;
    /**
     * True while a resend is waiting in the handler, so repeated addEvent calls do not stack extra
     * posts.
     */
    private boolean resendScheduled;

    /**
     * Main-looper handler, so resend runs on the main thread, where the AsyncTask is started and
     * delivers onPostExecute.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs once because of the initialized flag; the stored events it loads are scheduled for
     * upload straight away.
     */
    synchronized void initialize(Context context) {
        if (!initialized) {
            try {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                deviceId = "0";
            }
            if (deviceId == null) {
                deviceId = "0";
            }
            database = new Database(context, "prinotix_events.db");
            // getAllEvents checks hashes against deviceId, so deviceId must be set first.
            events.addAll(database.getAllEvents());
            scheduleResend();
            initialized = true;
        }
    }

    public synchronized void addEvent(String url) {
        Event e = new Event(new Date().getTime(), url, deviceId);
        // Saving before adding to the list assigns the row id that deleteEvents later uses to
        // remove the row.
        database.saveEvent(e);
        events.add(e);
        scheduleResend();
    }

    synchronized void addEvent(String url, String placementId) {
        Event e = new Event(new Date().getTime(), url, deviceId);
        // placementId is kept only in memory and is not a table column, so events reloaded by
        // initialize have none.
        e.placementId = placementId;
        database.saveEvent(e);
        events.add(e);
        scheduleResend();
    }

    /**
     * A null placementId returns false, because equals(null) never matches.
     */
    synchronized boolean hasPendingEvents(String placementId) {
        for (Event e : events) {
            if (e.placementId != null && e.placementId.equals(placementId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While a send is in flight this only sets a flag; onPostExecute then calls back in here.
     * Otherwise it replaces any delayed resend with one posted immediately, skipping the backoff.
     */
    public synchronized void forceSend() {
        if (currentSendTask != null) {
            restartSendOnCompletion = true;
        } else {
            if (events.size() != 0) {
                mainThreadHandler.removeCallbacks(resend);
                mainThreadHandler.post(resend);
                resendScheduled = true;
            }
        }
    }

    private Runnable resend = new Runnable() {
        @Override
        public void run() {
            // Uses the same monitor as the synchronized methods, because it runs on the handler
            // and not through one of them.
            synchronized (EventsTracker.INSTANCE) {
                resendScheduled = false;
                // Copies the list, so events added during the upload are not in this batch and
                // stay queued for the next one.
                currentSendTask = new SendEventsTask(new ArrayList<>(events));
                currentSendTask.execute();
            }
        }
    };

    /**
     * Events has no equals override, so removeAll matches by identity; this works because the
     * task's copy holds the same objects.
     */
    private synchronized void removeEvents(List<Event> events) {
        database.deleteEvents(events);
        this.events.removeAll(events);
    }

    private synchronized void scheduleResend() {
        if (!resendScheduled && currentSendTask == null && events.size() != 0) {
            resendScheduled = true;
            // Example: after two failures backoff is 600000, so the next attempt waits 660000 ms.
            mainThreadHandler.postDelayed(resend, 60000L + backoff);
        }
    }

    private class SendEventsTask extends AsyncTask<Void, Void, Boolean> {
        private List<Event> eventsToSend;

        public SendEventsTask(List<Event> eventsToSend) {
            this.eventsToSend = eventsToSend;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AdsLog.d("Attempting to send " + eventsToSend.size() + " events to server");
            JSONObject data;
            try {
                data = new JSONObject();
                // Payload keys: ts, dev_id, cookies keyed by domain, and urls holding each event's
                // ts and url.
                data.put("ts", new Date().getTime());
                data.put("dev_id", UDID.id());
                JSONObject cookiesObj = new JSONObject();
                for (DspCookie cookie : CookieManager.getInstance().getCookies()) {
                    cookiesObj.put(cookie.getDomain(), cookie.getCookieAsJson());
                }
                data.put("cookies", cookiesObj);
                JSONArray array = new JSONArray();
                for (Event e : eventsToSend) {
                    array.put(e.toJson());
                }
                data.put("urls", array);
            } catch (JSONException e) {
                AdsLog.e("Cannot form events data", e);
                // A payload that cannot be built counts as a failed upload, so backoff grows and
                // the events stay queued.
                return false;
            }
            DataOutputStream output = null;
            InputStream input = null;
            try {
                URL serverUrl = new URL(getServerUrl());
                HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Basic " + AdsManager.getInstance().getAuthorizationString());
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                output = new DataOutputStream(connection.getOutputStream());
                output.write(data.toString().getBytes("UTF-8"));
                int code = connection.getResponseCode();
                // Only status 200 counts as success; any other code, even another 2xx, leaves the
                // events queued.
                if (code == HttpURLConnection.HTTP_OK) {
                    AdsLog.d("Sent " + eventsToSend.size() + " events");
                    return true;
                } else {
                    AdsLog.w("Failed to send " + eventsToSend.size() + " events to server, status code = " + code);
                    return false;
                }
            } catch (Exception e) {
                AdsLog.w("Failed to send " + eventsToSend.size() + " events to server", e);
                return false;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            synchronized (EventsTracker.INSTANCE) {
                if (result) {
                    // Removes only this batch; events queued during the upload stay in the list
                    // and the table.
                    removeEvents(eventsToSend);
                    backoff = 0;
                } else {
                    backoff += 300000L;
                    if (backoff > 900000L) {
                        backoff = 900000L;
                    }
                }
                currentSendTask = null;
                // A forceSend call made during the upload restarts sending without the delay;
                // otherwise the next attempt waits 60 s plus backoff.
                if (restartSendOnCompletion) {
                    restartSendOnCompletion = false;
                    forceSend();
                } else {
                    scheduleResend();
                }
            }
        }
    }

    /**
     * A pending tracking event; id stays -1 until saveEvent stores its row id.
     */
    private static class Event {
        long id = -1;
        long time;
        String url;
        String hash;
        String placementId;

        /**
         * Used by readFromCursor, which fills every stored field itself.
         */
        Event() {
        }

        Event(long time, String url, String deviceId) {
            this.time = time;
            this.url = url;
            // The hash input is the string concatenation of url, the millisecond time and
            // deviceId.
            this.hash = MD5.md5(url + time + deviceId);
        }

        // The stored hash ties an event to the device it was recorded on
        boolean isValid(String deviceId) {
            String calculatedHash = MD5.md5(url + time + deviceId);
            boolean result = calculatedHash.equals(hash);
            if (result) {
                AdsLog.d("Event is valid");
            } else {
                AdsLog.w("Event is invalid");
            }
            return result;
        }

        /**
         * Only ts and url are sent; id, hash and placementId stay local.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("ts", time);
            json.put("url", url);
            return json;
        }
    }

    /**
     * SQLite storage for events; each method opens and closes the database itself and is
     * synchronized on the helper.
     */
    private class Database extends SQLiteOpenHelper {
        private final class EventsTable {
            private static final String TABLE_NAME = "events";
            private static final String COLUMN_ID = "id";
            private static final String COLUMN_TIME = "time";
            private static final String COLUMN_URL = "url";
            private static final String COLUMN_HASH = "hash";
        }

        private static final int DATABASE_VERSION = 1;

        public Database(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order id, time, url, hash must match the indices 0 to 3 that
            // readFromCursor reads, since the query asks for all columns.
            db.execSQL(String.format("create table %s (%s integer PRIMARY KEY, %s integer, %s text, %s text)",
                    EventsTable.TABLE_NAME,
                    EventsTable.COLUMN_ID,
                    EventsTable.COLUMN_TIME,
                    EventsTable.COLUMN_URL,
                    EventsTable.COLUMN_HASH));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private Event readFromCursor(Cursor c) {
            Event e = new Event();
            e.id = c.getLong(0);
            e.time = c.getLong(1);
            e.url = c.getString(2);
            e.hash = c.getString(3);
            return e;
        }

        /**
         * Rows whose hash fails isValid are skipped but left in the table.
         */
        public synchronized List<Event> getAllEvents() {
            SQLiteDatabase db = getReadableDatabase();
            try {
                ArrayList<Event> events = new ArrayList<>();
                Cursor c = null;
                try {
                    c = db.query(EventsTable.TABLE_NAME, null, null, null, null, null, null);
                    while (c.moveToNext()) {
                        Event e = readFromCursor(c);
                        if (e.isValid(deviceId)) {
                            events.add(e);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }

                }
                return events;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        public synchronized void deleteEvents(List<Event> events) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (Event e : events) {
                    // Deletes one row per event by id inside one transaction; an event whose id is
                    // still -1 matches no row.
                    db.delete(EventsTable.TABLE_NAME, EventsTable.COLUMN_ID + " = " + Long.toString(e.id), null);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        public synchronized void saveEvent(Event e) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();

                String sql = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
                        EventsTable.TABLE_NAME,
                        EventsTable.COLUMN_ID,
                        EventsTable.COLUMN_TIME,
                        EventsTable.COLUMN_URL,
                        EventsTable.COLUMN_HASH);
                SQLiteStatement insertStatement = db.compileStatement(sql);
                insertStatement.clearBindings();
                // Leaving the id unbound inserts NULL into the integer primary key, so SQLite
                // picks a new rowid, which executeInsert returns into e.id; a bound existing id
                // replaces that row.
                if (e.id != -1) {
                    insertStatement.bindLong(1, e.id);
                }
                insertStatement.bindLong(2, e.time);
                insertStatement.bindString(3, e.url);
                insertStatement.bindString(4, e.hash);
                e.id = insertStatement.executeInsert();
                insertStatement.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
