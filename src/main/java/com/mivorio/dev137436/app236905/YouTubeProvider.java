/*
 * Serves two SQLite tables, channels and videos, through content URIs that name either a whole
 * table or one row by numeric id. For item URIs, query, update and delete narrow the caller's
 * selection to that row id through where and whereArgs. Writes notify the observers that queries
 * registered on. An insert of a channel that carries a link returns the existing row's URI when
 * that link is already stored, so each link is added once.
 */
package com.mivorio.dev137436.app236905;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/**
 * Stores the channels and videos of YouTubeContract in SQLite. A channel is stored once per link.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    /**
     * These are the codes the UriMatcher returns; table and isItem map them, and NO_MATCH makes
     * table throw.
     */
    private static final int CHANNELS = 1, CHANNEL_ID = 2, VIDEOS = 3, VIDEO_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos/#", VIDEO_ID);
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, which backs insert's per-link lookup in the database itself.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT,"
                    + " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case VIDEOS:
            case VIDEO_ID:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static boolean isItem(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL_ID || match == VIDEO_ID;
    }

    /**
     * The selection, narrowed to the uri's row when it names one.
     */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // For example, videos/7 with selection title=? becomes (title=?) AND _id=?. The
        // parentheses keep an OR in the caller's selection from escaping the id check.
        return (selection == null || selection.isEmpty()) ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        // The id goes last to match the trailing _id=?, so [x] becomes [x, "7"] for videos/7.
        String[] args = (selectionArgs == null) ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = Long.toString(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers this uri on the cursor, so the cursor's observers hear of later notifyChange
        // calls for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For example, videos/7 gives
        // vnd.android.cursor.item/com.mivorio.dev137436.app236905.youtube.videos.
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + YouTubeContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri base = "channels".equals(table) ? YouTubeContract.Channels.CONTENT_URI : YouTubeContract.Videos.CONTENT_URI;
        if ("channels".equals(table) && values.containsKey("link")) {
            Cursor cursor = db.query(table, new String[]{"_id"}, "link=?", new String[]{values.getAsString("link")}, null, null, null);
            try {
                // An existing channel with this link is returned as it is, without writing the new
                // values and without notifying.
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(base, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        long id = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI.
        if (id < 0) {
            return null;
        }
        // Notifies on the table URI rather than on the new row's URI.
        getContext().getContentResolver().notifyChange(base, null);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        // Observers are told only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
