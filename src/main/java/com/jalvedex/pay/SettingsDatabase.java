/*
 * Keeps integer settings in one SQLite table kv, with an absolute expiry in epoch seconds for each
 * key. kvSaveInt writes a row, and kvInt returns that value only while it has not expired;
 * otherwise kvInt returns the fallback.
 */
package com.jalvedex.pay;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Key/value store in SQLite; a value saved with a life of -1 seconds never expires. */
public class SettingsDatabase extends SQLiteOpenHelper
{
  public SettingsDatabase(String name) {
    super(AppContextHolder.getApplicationContext(), name, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value INTEGER, expires INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  private static long now() {
    return System.currentTimeMillis() / 1000L;
  }

  public final int kvInt(String key, int fallback) {
    Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM kv WHERE key = ? AND (expires < 0 OR expires > ?)",
        new String[] { key, String.valueOf(now()) });
    try {
      return cursor.moveToFirst() ? cursor.getInt(0) : fallback;
    } finally {
      cursor.close();
    }
  }

  public final void kvSaveInt(String key, int value, int lifeSeconds) {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);
    // Saved at second 1000 with a life of 60, expires is 1060: kvInt returns the value up to
    // second 1059 and the fallback from 1060, because its test is strictly greater; a life of 0
    // expires at once.
    values.put("expires", lifeSeconds < 0 ? -1L : now() + lifeSeconds);
    // replace overwrites any row with the same key, since key is the primary key.
    getWritableDatabase().replace("kv", null, values);
  }
}
