package com.brivebex.stalkeremu.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * Names of the categories the user hid, one table per kind: "cattable" (live TV), "movietable",
 * "seriestable".
 */
public class CatDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "categories.db";
    /**
     * Every method takes the table name as given, so callers pass one of these three.
     */
    private static final String[] TABLES = {"cattable", "movietable", "seriestable"};

    public CatDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES)
            db.execSQL("CREATE TABLE " + table + " (name TEXT PRIMARY KEY)");
    }

    /**
     * Empty because the version is fixed at 1, so this never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Vector<String> getCategoryData(String table) {
        Vector<String> names = new Vector<String>();
        Cursor cursor = getReadableDatabase().query(table, new String[]{"name"}, null, null, null, null, null);
        // No ORDER BY is asked for, so the order is whatever SQLite returns.
        while (cursor.moveToNext())
            names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    public void insertCatData(String name, String table) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // name is the primary key, so hiding a category that is already hidden is ignored rather
        // than failing.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteCategory(String name, String table) {
        // Deleting a name that is not stored does nothing.
        getWritableDatabase().delete(table, "name = ?", new String[]{name});
    }
}
