/*
 * Keeps cached items in one SQLite table and serves that table through ContentProvider's query,
 * insert, update, delete and call. Every item-addressed operation goes through the Selection
 * helper, which turns an item URI into an _id condition joined with the caller's own selection;
 * insert accepts only the collection URI. Each write that changes rows goes through onChange,
 * which records the current time in the default shared preferences and notifies ALL_CONTENT_URI.
 * That same URI is the notification URI of every query cursor. The static helpers read cursor
 * columns by name and fall back to zero or null.
 */
package com.amazon.readynowcore.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.Constants;
import com.amazon.readynowcore.util.SharedPreferencesUtils;

/**
 * The content provider behind {@link ReadyNowContract}: one SQLite table of cached items.
 * ALL_CONTENT_URI addresses every row and ALL_CONTENT_URI/&lt;id&gt; one row. An (asin, user_id)
 * pair is stored once.
 */
public class RNProvider extends ContentProvider {

    private static final String TABLE = "items";
    /**
     * Match codes for URI_MATCHER; any other URI gets NO_MATCH, which insert and Selection reject
     * with IllegalArgumentException.
     */
    private static final int ALL_ITEMS = 1;
    private static final int ONE_ITEM = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(ReadyNowContract.AUTHORITY, "items", ALL_ITEMS);
        // The '#' wildcard matches only a numeric segment, so items/abc gets NO_MATCH and is never
        // treated as an id.
        URI_MATCHER.addURI(ReadyNowContract.AUTHORITY, "items/#", ONE_ITEM);
    }

    /**
     * Created in onCreate; the database file is opened lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, "readynow.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // UNIQUE (asin, user_id) is what makes insert's CONFLICT_IGNORE return -1 for a
            // repeated pair; two rows may share an asin when their user_id differs, and under
            // SQLite's rules rows whose user_id is NULL never collide.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, asin TEXT,"
                    + " user_id INTEGER, owner_uid INTEGER, directedId TEXT, cliend_id TEXT, state INTEGER,"
                    + " storage_root INTEGER, storage_path TEXT, recommendation_strength INTEGER, reason INTEGER,"
                    + " reason_description TEXT, title TEXT, mimetype TEXT, total_size INTEGER,"
                    + " downloaded_size INTEGER, creation_time INTEGER, cached_time INTEGER, consume_time INTEGER,"
                    + " start_save_time INTEGER, UNIQUE (asin, user_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Returns true without touching the disk, so a failure to open the database surfaces
        // later, on the first query or write.
        mOpenHelper = new OpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Selection where = new Selection(uri, selection, selectionArgs);
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, where.mSelection,
                where.mArgs, null, null, sortOrder);
        // Every cursor is tied to the collection URI, which is the one URI onChange notifies, so a
        // requery fires after any row changes, not only the queried one.
        cursor.setNotificationUri(getContext().getContentResolver(), ReadyNowContract.ALL_CONTENT_URI);
        return cursor;
    }

    /** @return the new row's uri, or null when the (asin, user_id) pair is stored already */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Item URIs are refused, so the id always comes from SQLite and never from the caller.
        if (URI_MATCHER.match(uri) != ALL_ITEMS) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Works on a copy, so adding creation_time leaves the caller's ContentValues unchanged; a
        // creation_time the caller supplies, even zero, is kept as is.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("creation_time")) {
            row.put("creation_time", System.currentTimeMillis());
        }
        // CONFLICT_IGNORE leaves an existing (asin, user_id) row untouched; insertWithOnConflict
        // then returns -1, as it also does when the insert fails.
        long id = mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, row,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            return null;
        }
        // Only a new row moves the last-change time and notifies observers; an ignored duplicate
        // does neither.
        onChange();
        return ContentUris.withAppendedId(ReadyNowContract.ALL_CONTENT_URI, id);
    }

    /** Stamps the time an item reaches a downloaded (9), saving (13) or watched (16) state. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Selection where = new Selection(uri, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        Integer state = row.getAsInteger("state");
        // getAsInteger gives null for a missing or unconvertible value. Worked case: state 13
        // picks start_save_time, while state 5 or no state picks nothing and the row is written as
        // given.
        String timeColumn = state == null ? null : state == 9 ? "cached_time"
                : state == 13 ? "start_save_time" : state == 16 ? "consume_time" : null;
        // A time the caller supplies for that column wins over the clock.
        if (timeColumn != null && !row.containsKey(timeColumn)) {
            row.put(timeColumn, System.currentTimeMillis());
        }
        // The stamp is put once, so an update by selection that sets state 16 on three rows gives
        // all three the same consume_time.
        int count = mOpenHelper.getWritableDatabase().update(TABLE, row, where.mSelection, where.mArgs);
        // An update that matches no rows leaves the last-change time and observers alone; delete
        // follows the same rule.
        if (count > 0) {
            onChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Selection where = new Selection(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where.mSelection, where.mArgs);
        if (count > 0) {
            onChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** "get_last_update_time" answers the time of the last change as the long "last_update_time". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = null;
        // Any other method name returns null.
        if ("get_last_update_time".equals(method)) {
            result = new Bundle();
            result.putLong("last_update_time", SharedPreferencesUtils.getLastUpdateTimestamp(getContext()));
        }
        return result;
    }

    private void onChange() {
        // apply writes the preference asynchronously, so the stored time may land after
        // notifyChange has already run.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putLong(Constants.LAST_UPDATE_TIME, System.currentTimeMillis()).apply();
        getContext().getContentResolver().notifyChange(ReadyNowContract.ALL_CONTENT_URI, null);
    }

    /** The caller's selection, narrowed to one row when the uri names one. */
    private static class Selection {
        final String mSelection;
        final String[] mArgs;

        /**
         * Worked case: items/7 with selection "state = ?" and args {"9"} gives "_id = ? AND (state
         * = ?)" with args {"7", "9"}; the id goes first because its placeholder comes first.
         */
        Selection(Uri uri, String selection, String[] selectionArgs) {
            int match = URI_MATCHER.match(uri);
            if (match == ONE_ITEM) {
                // An empty selection string is treated like null, so no empty AND clause is built.
                boolean hasSelection = selection != null && !selection.isEmpty();
                int argCount = selectionArgs == null ? 0 : selectionArgs.length;
                // The parentheses keep an OR in the caller's selection from escaping the id
                // condition.
                mSelection = "_id = ?" + (hasSelection ? " AND (" + selection + ")" : "");
                mArgs = new String[argCount + 1];
                mArgs[0] = uri.getLastPathSegment();
                if (argCount > 0) {
                    System.arraycopy(selectionArgs, 0, mArgs, 1, argCount);
                }
            } else if (match == ALL_ITEMS) {
                // The collection URI passes the caller's selection and args through unchanged, so
                // a null selection matches every row.
                mSelection = selection;
                mArgs = selectionArgs;
            } else {
                throw new IllegalArgumentException("Unknown uri " + uri);
            }
        }
    }

    public static int getIntOrZero(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Returns 0 both for a missing column (index -1) and for SQL NULL, so a caller cannot tell
        // either apart from a stored 0.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    public static long getLongOrZero(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    public static String getStringOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives null.
        return index < 0 ? null : cursor.getString(index);
    }
}
