/*
 * Robolectric tests of the measurement database, obtained through DBMeasurement.getInstance,
 * opened before each test and closed after it. The first test stores channel rows and reads them
 * through the enable, user-edit and displayed filters and the sorted query. It then renumbers
 * display orders and deletes a row, counting the change broadcasts. The second fills the upload
 * queue with value sets, drains it oldest first and garbage collects. The third checks that road
 * conditions come from a resource array. The channel and valueSet helpers fix everything but the
 * fields each test varies.
 */
package raldavex.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raldavex.app.marwisapp.R;

@RunWith(RobolectricTestRunner.class)
public class DBMeasurementTest {

    private Context mContext;
    private DBMeasurement mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // A shared instance; open and close bracket each test.
        mDb = DBMeasurement.getInstance(mContext);
        mDb.open();
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    /**
     * Builds a channel named "ch" plus its number, with unit "u", range 0 to 1 and fixed type
     * values; ids, flags and display order come from the arguments.
     */
    private static MeasChannel channel(int station, int device, int ch, boolean enabled, boolean displayed,
                                       int order, boolean userEdit) {
        return new MeasChannel(station, device, ch, "ch" + ch, "u", 0f, 1f, 16, 22, "ic_ch_unknown",
                enabled, displayed, order, userEdit);
    }

    /**
     * Reduces a list to its channel numbers, so that an order compares as a string such as "[300,
     * 50, 100, 200]".
     */
    private static ArrayList<Integer> numbers(ArrayList<MeasChannel> list) {
        ArrayList<Integer> n = new ArrayList<>();
        for (MeasChannel c : list) n.add(c.MeasChannel_ID.Channel);
        return n;
    }

    @Test
    public void channelsAreFilteredOrderedAndTheirChangesStoredAndBroadcast() {
        // An array, so that the anonymous receiver can increment a captured count.
        final int[] broadcasts = {0};
        // Counts every broadcast of the channel-list-changed action.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED"));

        assertTrue(mDb.addMeasChannel(channel(1, 0xA001, 200, true, true, 2, false)));
        assertTrue(mDb.addMeasChannel(channel(1, 0xA001, 100, true, false, 2, false)));
        assertTrue(mDb.addMeasChannel(channel(1, 0xC001, 50, true, true, 1, true)));
        assertTrue(mDb.addMeasChannel(channel(1, 0xA001, 300, false, true, 0, true)));
        assertTrue(mDb.addMeasChannel(channel(2, 0xA001, 100, true, true, 0, false)));
        // Same station, device and channel as the second row, so the add is refused even though
        // order 9 differs.
        assertFalse(mDb.addMeasChannel(channel(1, 0xA001, 100, true, true, 9, false)));

        // With device 0, the result holds station 1's rows of both devices 0xA001 and 0xC001 and
        // none of station 2.
        ArrayList<MeasChannel> all = mDb.getSortedMeasChannels(1, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
        // Sorted by display order 0, 1, 2. The two rows of order 2 come as 100 then 200, although
        // 200 was added first.
        assertEquals("[300, 50, 100, 200]", numbers(all).toString());
        // Enabled and displayed leaves 50 and 200, because 300 is disabled and 100 is not
        // displayed.
        assertEquals("[50, 200]", numbers(mDb.getSortedMeasChannels(1, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_TRUE)).toString());
        // The unsorted per-device query, turned into a list, gives only the disabled channel 300.
        assertEquals("[300]", numbers(MeasChannel.toArrayList(mDb.getMeasChannels(1, 0xA001, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_DISABLED,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL))).toString());
        // User-edit true keeps the two rows added with userEdit set, in display order.
        assertEquals("[300, 50]", numbers(mDb.getSortedMeasChannels(1, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_TRUE, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL)).toString());

        // Move channel 200 to the front, as the channel screen renumbers on a move.
        MeasChannel moved = all.remove(3);
        // Renumbering from 1 gives 200→1, 300→2, 50→3 and 100→4, so every row's order changes.
        all.add(0, moved);
        int order = 0;
        for (MeasChannel c : all) c.setDisplayOrder(++order);
        assertTrue(moved.isModified());
        // The batch update stores the rows and clears the modified flag, as the next assertion
        // checks.
        assertTrue(mDb.updateMeasChannels(all));
        assertFalse(moved.isModified());
        assertEquals("[200, 300, 50, 100]", numbers(mDb.getSortedMeasChannels(1, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL)).toString());
        assertEquals(1, mDb.getMeasChannel(new MeasChannelID(1, 0xA001, 200)).getDisplayOrder());

        assertTrue(mDb.delMeasChannel(new MeasChannelID(1, 0xC001, 50)));
        assertNull(mDb.getMeasChannel(new MeasChannelID(1, 0xC001, 50)));

        // Local broadcasts are delivered through the main looper, so it is drained before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        // Five successful adds, one batch update and one delete; the refused add and the reads
        // send none.
        assertEquals(5 + 1 + 1, broadcasts[0]);
    }

    /**
     * A set at the given time with latitude 47.5 and a valid location. It holds values for
     * channels 100, 101, … of device 0xA001, where value i is i + 0.5, and only the first value
     * has status 0x28.
     */
    private static MeasValueSet valueSet(int station, long time, int values) {
        MeasValueSet.MetaInfo meta = new MeasValueSet.MetaInfo();
        meta.Timestamp = new Date(time);
        meta.Latitude = 47.5;
        meta.LocationValid = true;
        MeasValueSet set = new MeasValueSet(station, meta);
        for (int i = 0; i < values; i++) {
            set.MeasValues.add(new MeasValue(new MeasChannelID(station, 0xA001, 100 + i), i + 0.5, (byte) (i == 0 ? 0x28 : 0)));
        }
        return set;
    }

    @Test
    public void uploadQueueGivesOldestFirstAndGcRemovesOnlyUploadedSets() {
        assertNull(mDb.getOldestUploadMeasValueSet());
        // Station 1 at 1000 ms with 3 values, station 1 at 2000 ms with 1, and station 2 at 3000
        // ms with 2.
        assertTrue(mDb.addMeasValueSet(valueSet(1, 1000, 3)));
        assertTrue(mDb.addMeasValueSet(valueSet(1, 2000, 1)));
        assertTrue(mDb.addMeasValueSet(valueSet(2, 3000, 2)));
        assertEquals(3, mDb.getNumberOfMeasValueSet());
        // Every stored set starts out in the upload queue.
        assertEquals(3, mDb.getNumberofOldestUpdateMeasValueSet());
        // Nothing is uploaded yet, so gcCheck reports no work.
        assertFalse(mDb.gcCheck());

        UploadMeasValueSet first = mDb.getOldestUploadMeasValueSet();
        assertEquals(1000, first.Meta.Timestamp.getTime());
        assertEquals(47.5, first.Meta.Latitude, 0);
        assertTrue(first.Meta.LocationValid);
        assertEquals(3, first.MeasValues.size());
        // Two of the three values count as valid; the first one carries status 0x28.
        assertEquals(2, first.getNumValidMeasValues());
        assertEquals(0x28, first.findByChannelID(new MeasChannelID(1, 0xA001, 100)).ValueStatus);
        assertEquals(2.5, first.findByChannelID(new MeasChannelID(1, 0xA001, 102)).Value, 0);

        // Removing the two oldest sets from the queue keeps the sets themselves: the total stays 3
        // while the queue drops to 1.
        assertTrue(mDb.delOldestUploadMeasValueSet(first, false));
        assertTrue(mDb.delOldestUploadMeasValueSet(mDb.getOldestUploadMeasValueSet(), false));
        assertEquals(3, mDb.getNumberOfMeasValueSet());
        assertEquals(1, mDb.getNumberofOldestUpdateMeasValueSet());
        // Two uploaded sets are now waiting, so gcCheck reports work.
        assertTrue(mDb.gcCheck());

        // Collecting removes the two uploaded sets and leaves station 2's queued set with its two
        // values.
        mDb.gcMeasValues(false, true);
        assertEquals(1, mDb.getNumberOfMeasValueSet());
        assertEquals(1, mDb.getNumberofOldestUpdateMeasValueSet());
        assertFalse(mDb.gcCheck());
        UploadMeasValueSet last = mDb.getOldestUploadMeasValueSet();
        assertEquals(2, last.Station);
        assertEquals(2, last.MeasValues.size());
        assertTrue(mDb.checkIntegrity());
    }

    @Test
    public void roadConditionsAreLoadedFromResources() {
        String[] names = mContext.getResources().getStringArray(R.array.road_condition_names);
        DBRoadCondition db = new DBRoadCondition(mContext);
        db.open();
        HashMap<Integer, RoadCondition> map = db.getRoadConditions();
        db.close();
        assertEquals(names.length, map.size());
        // Keys run 0 to n-1 by position in road_condition_names, so the last name sits under
        // length - 1.
        assertEquals(names[names.length - 1], map.get(names.length - 1).getName());
    }
}
