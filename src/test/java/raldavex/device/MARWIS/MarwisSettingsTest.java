/*
 * Robolectric tests that run ActivityDevice's settings screen against a MarwisStation. open
 * installs the station at a given firmware version and creates a BluetoothService whose binder is
 * handed to the activity's bindService. It then taps the only listed station and waits for
 * DeviceDetailsFragment. Each test changes or reads preferences on that fragment and checks,
 * through the station's DeviceSettings, what reached the station. Listing, connecting and writing
 * finish asynchronously, so every wait goes through idleUntil. tearDown uses the controllers that
 * open sets, so every test must call open first.
 */
package raldavex.device.MARWIS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import raldavex.app.marwisapp.ActivityDevice;
import raldavex.app.marwisapp.FragmentDeviceSettings.DeviceDetailsFragment;
import raldavex.app.marwisapp.R;
import raldavex.device.BluetoothService;
import raldavex.device.FragmentDeviceList;
import standin.DeviceSettings;
import standin.MarwisStation;

/** MARWIS settings on the stand-in, through ActivityDevice's settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MarwisSettingsTest {

    /**
     * Robolectric's application; open installs the station into it and registers the service
     * binder on its shadow.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<BluetoothService> mService;
    private ActivityController<ActivityDevice> mActivity;
    private MarwisStation mStation;
    /**
     * The station's own copy of the settings, read back to see what the app wrote.
     */
    private DeviceSettings mDevice;
    /**
     * The settings fragment found after connecting; the tests click and edit its preferences.
     */
    private DeviceDetailsFragment mPrefs;

    @After
    public void tearDown() {
        // The activity is torn down before the service it bound to.
        mActivity.pause().stop().destroy();
        mService.destroy();
    }

    /** Connects the stand-in with that firmware from ActivityDevice and waits for its settings. */
    private void open(int firmware) {
        mStation = MarwisStation.install(mApp).setFirmwareVersion(firmware);
        mDevice = mStation.getMarwisSettings();
        mService = Robolectric.buildService(BluetoothService.class).create();
        // Registers the binder from the created service's onBind, so that binding this component
        // hands that binder to the activity.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BluetoothService.class),
                mService.get().onBind(new Intent(mApp, BluetoothService.class)));
        mActivity = Robolectric.buildActivity(ActivityDevice.class).setup();
        ListView list = mActivity.get().findViewById(R.id.device_list);
        // Waits for exactly one listed station, since only row 0 is tapped.
        assertTrue(idleUntil(() -> list.getCount() == 1));
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FragmentManager fm = mActivity.get().getSupportFragmentManager();
        // Waits until the settings container holds a DeviceDetailsFragment, which happens only
        // after the tap led to a connection.
        assertTrue(idleUntil(() -> fm.findFragmentById(R.id.preferencescontainer_device_settings) instanceof DeviceDetailsFragment));
        mPrefs = (DeviceDetailsFragment) fm.findFragmentById(R.id.preferencescontainer_device_settings);
    }

    /**
     * Drains the main looper and then tests the condition, for about 10 s of wall time with 20 ms
     * sleeps between rounds. The condition is checked at least once even if the deadline has
     * passed. Interruption gives false, as a timeout does, so callers assert on the result.
     */
    private static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Checks both the stored value and the label the ListPreference maps it to. The mapping
     * depends on firmware: with 38, value "1" shows Fast; with 39, value "5" shows Winter service.
     */
    private void assertSchema(String value, String entry) {
        ListPreference schema = mPrefs.findPreference("pref_devset_nir_fbz_schema");
        assertEquals(value, schema.getValue());
        assertEquals(entry, schema.getEntry().toString());
    }

    /**
     * Presses OK on the most recent dialog; the cast fails unless it is an androidx AlertDialog.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Plus button of the pyro offset dialog shown under tag "dialog", or null while that fragment
     * or its dialog does not exist yet.
     */
    private View pyroPlus() {
        Fragment f = mActivity.get().getSupportFragmentManager().findFragmentByTag("dialog");
        Dialog d = (f instanceof DialogFragment) ? ((DialogFragment) f).getDialog() : null;
        return (d != null) ? d.findViewById(R.id.pyro_plus) : null;
    }

    @Test
    public void firmware38ListsSchemaPositionsAndPyroPlusMovesOffset() {
        open(38);
        assertSchema("1", "Fast");
        FragmentManager fm = mActivity.get().getSupportFragmentManager();
        assertEquals(1, fm.getBackStackEntryCount()); // the settings screen, no empty entry beside it

        // Opens the pyro offset dialog.
        mPrefs.findPreference("pref_devset_pyro_offset").performClick();
        assertTrue(idleUntil(() -> pyroPlus() != null && pyroPlus().isEnabled())); // a reading came
        pyroPlus().performClick();
        // The station's offset must reach 0.1 after one press; being a float, it is compared with
        // a 1e-6 tolerance.
        assertTrue(idleUntil(() -> Math.abs(mDevice.getPyroOffset() - 0.1f) < 1e-6));

        // a request that fails after the dialog was closed is still told
        assertTrue(idleUntil(() -> pyroPlus().isEnabled()));
        // The station stops answering, so the request sent by the next press is expected to fail.
        mStation.setAnswering(false);
        pyroPlus().performClick();
        ((DialogFragment) fm.findFragmentByTag("dialog")).dismiss();
        // ShadowToast keeps the latest toast text, so the wait ends once that text is
        // msg_umbrequest_failed.
        assertTrue(idleUntil(() -> mApp.getString(R.string.msg_umbrequest_failed).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void firmware39ListsSchemaIdsAndSubmitWritesChanges() {
        open(39);
        // Firmware 39 stores schema ids rather than list positions, here id 5.
        assertSchema("5", "Winter service");

        ((EditTextPreference) mPrefs.findPreference("pref_devset_description")).setText("Road 7");
        ((ListPreference) mPrefs.findPreference("pref_devset_nir_fbz_schema")).setValue("9");
        // station list refreshes keep the one settings screen: back leaves it for the list, then
        // back on the station screen asks
        for (int i = 0; i < 2; i++)
            LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(BluetoothService.INTENT_BT_DEVICELIST_CHANGED));
        // Delivers both list-changed broadcasts before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = mActivity.get().getSupportFragmentManager();
        mActivity.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentById(R.id.fragmentcontainer_device) instanceof FragmentDeviceList);
        mActivity.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the question asked on leaving the station screen; the activity is then expected
        // to finish with the edits written.
        clickPositive();

        assertTrue(idleUntil(() -> mActivity.get().isFinishing()));
        // Read back under the station's keys DEVICE_DESCRIPTION and FBZ_MEAS_SCHEMA.
        assertEquals("Road 7", mDevice.read("DEVICE_DESCRIPTION"));
        assertEquals("9", mDevice.read("FBZ_MEAS_SCHEMA"));
    }

    @Test
    public void factoryResetBringsDefaultBack() {
        open(39);
        ((EditTextPreference) mPrefs.findPreference("pref_devset_description")).setText("Road 7");
        // The device object that the service's current station connection holds for this station.
        BluetoothStationDevice_MARWIS marwis = mService.get().getCurConnStation().findDevice(BluetoothStationDevice_MARWIS.class);
        // Applying with a null argument must succeed and leave the new description on the station,
        // as checked next.
        assertTrue(marwis.getDeviceConfig().applyConfigValues(null));
        assertEquals("Road 7", mDevice.read("DEVICE_DESCRIPTION"));

        mPrefs.findPreference("pref_devset_reset_factory").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the factory reset prompt.
        clickPositive();

        assertTrue(idleUntil(() -> mActivity.get().isFinishing()));
        // Both the station and the app's cached configuration must show the default description
        // again.
        assertEquals("MARWIS stand-in", mDevice.read("DEVICE_DESCRIPTION"));
        assertEquals("MARWIS stand-in", marwis.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION"));
    }
}
