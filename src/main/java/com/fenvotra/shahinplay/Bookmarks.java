/*
 * Stores bookmarks in one SQLite table keyed by URL, shared through a single process-wide helper.
 * Writes replace any row with the same URL, and reads return newest first by timestamp. Every
 * database error is swallowed, giving a no-op, false, an empty list or zero.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks database. */
public class Bookmarks extends SQLiteOpenHelper {
  private static Bookmarks inst;
  /**
   * Synchronized so that concurrent first calls create only one helper.
   */
  public static synchronized Bookmarks get(Context ctx) {
    if (inst == null) inst = new Bookmarks(ctx);
    return inst;
  }

  public Bookmarks(Context c) {
    // The application context is used so the cached instance does not keep the calling activity
    // alive; the schema version is 1.
    super(c.getApplicationContext(), "shahinplay-marks.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS marks (url TEXT PRIMARY KEY, title TEXT, ts INTEGER)");
  }
  @Override
  public void onUpgrade(SQLiteDatabase db, int o, int n) { }

  public void add(String url, String title) {
    put(url, title, System.currentTimeMillis());
  }

  /** Insert/replace a bookmark. */
  public void put(String url, String title, long ts) {
    // Null or empty URLs are dropped, and a null title is stored as an empty string.
    if (url == null || url.isEmpty()) return;
    android.content.ContentValues cv = new android.content.ContentValues();
    cv.put("url", url); cv.put("title", title == null ? "" : title); cv.put("ts", ts);
    // CONFLICT_REPLACE on the url primary key means saving the same URL again updates its title
    // and moves it to the top through the new ts.
    try { getWritableDatabase().insertWithOnConflict("marks", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE); } catch (Exception ignored) { }
  }

  public void remove(String url) {
    try { getWritableDatabase().delete("marks", "url=?", new String[] { url }); } catch (Exception ignored) { }
  }

  public boolean has(String url) {
    try {
      Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM marks WHERE url=?", new String[] { url });
      // Any returned row means the URL is bookmarked; the cursor is closed before returning.
      boolean f = c.moveToFirst(); c.close(); return f;
    } catch (Exception e) { return false; }
  }

  public List<Item> all() {
    List<Item> list = new ArrayList<>();
    try {
      Cursor c = getReadableDatabase().rawQuery("SELECT url,title,ts FROM marks ORDER BY ts DESC", null);
      while (c.moveToNext()) {
        Item it = new Item();
        it.url = c.getString(0); it.title = c.getString(1); it.ts = c.getLong(2);
        list.add(it);
      }
      c.close();
    } catch (Exception ignored) { }
    return list;
  }

  public int count() {
    try {
      Cursor c = getReadableDatabase().rawQuery("SELECT count(*) FROM marks", null);
      int n = c.moveToFirst() ? c.getInt(0) : 0;
      c.close();
      return n;
    } catch (Exception e) { return 0; }
  }

  public static class Item { public String url; public String title; public long ts; }
}
