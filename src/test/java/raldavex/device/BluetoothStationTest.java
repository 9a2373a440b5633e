/*
 * Tests BluetoothService with ActivityDevice under Robolectric. openAndTap creates and binds the
 * service by hand, waits for the single listed station and taps it. The tests then follow the
 * connection through the states the receiver collects from local broadcasts, which setUp registers
 * before each test and tearDown unregisters. The cases are a full connect with channels, polling
 * and stored sets, a station that does not answer, a dropped link, Bluetooth switched off, and a
 * MARWIS config built for a device that has no station.
 */
package raldavex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import raldavex.app.marwisapp.ActivityDevice;
import raldavex.app.marwisapp.FragmentDeviceSettings;
import raldavex.app.marwisapp.R;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.device.MARWIS.BluetoothStationDeviceConfig_MARWIS;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannelID;
import raldavex.measure.MeasValueSet;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import standin.MarwisStation;

/** Listing and connecting a station from ActivityDevice, with the MARWIS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStationTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in arrival order; mStates and mConnStates stay index-aligned.
     */
    private final List<Integer> mStates = new CopyOnWriteArrayList<>();
    private final List<Boolean> mConnStates = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an extra records 99, or true for the connection flag, so a
            // missing extra can never pass as state 0 or as disconnected.
            mStates.add(intent.getIntExtra("BT_DEVICE_STATE", 99));
            mConnStates.add(intent.getBooleanExtra("BT_CONN_STATE", true));
        }
    };
    private ServiceController<BluetoothService> mService;
    private ActivityController<ActivityDevice> mActivity;

    @Before
    public void setUp() {
        // Registered before the test starts, so the first state broadcast after the tap is caught.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver,
                new IntentFilter(BluetoothService.INTENT_BT_CONNECTION_CHANGED));
    }

    @After
    public void tearDown() {
        // The activity is ended before the service it binds, and the receiver is unregistered
        // last.
        if (mActivity != null) mActivity.pause().stop().destroy();
        if (mService != null) mService.destroy();
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
    }

    /** Binds the service as Android would, opens ActivityDevice and taps the listed station. */
    private ListView openAndTap(MarwisStation station) {
        // Robolectric does no real binding, so the binder from onBind is registered for the
        // component and handed to the activity's bindService.
        mService = Robolectric.buildService(BluetoothService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BluetoothService.class),
                mService.get().onBind(new Intent(mApp, BluetoothService.class)));
        mActivity = Robolectric.buildActivity(ActivityDevice.class).setup();
        ListView list = mActivity.get().findViewById(R.id.device_list);
        // Polls until exactly one station is listed.
        assertTrue(idleUntil(() -> list.getCount() == 1));
        // With a null convertView, a fresh row is built so its texts can be read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(station.getName(), ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(mApp.getString(R.string.device_not_connected),
                ((TextView) row.findViewById(R.id.device_connected)).getText().toString());
        // Taps the row at position 0 with id 0, as a user tap on the list would.
        list.performItemClick(row, 0, 0);
        return list;
    }

    /**
     * Runs the main looper and checks the condition, sleeping 20 ms between rounds so background
     * threads can progress; it gives up after ten seconds, or at once when interrupted.
     */
    private static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void tapConnectsReadsChannelsAndPolls() {
        // Set up with a CHSIM device on board, which the connect must find.
        MarwisStation station = MarwisStation.install(mApp).setCarriesChsim(true);
        List<MeasValueSet> sets = new CopyOnWriteArrayList<>();
        openAndTap(station);
        // The listener is attached after the tap, so it only collects sets polled afterwards.
        mService.get().setMeasValueSetListener(sets::add);

        assertTrue(idleUntil(() -> mStates.contains(3)));
        // Exactly the states 1, 2 and 3, in that order, with no other broadcast in between.
        assertEquals(List.of(1, 2, 3), mStates);
        assertTrue(idleUntil(() -> mActivity.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragmentcontainer_device) instanceof FragmentDeviceSettings));
        BluetoothStation connected = mService.get().getCurConnStation();
        assertTrue(connected.isConnected());
        assertNotNull(connected.findDevice(BluetoothStationDevice_CHSIM.class));

        DBMeasurement db = mService.get().getDBMeasurement();
        // Counts every channel stored for station 1 and device 0xA001, whatever its enable, edit
        // or display flag.
        assertEquals(13, db.getSortedMeasChannels(1, 0xA001, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
                DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL).size());
        assertTrue(idleUntil(() -> sets.size() >= 2));
        MeasChannelID roadTemp = new MeasChannelID(1, 0xA001, 100);
        assertEquals(13, sets.get(0).MeasValues.size());
        assertFalse(sets.get(0).Meta.LocationValid);
        // A delta of 0 means the road temperature must differ between the first two sets, so each
        // poll reads a new value.
        assertNotEquals(sets.get(0).findByChannelID(roadTemp).Value, sets.get(1).findByChannelID(roadTemp).Value, 0);
        assertTrue(db.getNumberOfMeasValueSet() >= 2);
    }

    @Test
    public void silentStationIsNotReady() {
        openAndTap(MarwisStation.install(mApp).setAnswering(false));

        assertTrue(idleUntil(() -> mStates.contains(-1)));
        // The state goes 1, 2 and then -1 in place of 3.
        assertEquals(List.of(1, 2, -1), mStates);
        assertEquals(mApp.getString(R.string.msg_device_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(mService.get().getConnState());
    }

    @Test
    public void droppedConnectionIsTold() {
        MarwisStation station = MarwisStation.install(mApp);
        openAndTap(station);
        assertTrue(idleUntil(() -> mStates.contains(3)));

        station.dropConnection();
        // The last broadcast carries state 0 and, on the next line, a false connection flag.
        assertTrue(idleUntil(() -> mStates.get(mStates.size() - 1) == 0));
        assertFalse(mConnStates.get(mConnStates.size() - 1));
        assertNull(mService.get().getCurConnStation());
        assertFalse(station.isConnected());
    }

    /** A device whose station is gone (the field is transient) gets an invalid config with its fallbacks. */
    @Test
    public void deviceWithoutStationGetsInvalidConfig() {
        // Built with a null station; the four abstract methods are stubbed only to make the
        // anonymous class concrete.
        BluetoothStationDevice device = new BluetoothStationDevice(null, new UMB_Address(new UInt16(0xA001)), 1602, 0xA0) {
            public void deinitialize() {}
            public Object getDeviceStatus() { return null; }
            public boolean resetDeviceConfig() { return false; }
            public BluetoothStationDeviceConfig getDeviceConfig() { return null; }
        };
        BluetoothStationDeviceConfig config = BluetoothStationDeviceConfig_MARWIS.newInstance(device);
        assertFalse(config.isValid());
        assertEquals("UNKNOWN", config.DeviceName);
        // Setting a value through the invalid config fails.
        assertFalse(config.setConfigValue("DEVICE_DESCRIPTION", "Road 7", true));
    }

    @Test
    public void bluetoothOffIsHinted() {
        MarwisStation.install(mApp);
        // Bluetooth is switched off before the service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mService = Robolectric.buildService(BluetoothService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BluetoothService.class),
                mService.get().onBind(new Intent(mApp, BluetoothService.class)));
        mActivity = Robolectric.buildActivity(ActivityDevice.class).setup();
        // A condition that is already true runs the looper just once.
        idleUntil(() -> true);

        TextView hint = mActivity.get().findViewById(R.id.device_bluetoothOff);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(mApp.getString(R.string.msg_bt_off), hint.getText().toString());
        // With Bluetooth off, no station is listed.
        assertEquals(0, ((ListView) mActivity.get().findViewById(R.id.device_list)).getCount());
    }
}
