package com.brivebex.stalkeremu.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite channels, stored as keys of server name + channel number.
 */
public class FavouriteDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "favourites.db";
    private static final String TABLE = "favourites";

    public FavouriteDB(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // channel is the primary key, so each server-and-number key is stored once.
        db.execSQL("CREATE TABLE " + TABLE + " (channel TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addChannel(String channel) {
        ContentValues values = new ContentValues();
        values.put("channel", channel);
        // Adding a favourite that already exists is ignored, not an error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeChannel(String channel) {
        // Removing a key that is not stored does nothing.
        getWritableDatabase().delete(TABLE, "channel = ?", new String[]{channel});
    }

    public List<String> allChannels() {
        List<String> channels = new ArrayList<String>();
        // No ORDER BY is asked for, so the list order is unspecified.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"channel"}, null, null, null, null, null);
        while (cursor.moveToNext())
            channels.add(cursor.getString(0));
        cursor.close();
        return channels;
    }
}
