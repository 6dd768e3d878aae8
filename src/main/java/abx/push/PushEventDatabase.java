/*
 * Keeps received push messages in one SQLite table, with one helper per normalized instance name
 * held in a static map. createInstance must run before getInstance for that name, otherwise
 * getInstance returns null. Each public operation opens the database, does its work and closes the
 * helper in a finally block, so the next call reopens it. On SQLiteException or StackOverflowError
 * an operation logs, deletes the database file and returns its failure value; a later open then
 * rebuilds the table through onCreate. Reads return JSON arrays ordered by row id.
 */
package abx.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Push Module]
 * 고객(단말)이 수신한 유효한 푸시메시지들을 보관하는 Database Module
 */
public class PushEventDatabase extends SQLiteOpenHelper {

    public static final String DEFAULT_INSTANCE = "default_instance";

    /**
     * Names are lowercased before lookup, so "Promo" and "promo" share one helper. An existing
     * helper is kept, and only the application context is stored, not the caller's context.
     */
    public static synchronized void createInstance(Context context, String instanceName) {
        String key = normalizeInstanceKey(instanceName);

        PushEventDatabase instance = instances.get(key);
        if (instance == null) {
            instances.put(key, new PushEventDatabase(context.getApplicationContext(), key));
        }
    }

    public static synchronized PushEventDatabase getInstance(String instance) {
        String key = normalizeInstanceKey(instance);
        return instances.get(key);
    }

    /**
     * Keys here are already normalized: lowercased, with null or empty names mapped to
     * DEFAULT_INSTANCE.
     */
    public final static Map<String, PushEventDatabase> instances = new HashMap<String, PushEventDatabase>();
    private File databaseFile;
    public static final String DATABASE_NAME = "abrix.v2.sql";
    /**
     * Opening a file with an older version runs onUpgrade, which drops the stored events.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * USER PUSH
     **/
    protected static final String TABLE_NAME = "push_store";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CONTENT = "content";
    private static final String COLUMN_RESERVED_TIME = "reserved_time";
    private static final String COLUMN_EVENT_ID = "event_id";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_IS_STACKED = "is_stacked";

    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + COLUMN_EVENT_ID + " INTEGER,"
            + COLUMN_RESERVED_TIME + " INTEGER,"
            + COLUMN_IS_STACKED + " INTEGER,"
            + COLUMN_TITLE + " TEXT,"
            + COLUMN_CONTENT + " TEXT);";

    /**
     * Null, empty or default_instance names use the base file name. For example, "promo" gives
     * abrix.v2.sql_promo.
     */
    private static String getDatabaseFileName(String instance) {
        return !CommonUtils.isNullOrEmpty(instance) && !instance.equals(DEFAULT_INSTANCE) ? DATABASE_NAME + "_" + instance : DATABASE_NAME;
    }

    private static String normalizeInstanceKey(String instance) {
        String key = CommonUtils.isNullOrEmpty(instance) ? DEFAULT_INSTANCE : instance;
        return key.toLowerCase();
    }

    protected PushEventDatabase(Context context, String instance) {
        super(context, getDatabaseFileName(instance), null, DATABASE_VERSION);
        // The file path is kept so deleteDatabaseFile can remove the file directly when the
        // database is broken.
        databaseFile = context.getDatabasePath(getDatabaseFileName(instance));
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Upgrading from version 1 to 2 takes the last branch, so any stored rows are dropped and the
     * table is recreated empty.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            AbxLog.e("onUpgrade() with invalid oldVersion and newVersion", true);

            // invalid upgrade request. delete all data in db.
            recreateTable(db);
        } else if (newVersion <= 1) {
            // when target version is 1 or less, do nothing
            return;
        } else {
            // else, delete current table, create tables
            recreateTable(db);
        }
    }

    private void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Inserts or replaces a push event.
     *
     * @return the row id of the inserted event, or -1 on failure
     */
    public synchronized long insertPushEvent(String title, String content, int eventId, long notificationTime, int isStacked) {
        // A null title is rejected before the database is opened. A null content is stored as-is.
        if (title == null) {
            return -1;
        }

        long returnValue = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_EVENT_ID, eventId);
            values.put(COLUMN_RESERVED_TIME, notificationTime);
            values.put(COLUMN_TITLE, title);
            values.put(COLUMN_CONTENT, content);
            values.put(COLUMN_IS_STACKED, isStacked);

            // Only id is unique and it is never supplied, so each call adds a row. Repeated
            // eventIds produce several rows, all of which deletePushEvent removes.
            returnValue = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (returnValue == -1) {
                AbxLog.w("insertOrReplacePushEventToTable Failed", true);
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME, e.getMessage()), true);
            // Deleting the file throws away every stored event, and -1 is returned.
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME, e.getMessage()), true);
            deleteDatabaseFile();
        } finally {
            close();
        }
        return returnValue;
    }

    private void deleteDatabaseFile() {
        try {
            // The helper is closed first so no open connection remains on the file being deleted.
            // A SecurityException is only logged.
            close();
            databaseFile.delete();
        } catch (SecurityException e) {
            AbxLog.w("delete failed: " + e.getMessage(), true);
        }
    }

    /**
     * Gets all push events, ordered by id from oldest to newest.
     */
    public synchronized JSONArray getAllEvents() throws JSONException {
        return getAllEventsFrom(TABLE_NAME);
    }

    /**
     * Mode 1 returns only rows whose is_stacked value is nonzero. Any other mode returns every
     * row.
     */
    public synchronized JSONArray getEventsFiltered(int mode) throws JSONException {
        return queryEvents(TABLE_NAME, mode);
    }

    private synchronized JSONArray getAllEventsFrom(String table) throws JSONException {
        return queryEvents(table, 0);
    }

    private synchronized JSONArray queryEvents(String table, int mode /* 0: all_events, 1: filtered_events*/) throws JSONException {
        JSONArray eventArray = new JSONArray();
        Cursor cursor = null;
        try {
            // The column order here fixes the indexes 0 to 5 read below, so the two must change
            // together.
            cursor = this.getReadableDatabase().query(table, new String[]{COLUMN_ID, COLUMN_EVENT_ID, COLUMN_RESERVED_TIME, COLUMN_TITLE, COLUMN_CONTENT, COLUMN_IS_STACKED}, null, null, null, null, COLUMN_ID + " ASC", null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int eventId = cursor.getInt(1);
                long notificationTime = cursor.getLong(2);
                String title = cursor.getString(3);
                String content = cursor.getString(4);
                int isStacked = cursor.getInt(5);

                // Filtering happens in Java after each row is read. For example, rows with
                // is_stacked 0, 1 and 1 give two objects in mode 1.
                if (mode == 1 && isStacked == 0) {
                    continue;
                }
                // is_stacked is not written into the output. The "id" key is the row id, not the
                // event id.
                JSONObject body = new JSONObject();
                body.put("id", id);
                body.put("eventId", eventId);
                body.put("notification_time", notificationTime);
                body.put("title", title);
                body.put("content", content);

                eventArray.put(body);
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", table, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", table, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (RuntimeException e) {
            // SQLiteException is caught above, so only other runtime failures arrive here.
            // rethrowCursorError always throws, and the finally block still closes the cursor and
            // the helper.
            rethrowCursorError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return eventArray;
    }

    /**
     * A message starting with the cursor-window text is rethrown as CursorWindowException, so
     * callers can catch that case by type. Null, empty and other messages rethrow the original
     * exception unchanged.
     */
    private static void rethrowCursorError(RuntimeException e) {
        String msg = e.getMessage();
        if (CommonUtils.isNullOrEmpty(msg)
                || !msg.startsWith("Cursor window allocation of")) {
            throw e;
        }
        throw new CursorWindowException(msg);
    }

    static class CursorWindowException extends RuntimeException {
        public CursorWindowException(String error) {
            super(error);
        }
    }

    public synchronized long setEventStacked(int rowId, boolean stacked) {
        return updateStackedFlag(TABLE_NAME, rowId, stacked);
    }

    /**
     * rowId is an int, so joining it into the where clause yields a plain number. update returns
     * the count of changed rows: 0 when no row has that id, and -1 only when an exception
     * occurred.
     */
    private synchronized long updateStackedFlag(String table, int rowId, boolean stacked) {
        long result = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (stacked) {
                values.put(COLUMN_IS_STACKED, 1);
            } else {
                values.put(COLUMN_IS_STACKED, 0);
            }

            result = db.update(table, values, COLUMN_ID + "=" + rowId, null);
            if (result == -1) {
                AbxLog.w("insertOrReplacePushEventToTable Failed", true);
            }

        } catch (SQLiteException e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", table, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", table, e.getMessage()), true);
            deleteDatabaseFile();
        } finally {
            close();
        }
        return result;
    }

    /**
     * delete push events with eventId
     * @param eventId
     * @return number of deleted rows, or -1 on failure
     */
    public synchronized long deletePushEvent(int eventId) {
        return deleteEvents(TABLE_NAME, eventId);
    }

    /**
     * Removes every row carrying this eventId and returns their count, which is 0 when none match.
     */
    private synchronized long deleteEvents(String table, int eventId) {
        long returnValue = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            returnValue = db.delete(table, "event_id=?", new String[]{String.valueOf(eventId)});
        } catch (SQLiteException e) {
            AbxLog.w(String.format("deletePushEvent from %s failed: %s", table, e.getMessage()), true);
            deleteDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("deletePushEvent from %s failed: %s", table, e.getMessage()), true);
            deleteDatabaseFile();
        } finally {
            close();
        }
        return returnValue;
    }
}
