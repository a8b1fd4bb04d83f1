package com.brivebex.stalkeremu.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivebex.stalkeremu.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The portals the user added; exactly one of them is the active one once one is picked.
 */
public class ServerDatabase extends SQLiteOpenHelper {
    static final String TABLE = "servers";
    /**
     * This is the process-wide helper. getInstance returns null until createInstance has run.
     */
    static ServerDatabase instance;
    Context appContext;

    ServerDatabase(Context context) {
        super(context, "servers.db", null, 1);
        appContext = context;
    }

    public static void createInstance(Context context) {
        Context app = context.getApplicationContext();
        // The helper is rebuilt only when the application context changes. Repeated calls from
        // activities reuse one helper, and it never holds an activity.
        if (instance == null || instance.appContext != app)
            instance = new ServerDatabase(app);
    }

    public static ServerDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT,"
                + " mac TEXT, username TEXT, password TEXT, active INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Server> getServers() {
        List<Server> servers = new ArrayList<Server>();
        // Rows are ordered by id, which is insertion order. Server.getServer(position) relies on
        // this order.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        while (c.moveToNext()) {
            // active is stored as 0 or 1 and reads back as true only for 1.
            servers.add(new Server(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("host")), c.getString(c.getColumnIndex("mac")),
                    c.getString(c.getColumnIndex("username")), c.getString(c.getColumnIndex("password")),
                    c.getInt(c.getColumnIndex("active")) == 1));
        }
        c.close();
        return servers;
    }

    /**
     * Stores a new, inactive portal and returns it.
     */
    public Server addServer(String name, String host, String mac, String username, String password) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("host", host);
        v.put("mac", mac);
        v.put("username", username);
        v.put("password", password);
        v.put("active", 0);
        // insert returns -1 when it fails, and that -1 then becomes the returned server's id.
        long id = getWritableDatabase().insert(TABLE, null, v);
        return new Server((int) id, name, host, mac, username, password, false);
    }

    /**
     * Makes this server the only active one.
     */
    public void setActiveServer(Server server) {
        SQLiteDatabase db = getWritableDatabase();
        // Both updates run in one transaction, so no reader sees zero or two active rows. If the
        // id matches no row, every server ends up inactive.
        db.beginTransaction();
        try {
            ContentValues off = new ContentValues();
            off.put("active", 0);
            // A null where clause clears the flag on every row.
            db.update(TABLE, off, null, null);
            ContentValues on = new ContentValues();
            on.put("active", 1);
            db.update(TABLE, on, "id = ?", new String[]{String.valueOf(server.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
