/*
 * Stores visited pages and playback positions in one SQLite table, pages, keyed by URL, through
 * the shared instance from get. recordPage and savePosition write rows. recent and
 * continueWatching read them newest first through the shared query helper. Database errors are
 * caught everywhere, and readers then return an empty list or 0. onUpgrade makes sure the table
 * exists and copies rows from a watched table when there is one.
 */
package com.fenvotra.shahinplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Local database: visited pages (history) + watch progress (Continue watching). */
public class History extends SQLiteOpenHelper {

    /**
     * Created lazily. get is synchronized, so concurrent first calls still build only one helper.
     */
    private static History instance;

    public static class Entry {
        public String url, title;
        public int position;
        public long ts;
    }

    public History(Context c) {
        // Uses the application context, so the shared instance does not hold on to an Activity.
        super(c.getApplicationContext(), "mediaplayer.db", null, 3);
    }

    public static synchronized History get(Context c) {
        if (instance == null) instance = new History(c);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pages (url TEXT PRIMARY KEY, title TEXT, position INTEGER DEFAULT 0, ts INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) {
        // Creates the table first so the copy below has a target. If the copy fails, for example
        // because there is no watched table, the error is ignored. OR IGNORE keeps the existing
        // pages row when URLs collide.
        db.execSQL("CREATE TABLE IF NOT EXISTS pages (url TEXT PRIMARY KEY, title TEXT, position INTEGER DEFAULT 0, ts INTEGER DEFAULT 0)");
        // migrate from old "watched" table if present
        try { db.execSQL("INSERT OR IGNORE INTO pages (url,title,position,ts) SELECT url,title,position,ts FROM watched"); } catch (Exception ignore) {}
    }

    /** Record a page visit (history). Title may be empty. */
    public void recordPage(String url, String title) {
        // A null or empty URL is not recorded.
        if (url == null || url.isEmpty()) return;
        try {
            ContentValues v = new ContentValues();
            v.put("url", url);
            v.put("title", title == null ? "" : title);
            v.put("ts", System.currentTimeMillis());
            // insert if new (ignore if exists), then update title+ts
            getWritableDatabase().insertWithOnConflict("pages", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            // The CONFLICT_IGNORE insert never changes position on an existing row. This update
            // then refreshes title and ts while keeping any saved watch position.
            ContentValues u = new ContentValues();
            u.put("title", title == null ? "" : title);
            u.put("ts", System.currentTimeMillis());
            getWritableDatabase().update("pages", u, "url=?", new String[]{url});
        } catch (Exception ignore) {}
    }

    /** Save watch position (Continue watching). */
    public void savePosition(String url, String title, int seconds) {
        if (url == null || url.isEmpty()) return;
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("title", title == null ? "" : title);
        v.put("position", seconds);
        v.put("ts", System.currentTimeMillis());
        // CONFLICT_REPLACE rewrites the whole row, so title, position and ts all take the new
        // values.
        try { getWritableDatabase().insertWithOnConflict("pages", null, v, SQLiteDatabase.CONFLICT_REPLACE); } catch (Exception ignore) {}
    }

    public int positionOf(String url) {
        // Returns 0 for a null or unknown URL and on any error.
        if (url == null) return 0;
        try {
            Cursor c = getReadableDatabase().rawQuery("SELECT position FROM pages WHERE url=?", new String[]{url});
            int p = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return p;
        } catch (Exception e) { return 0; }
    }

    /** Most-recent pages (history list). */
    public List<Entry> recent(int limit) {
        // The limit comes from the int argument. A negative value makes SQLite return all rows.
        return query("SELECT url,title,position,ts FROM pages ORDER BY ts DESC LIMIT " + limit);
    }

    /** Pages with a saved watch position above 5 (Continue watching). */
    public List<Entry> continueWatching(int limit) {
        // Rows written only by recordPage keep the default position of 0, so they never show here.
        return query("SELECT url,title,position,ts FROM pages WHERE position > 5 ORDER BY ts DESC LIMIT " + limit);
    }

    /**
     * Expects the columns in the order url, title, position, ts. If an error comes partway
     * through, it returns the rows already read.
     */
    private List<Entry> query(String sql) {
        List<Entry> out = new ArrayList<>();
        try {
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            while (c.moveToNext()) {
                Entry e = new Entry();
                e.url = c.getString(0); e.title = c.getString(1);
                e.position = c.getInt(2); e.ts = c.getLong(3);
                out.add(e);
            }
            c.close();
        } catch (Exception ignore) {}
        return out;
    }

    public int count() {
        try {
            Cursor c = getReadableDatabase().rawQuery("SELECT count(*) FROM pages", null);
            int n = c.moveToFirst() ? c.getInt(0) : 0;
            c.close(); return n;
        } catch (Exception e) { return 0; }
    }

    /**
     * Deletes every row, so both history and saved watch positions are lost.
     */
    public void clear() {
        try { getWritableDatabase().delete("pages", null, null); } catch (Exception ignore) {}
    }
}
