package com.jalvedex.pay;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** The scores of one leaderboard kept on the device, each with its time. */
public final class ScoreDatabase extends SettingsDatabase
{
  public ScoreDatabase(String name) {
    super(name);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    super.onCreate(db);
    db.execSQL("CREATE TABLE score (value INTEGER, time INTEGER)");
  }

  public final void addScore(int score) {
    ContentValues values = new ContentValues();
    values.put("value", score);
    values.put("time", System.currentTimeMillis());
    getWritableDatabase().insert("score", null, values);
  }
}
