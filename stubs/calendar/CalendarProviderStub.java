// Stand-in for the device's calendar provider (android.provider.CalendarContract, authority
// "com.android.calendar"), used by the start runner and the tests. Not part of the app.
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * In-memory SQLite calendar with the Calendars and Events columns CalendarUtils uses. Each
 * instance starts with two calendars: 1 "Privat" (visible) and 2 "Versteckt" (not visible), both
 * owned by me@example.org. Register under Robolectric with
 * {@code Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY)}.
 */
public class CalendarProviderStub extends ContentProvider {
    public static final String OWNER = "me@example.org";
    public static final long VISIBLE_CALENDAR_ID = 1, HIDDEN_CALENDAR_ID = 2;

    private static final String CALENDARS = "calendars", EVENTS = "events";
    private static final int CALENDARS_DIR = 0, CALENDARS_ID = 1, EVENTS_DIR = 2, EVENTS_ID = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, CALENDARS, CALENDARS_DIR);
        MATCHER.addURI(CalendarContract.AUTHORITY, CALENDARS + "/#", CALENDARS_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, EVENTS, EVENTS_DIR);
        MATCHER.addURI(CalendarContract.AUTHORITY, EVENTS + "/#", EVENTS_ID);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, null, null, 1); // null name: in-memory, fresh for every provider instance
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CALENDARS + " (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calendars.NAME + " TEXT, " + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1, "
                    + Calendars.OWNER_ACCOUNT + " TEXT)");
            // The real provider also requires calendar_id, dtstart and eventTimezone on insert.
            db.execSQL("CREATE TABLE " + EVENTS + " (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events.TITLE + " TEXT, "
                    + Events.DTSTART + " INTEGER NOT NULL, " + Events.DTEND + " INTEGER, "
                    + Events.EVENT_TIMEZONE + " TEXT NOT NULL, " + Events.DESCRIPTION + " TEXT, "
                    + Events.EVENT_LOCATION + " TEXT, " + Events.AVAILABILITY + " INTEGER NOT NULL DEFAULT 0)");
            addCalendar(db, "Privat", 1);
            addCalendar(db, "Versteckt", 0);
        }

        private static void addCalendar(SQLiteDatabase db, String name, int visible) {
            ContentValues v = new ContentValues();
            v.put(Calendars.NAME, name);
            v.put(Calendars.VISIBLE, visible);
            v.put(Calendars.OWNER_ACCOUNT, OWNER);
            db.insertOrThrow(CALENDARS, null, v);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return m;
    }

    private static String table(int m) {
        return m == CALENDARS_DIR || m == CALENDARS_ID ? CALENDARS : EVENTS;
    }

    private static boolean hasId(int m) {
        return m == CALENDARS_ID || m == EVENTS_ID;
    }

    /** For .../#: "_id=?" AND (selection), with the id as the first argument. */
    private static String where(int m, String selection) {
        return hasId(m) ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=?", selection) : selection;
    }

    private static String[] whereArgs(Uri uri, int m, String[] selectionArgs) {
        if (!hasId(m)) return selectionArgs;
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No READ_CALENDAR or WRITE_CALENDAR permission is checked here, unlike the platform
        // provider.
        int m = match(uri);
        return helper.getReadableDatabase().query(table(m), projection, where(m, selection),
                whereArgs(uri, m, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = match(uri);
        if (hasId(m)) throw new IllegalArgumentException("Cannot insert into " + uri);
        // Any caller can add a calendar here. The platform provider accepts calendar inserts only
        // from a sync adapter.
        long id = helper.getWritableDatabase().insertOrThrow(table(m), null, values);
        return ContentUris.withAppendedId(m == CALENDARS_DIR ? Calendars.CONTENT_URI : Events.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int m = match(uri);
        return helper.getWritableDatabase().update(table(m), values, where(m, selection),
                whereArgs(uri, m, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int m = match(uri);
        return helper.getWritableDatabase().delete(table(m), where(m, selection),
                whereArgs(uri, m, selectionArgs));
    }

    /** Closes the in-memory database (its data is gone); call from a test's @After if wanted. */
    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI. The platform provider returns the calendar and event MIME
        // types.
        return null;
    }
}
