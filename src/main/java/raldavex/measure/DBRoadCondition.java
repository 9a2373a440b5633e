/*
 * Provides a code-to-name map built once from a string array: on first creation the helper writes
 * one row per array entry with its index as code, and getRoadConditions reads the rows back after
 * open().
 */
package raldavex.measure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import raldavex.app.marwisapp.R;

/**
 * Road condition names by MARWIS code, kept in RoadCondition.db. The table is filled from
 * R.array.road_condition_names (index = code) when the database is created.
 */
public class DBRoadCondition {

    private static final String DB_NAME = "RoadCondition.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "road_condition";

    private final Helper mHelper;
    private SQLiteDatabase mDb;

    public DBRoadCondition(Context context) {
        mHelper = new Helper(context.getApplicationContext());
    }

    public void open() {
        // Read access is enough, as the table is written only in onCreate; getReadableDatabase
        // also runs onCreate on first use.
        mDb = mHelper.getReadableDatabase();
    }

    public void close() {
        mHelper.close();
        mDb = null;
    }

    /**
     * All road conditions by code; empty if the database is not open.
     */
    public HashMap<Integer, RoadCondition> getRoadConditions() {
        HashMap<Integer, RoadCondition> map = new HashMap<>();
        if (mDb == null) {
            return map;
        }
        try (Cursor c = mDb.query(TABLE, new String[]{"code", "name"}, null, null, null, null, "code")) {
            while (c.moveToNext()) {
                // code is the primary key, so each row adds its own map entry.
                map.put(c.getInt(0), new RoadCondition(c.getString(1)));
            }
        }
        return map;
    }

    private static final class Helper extends SQLiteOpenHelper {
        private final Context mContext;

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (code INTEGER PRIMARY KEY, name TEXT NOT NULL)");
            String[] names = mContext.getResources().getStringArray(R.array.road_condition_names);
            // One ContentValues is reused, and both keys are overwritten each pass; an array of
            // three names gives codes 0, 1 and 2.
            ContentValues cv = new ContentValues();
            for (int code = 0; code < names.length; code++) {
                cv.put("code", code);
                cv.put("name", names[code]);
                db.insert(TABLE, null, cv);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rebuilding from the resource on a version change picks up an edited name array.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
