/*
 * Single shared SQLite helper for ppa.db: getDatabase opens one connection on first use and caches
 * it, and onCreate creates the tip and period tables. Besides the base tables it adds a suffixed
 * pair for the uid saved in preferences, so per-user data lives in separate tables. release closes
 * the connection and drops the singleton.
 */
package com.elrevia.ppa.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrevia.ppa.utils.PrefsUtils;

public class PpaDatabaseHelper extends SQLiteOpenHelper {

    private static int version = 1;
    private static String databaseName = "ppa.db";
    private static PpaDatabaseHelper instance;
    private SQLiteDatabase database;
    private Context context;

    private PpaDatabaseHelper(Context context) {
        super(context, databaseName, null, version);
        this.context = context;
    }

    /**
     * Keeps the application context, so the helper does not hold an activity.
     */
    public static PpaDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PpaDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        if (database == null) {
            try {
                // If opening for writing throws, a read-only open is tried; that fallback is not
                // caught, so its failure reaches the caller.
                database = getWritableDatabase();
            } catch (Exception e) {
                database = getReadableDatabase();
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Runs onCreate on demand, which adds the tables for whatever uid is saved now; IF NOT EXISTS
     * leaves existing tables untouched.
     */
    public void createTables() {
        onCreate(getDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        long uid = PrefsUtils.getValue(context, Long.class, "uid").longValue();
        // The base tables always exist (logged-out data and log-out's copy use them); a known uid adds its own.
        for (long id : uid == -1 ? new long[]{-1} : new long[]{-1, uid}) {
            // For uid 42 the names are tip_42 and period_42; uid -1 means the unsuffixed base
            // tables.
            String tip = (id == -1) ? "tip" : "tip_" + id;
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tip + " (_id integer primary key autoincrement, title varchar(50), content varchar(500), type integer)");
            String period = (id == -1) ? "period" : "period_" + id;
            db.execSQL("CREATE TABLE IF NOT EXISTS " + period + " (_id integer primary key autoincrement, blood integer, colic integer, sex_type integer, date_str date, timestamp integer, status integer)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only base tables are dropped; per-user tables survive and onCreate skips them since they
        // exist.
        db.execSQL("DROP TABLE IF EXISTS tip");
        db.execSQL("DROP TABLE IF EXISTS period");
        onCreate(db);
    }

    public void release() {
        if (database != null) {
            database.close();
        }
        if (instance != null) {
            instance.close();
            instance = null;
            context = null;
        }
    }
}
