/*
 * Value sets flow through three steps: addMeasValueSet writes a header row in value_set and one
 * row per value in value, linked by set_id; getOldestUploadMeasValueSet reads the lowest waiting
 * _id back with its values; delOldestUploadMeasValueSet then marks that row uploaded or deletes
 * it. Marked rows stay until gcMeasValues removes them in batches, and gcCheck tells whether any
 * wait. Channel writes go through channelValues and storeChannel, which clear the channel's
 * modified mark on success. Successful channel adds and deletes, every bulk update, and single
 * updates asked to notify send the channel-list broadcast. Every table access goes through db(),
 * which opens the helper lazily.
 */
package raldavex.measure;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * The measurement store in Measurement.db: stations, channels and the value sets waiting for or
 * done with upload. One shared instance; open() and close() are counted, and the database is closed
 * when the last user closes it. All methods are synchronized, as screens, services and the station
 * layer use it from several threads. Value sets are taken oldest first (by insertion).
 */
public class DBMeasurement {

    private static final String TAG = "DBMeasurement";

    /** Local broadcast sent when channels are added, updated or deleted (spelt as its receivers do). */
    public static final String INTENT_DB_CHANNEL_LIST_CHANGED = "raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED";

    /**
     * Three-way filter: ENABLED and DISABLED restrict to enabled=1 or enabled=0, ALL adds no
     * condition.
     */
    public enum MEAS_CH_ENABLE_FILTER { MEAS_CH_ENABLE_ENABLED, MEAS_CH_ENABLE_DISABLED, MEAS_CH_ENABLE_ALL }

    /**
     * Only USEREDIT_TRUE restricts the query (user_edit=1); ALL adds no condition.
     */
    public enum MEAS_CH_USEREDIT_FILTER { MEAS_CH_USEREDIT_ALL, MEAS_CH_USEREDIT_TRUE }

    /**
     * Only DISPLAYED_TRUE restricts the query (displayed=1); ALL adds no condition.
     */
    public enum MEAS_CH_DISPLAYED_FILTER { MEAS_CH_DISPLAYED_TRUE, MEAS_CH_DISPLAYED_ALL }

    private static final String DB_NAME = "Measurement.db";
    private static final int DB_VERSION = 1;

    private static final String T_STATION = "station";
    private static final String T_CHANNEL = "channel";
    private static final String T_SET = "value_set";
    private static final String T_VALUE = "value";

    /**
     * readChannel reads these by index 0 to 13 in exactly this order, so adding or moving a column
     * here needs the same change there.
     */
    private static final String[] CHANNEL_COLUMNS = {"station", "device", "channel", "name", "unit",
            "min", "max", "channel_type", "data_type", "icon", "enabled", "displayed", "display_order", "user_edit"};
    /**
     * Indices used by getOldestUploadMeasValueSet: 0 _id, 1 station, 2 time, 3 to 8 the location
     * doubles, 9 location_valid.
     */
    private static final String[] SET_COLUMNS = {"_id", "station", "time", "latitude", "longitude",
            "altitude", "course", "speed", "accuracy", "location_valid"};
    /**
     * Placeholders go in station, device, channel order, matching keyArgs; the three columns form
     * the table's primary key, so at most one row matches.
     */
    private static final String CHANNEL_KEY = "station=? AND device=? AND channel=?";
    /**
     * Subqueries for gcMeasValues; the LIMIT placeholder takes the batch size, and ordering by _id
     * picks the earliest inserted sets first.
     */
    private static final String OLDEST_UPLOADED = "SELECT _id FROM " + T_SET + " WHERE uploaded=1 ORDER BY _id LIMIT ?";
    private static final String OLDEST_ANY = "SELECT _id FROM " + T_SET + " ORDER BY _id LIMIT ?";

    private static DBMeasurement sInstance;

    private final Context mContext;
    private final Helper mHelper;
    private SQLiteDatabase mDb;
    /**
     * Number of open() calls not yet matched by close(); the helper is closed only when this falls
     * back to zero.
     */
    private int mOpenCount = 0;

    private DBMeasurement(Context appContext) {
        mContext = appContext;
        mHelper = new Helper(appContext);
    }

    /**
     * The shared instance of the application.
     */
    public static synchronized DBMeasurement getInstance(Context context) {
        // Holding the application context rather than the caller's means the shared instance keeps
        // no activity or service alive.
        Context app = context.getApplicationContext();
        // A new application object (only in tests, where each test has its own) gets a new instance.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DBMeasurement(app);
        }
        return sInstance;
    }

    public synchronized void open() {
        mOpenCount++;
        db();
    }

    /**
     * Closes the database when the last user closes it.
     */
    public synchronized void close() {
        // The > 0 check keeps extra close() calls from driving the count negative: two open() and
        // three close() close the helper once, on the second close, and the third does nothing.
        if (mOpenCount > 0 && --mOpenCount == 0) {
            mHelper.close();
            // Dropping the handle makes db() reopen through the helper on the next call, so
            // methods still work after the last close.
            mDb = null;
        }
    }

    // Opens the database on first use, also for callers that use it without open().
    private SQLiteDatabase db() {
        // The isOpen check also reopens a handle that was closed while still referenced here.
        if (mDb == null || !mDb.isOpen()) {
            mDb = mHelper.getWritableDatabase();
        }
        return mDb;
    }

    public synchronized boolean checkIntegrity() {
        try {
            // Any runtime failure during the check, such as a database that cannot be opened, is
            // reported as not intact instead of being thrown.
            return db().isDatabaseIntegrityOk();
        } catch (RuntimeException e) {
            Log.e(TAG, "Integrity check failed", e);
            return false;
        }
    }

    // ---- stations -------------------------------------------------------------------------------

    /** Inserts or replaces the station. */
    public synchronized boolean addMeasStation(MeasStation station) {
        ContentValues cv = new ContentValues();
        cv.put("id", station.StationID);
        cv.put("name", station.Name);
        // CONFLICT_REPLACE on the id primary key overwrites an existing station's name, so adding
        // the same id twice leaves one row; -1 means the insert failed.
        return db().insertWithOnConflict(T_STATION, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public synchronized ArrayList<MeasStation> getMeasStations() {
        ArrayList<MeasStation> list = new ArrayList<>();
        // Ordered by id, so the list comes back in the same order on every call.
        try (Cursor c = db().query(T_STATION, new String[]{"id", "name"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                list.add(new MeasStation(c.getInt(0), c.getString(1)));
            }
        }
        return list;
    }

    // ---- channels -------------------------------------------------------------------------------

    /** The stored channel, or null. */
    public synchronized MeasChannel getMeasChannel(MeasChannelID id) {
        try (Cursor c = db().query(T_CHANNEL, CHANNEL_COLUMNS, CHANNEL_KEY, keyArgs(id), null, null, null)) {
            // With no matching row moveToFirst is false and the result is null.
            return c.moveToFirst() ? readChannel(c) : null;
        }
    }

    /** Inserts a new channel; false if it exists already. */
    public synchronized boolean addMeasChannel(MeasChannel channel) {
        // insert reports a primary-key clash as -1 instead of throwing, so an existing (station,
        // device, channel) gives false and neither the modified mark nor the broadcast changes.
        if (db().insert(T_CHANNEL, null, channelValues(channel)) == -1) {
            return false;
        }
        // Cleared only after the row is written, so a failed add leaves the channel marked
        // modified.
        channel.clearModified();
        notifyChannelListChanged();
        return true;
    }

    /** Stores the channel's fields; false if it is not stored. */
    public synchronized boolean updateMeasChannel(MeasChannel channel, boolean notify) {
        // With notify false no broadcast is sent, even when the row changed.
        boolean ok = storeChannel(channel);
        if (ok && notify) {
            notifyChannelListChanged();
        }
        return ok;
    }

    /** Stores all channels in one transaction; true if every one was stored. Always notifies. */
    public synchronized boolean updateMeasChannels(ArrayList<MeasChannel> channels) {
        boolean ok = true;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (MeasChannel ch : channels) {
                // &= keeps looping after a failure: a channel that is not stored makes the result
                // false, but the others are still written and committed.
                ok &= storeChannel(ch);
            }
            // Reached even when some channel was not stored; only an exception skips this and
            // makes endTransaction roll back every update.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent after endTransaction, so receivers that query the channels see the committed rows.
        notifyChannelListChanged();
        return ok;
    }

    public synchronized boolean delMeasChannel(MeasChannelID id) {
        // delete returns the number of removed rows; 0 means no such channel, and then no
        // broadcast is sent.
        if (db().delete(T_CHANNEL, CHANNEL_KEY, keyArgs(id)) == 0) {
            return false;
        }
        notifyChannelListChanged();
        return true;
    }

    /**
     * Channels of a station, by display order, then device, then channel.
     * @param device UMB device address, 0 for all devices
     */
    public synchronized ArrayList<MeasChannel> getSortedMeasChannels(int station, int device,
            MEAS_CH_ENABLE_FILTER enable, MEAS_CH_USEREDIT_FILTER userEdit, MEAS_CH_DISPLAYED_FILTER displayed) {
        return queryChannels(station, device, enable, userEdit, displayed, "display_order, device, channel");
    }

    /** As getSortedMeasChannels, ordered by device and channel. */
    public synchronized MeasChannel[] getMeasChannels(int station, int device,
            MEAS_CH_ENABLE_FILTER enable, MEAS_CH_USEREDIT_FILTER userEdit, MEAS_CH_DISPLAYED_FILTER displayed) {
        return queryChannels(station, device, enable, userEdit, displayed, "device, channel").toArray(new MeasChannel[0]);
    }

    /**
     * Builds the WHERE clause from the filters; for example station 1, device 0, ENABLED,
     * USEREDIT_ALL, DISPLAYED_TRUE gives "station=? AND enabled=? AND displayed=1" with args ["1",
     * "1"].
     */
    private ArrayList<MeasChannel> queryChannels(int station, int device, MEAS_CH_ENABLE_FILTER enable,
            MEAS_CH_USEREDIT_FILTER userEdit, MEAS_CH_DISPLAYED_FILTER displayed, String orderBy) {
        StringBuilder where = new StringBuilder("station=?");
        ArrayList<String> args = new ArrayList<>();
        args.add(Integer.toString(station));
        // Device 0 means all devices, so no device condition is added.
        if (device != 0) {
            where.append(" AND device=?");
            args.add(Integer.toString(device));
        }
        if (enable != MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL) {
            where.append(" AND enabled=?");
            args.add(enable == MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED ? "1" : "0");
        }
        // Fixed literals need no argument; only station, device and enable use placeholders, which
        // keeps args aligned with the ? marks.
        if (userEdit == MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_TRUE) {
            where.append(" AND user_edit=1");
        }
        if (displayed == MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_TRUE) {
            where.append(" AND displayed=1");
        }
        ArrayList<MeasChannel> list = new ArrayList<>();
        try (Cursor c = db().query(T_CHANNEL, CHANNEL_COLUMNS, where.toString(), args.toArray(new String[0]),
                null, null, orderBy)) {
            while (c.moveToNext()) {
                list.add(readChannel(c));
            }
        }
        return list;
    }

    private boolean storeChannel(MeasChannel channel) {
        // update, not insert: a channel that is not yet stored matches no row, gives 0 and stays
        // marked modified.
        boolean ok = db().update(T_CHANNEL, channelValues(channel), CHANNEL_KEY, keyArgs(channel.MeasChannel_ID)) > 0;
        if (ok) {
            channel.clearModified();
        }
        return ok;
    }

    private static ContentValues channelValues(MeasChannel ch) {
        ContentValues cv = new ContentValues();
        cv.put("station", ch.MeasChannel_ID.Station);
        cv.put("device", ch.MeasChannel_ID.Device);
        cv.put("channel", ch.MeasChannel_ID.Channel);
        cv.put("name", ch.Name);
        cv.put("unit", ch.Unit);
        cv.put("min", ch.MinValue);
        cv.put("max", ch.MaxValue);
        cv.put("channel_type", ch.ChannelType);
        cv.put("data_type", ch.DataType);
        cv.put("icon", ch.IconResource);
        // SQLite stores these booleans as 1 and 0, which readChannel turns back into booleans with
        // != 0.
        cv.put("enabled", ch.isEnabled());
        cv.put("displayed", ch.isDisplayed());
        cv.put("display_order", ch.getDisplayOrder());
        cv.put("user_edit", ch.UserEdit);
        return cv;
    }

    private static MeasChannel readChannel(Cursor c) {
        // Cursor indices follow CHANNEL_COLUMNS, and the constructor's parameters come in that
        // same column order.
        return new MeasChannel(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                c.getFloat(5), c.getFloat(6), c.getInt(7), c.getInt(8), c.getString(9),
                c.getInt(10) != 0, c.getInt(11) != 0, c.getInt(12), c.getInt(13) != 0);
    }

    private static String[] keyArgs(MeasChannelID id) {
        return new String[]{Integer.toString(id.Station), Integer.toString(id.Device), Integer.toString(id.Channel)};
    }

    private void notifyChannelListChanged() {
        // Local broadcasts stay inside the app; only receivers registered with
        // LocalBroadcastManager get this one.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(INTENT_DB_CHANNEL_LIST_CHANGED));
    }

    // ---- value sets and upload queue -----------------------------------------------------------

    /**
     * Stores a value set for upload. A set without values is not stored (it could never leave the
     * upload queue, which only takes sets with values).
     */
    public synchronized boolean addMeasValueSet(MeasValueSet set) {
        if (set == null || set.MeasValues.isEmpty()) {
            return false;
        }
        // A set without Meta is stored with zero location fields and location_valid false.
        MeasValueSet.MetaInfo meta = set.Meta != null ? set.Meta : new MeasValueSet.MetaInfo();
        ContentValues cv = new ContentValues();
        cv.put("station", set.Station);
        // Without a timestamp the set is stamped with the current time in milliseconds, the unit
        // getOldestUploadMeasValueSet turns back into a Date.
        cv.put("time", meta.Timestamp != null ? meta.Timestamp.getTime() : System.currentTimeMillis());
        cv.put("latitude", meta.Latitude);
        cv.put("longitude", meta.Longitude);
        cv.put("altitude", meta.Altitude);
        cv.put("course", meta.Course);
        cv.put("speed", meta.Speed);
        cv.put("accuracy", meta.LocAccuracy);
        cv.put("location_valid", meta.LocationValid);
        cv.put("uploaded", 0);
        SQLiteDatabase db = db();
        // Header and values go in one transaction: any failed insert returns before
        // setTransactionSuccessful, so endTransaction also rolls back the header and no set is
        // left with part of its values.
        db.beginTransaction();
        try {
            long id = db.insert(T_SET, null, cv);
            if (id == -1) {
                return false;
            }
            // One ContentValues is reused; each pass overwrites all five keys, so nothing carries
            // over from the previous value.
            ContentValues vcv = new ContentValues();
            for (MeasValue v : set.MeasValues) {
                vcv.put("set_id", id);
                vcv.put("device", v.MeasChannel_ID.Device);
                vcv.put("channel", v.MeasChannel_ID.Channel);
                vcv.put("value", v.Value);
                vcv.put("status", v.ValueStatus);
                if (db.insert(T_VALUE, null, vcv) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** Number of all stored value sets. */
    public synchronized int getNumberOfMeasValueSet() {
        return (int) DatabaseUtils.queryNumEntries(db(), T_SET);
    }

    /** Number of value sets not uploaded yet. */
    public synchronized int getNumberofOldestUpdateMeasValueSet() {
        // Counts exactly the rows getOldestUploadMeasValueSet can still hand out.
        return (int) DatabaseUtils.queryNumEntries(db(), T_SET, "uploaded=?", new String[]{"0"});
    }

    /** The oldest value set not uploaded yet, with its values; null if there is none. */
    public synchronized UploadMeasValueSet getOldestUploadMeasValueSet() {
        SQLiteDatabase db = db();
        UploadMeasValueSet set;
        // Ordered by the AUTOINCREMENT _id with a limit of 1, so the earliest inserted waiting set
        // comes first; the (uploaded, _id) index serves this query.
        try (Cursor c = db.query(T_SET, SET_COLUMNS, "uploaded=?", new String[]{"0"}, null, null, "_id", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            MeasValueSet.MetaInfo meta = new MeasValueSet.MetaInfo();
            meta.Timestamp = new Date(c.getLong(2));
            meta.Latitude = c.getDouble(3);
            meta.Longitude = c.getDouble(4);
            meta.Altitude = c.getDouble(5);
            meta.Course = c.getDouble(6);
            meta.Speed = c.getDouble(7);
            meta.LocAccuracy = c.getDouble(8);
            meta.LocationValid = c.getInt(9) != 0;
            // The first cursor is closed when this block ends; only the id, station and meta are
            // kept for the value query.
            set = new UploadMeasValueSet(c.getLong(0), c.getInt(1), meta);
        }
        // rowid order returns the values in the order addMeasValueSet inserted them.
        try (Cursor c = db.query(T_VALUE, new String[]{"device", "channel", "value", "status"}, "set_id=?",
                new String[]{Long.toString(set.DBId)}, null, null, "rowid")) {
            while (c.moveToNext()) {
                // The value table holds no station, so each channel id takes the set's station;
                // the status was stored as an integer and is narrowed back to a byte.
                set.MeasValues.add(new MeasValue(new MeasChannelID(set.Station, c.getInt(0), c.getInt(1)),
                        c.getDouble(2), (byte) c.getInt(3)));
            }
        }
        return set;
    }

    /**
     * Takes the set out of the upload queue: marks it uploaded, or deletes it when delete is true.
     * @return false if the set is not stored
     */
    public synchronized boolean delOldestUploadMeasValueSet(UploadMeasValueSet set, boolean delete) {
        String[] args = {Long.toString(set.DBId)};
        SQLiteDatabase db = db();
        // Marking keeps the rows for gcMeasValues while the set leaves the queue, which reads only
        // uploaded=0.
        if (!delete) {
            ContentValues cv = new ContentValues();
            cv.put("uploaded", 1);
            return db.update(T_SET, cv, "_id=?", args) > 0;
        }
        db.beginTransaction();
        try {
            // Values go first, in the same transaction, so no value row outlives its set; the
            // result depends only on whether the set row existed.
            db.delete(T_VALUE, "set_id=?", args);
            boolean ok = db.delete(T_SET, "_id=?", args) > 0;
            db.setTransactionSuccessful();
            return ok;
        } finally {
            db.endTransaction();
        }
    }

    /** True if uploaded value sets wait for removal. */
    public synchronized boolean gcCheck() {
        // Only rows marked uploaded count; sets still waiting in the queue never make this true.
        return DatabaseUtils.queryNumEntries(db(), T_SET, "uploaded=?", new String[]{"1"}) > 0;
    }

    /**
     * Removes the oldest uploaded value sets, at most 100 (smallStep: 10) a call.
     * @param includeNotUploaded remove the oldest sets whether uploaded or not
     */
    public synchronized void gcMeasValues(boolean includeNotUploaded, boolean smallStep) {
        // With includeNotUploaded the oldest sets are removed even while they still wait for
        // upload, so their values are lost.
        String ids = includeNotUploaded ? OLDEST_ANY : OLDEST_UPLOADED;
        // The batch size is bound into the LIMIT of each subquery, and SQLite accepts it given as
        // a string.
        String[] args = {smallStep ? "10" : "100"};
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Values must go first: both statements run the same subquery, and once the sets were
            // gone it would pick the next oldest sets, leaving the removed sets' values behind.
            // With uploaded sets 1 to 150 and batch 100, this order removes values and sets 1 to
            // 100.
            db.delete(T_VALUE, "set_id IN (" + ids + ")", args);
            db.delete(T_SET, "_id IN (" + ids + ")", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Raising DB_VERSION makes the helper call onUpgrade on an existing database; there it
            // changes nothing.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + T_STATION + " (id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("CREATE TABLE " + T_CHANNEL + " (station INTEGER NOT NULL, device INTEGER NOT NULL,"
                    + " channel INTEGER NOT NULL, name TEXT, unit TEXT, min REAL, max REAL, channel_type INTEGER,"
                    + " data_type INTEGER, icon TEXT, enabled INTEGER, displayed INTEGER, display_order INTEGER,"
                    + " user_edit INTEGER, PRIMARY KEY (station, device, channel))");
            // AUTOINCREMENT keeps _id rising and never reuses ids of deleted sets, so _id order
            // stays insertion order after gcMeasValues.
            db.execSQL("CREATE TABLE " + T_SET + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, station INTEGER,"
                    + " time INTEGER, latitude REAL, longitude REAL, altitude REAL, course REAL, speed REAL,"
                    + " accuracy REAL, location_valid INTEGER, uploaded INTEGER NOT NULL DEFAULT 0)");
            // Serves the queue queries, which filter by uploaded and sort by _id.
            db.execSQL("CREATE INDEX value_set_uploaded ON " + T_SET + " (uploaded, _id)");
            db.execSQL("CREATE TABLE " + T_VALUE + " (set_id INTEGER NOT NULL, device INTEGER, channel INTEGER,"
                    + " value REAL, status INTEGER)");
            // Serves the lookups and deletes of a set's values by set_id.
            db.execSQL("CREATE INDEX value_set_id ON " + T_VALUE + " (set_id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists so far.
        }
    }
}
