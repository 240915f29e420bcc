/*
 * Defines a second, separate SQLite database with a fixed name and a single table that maps a
 * device MAC address, as primary key, to a device name. The helper creates the table on first
 * open. When the version changes, it drops and recreates the table, so every stored row is lost.
 */
package com.obvetia.android.keycofinder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ItemKeycoDBHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "ItemKeycoDBHelper";
    private Context context;
    public ItemKeycoDBHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        Log.v(LOG_TAG, "Constructor for ItemKeycoDBHelper version " + DATABASE_VERSION);
    }

    /**
     * Raising this value makes the next open run onUpgrade, which deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "KeycoDB";
    public static final String KEYCO_TABLE_NAME = "keyco_table";
    public static final String DEVICE_MAC_ADDRESS  = "device_mac_address";
    public static final String DEVICE_NAME = "device_name";

    private static final String KEYCO_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS "
                    + KEYCO_TABLE_NAME
                    + " ("
                    + DEVICE_MAC_ADDRESS
                    + " TEXT primary key not null, "
                    + DEVICE_NAME
                    + " TEXT);";

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(LOG_TAG, "Creating ItemKeycoDBHelper table version " + DATABASE_VERSION);
        db.execSQL(KEYCO_TABLE_CREATE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Dropping the table first lets onCreate's IF NOT EXISTS build the current schema instead
        // of keeping the old table.
        db.execSQL("DROP TABLE IF EXISTS " + KEYCO_TABLE_NAME);
        onCreate(db);
    }
}
