/*
 * Robolectric tests that drive ActivityDevice and ActivityCalAdjustmentProfile against an
 * installed MarwisStation, covering NIR adjustment profiles, a calibration run, leaving with
 * changed settings, and NIR suppression. Each test must call openSettings first, because it fills
 * the fields that every other helper reads: the station, its settings, the preference fragment and
 * the MARWIS device object. Values are checked on two sides. config() is what the app holds
 * pending, and mDevice.read is what the station has stored, so a value that differs between them
 * is a choice not yet submitted. tearDown closes whichever screens a test built and stops the
 * services.
 */
package raldavex.app.marwisapp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

import raldavex.app.marwisapp.FragmentDeviceSettings.DeviceDetailsFragment;
import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import standin.AppHost;
import standin.DeviceSettings;
import standin.MarwisStation;

/** Adjustment profiles and calibration, leaving with Cancel, NIR suppression; MARWIS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdjustmentJobTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Built in openSettings; tearDown only checks for null.
     */
    private ActivityController<ActivityDevice> mDeviceScreen;
    /**
     * Stays null unless a test opens the adjustment screen, which is why tearDown checks it.
     */
    private ActivityController<ActivityCalAdjustmentProfile> mCalScreen;
    private MarwisStation mStation;
    private DeviceSettings mDevice;
    private DeviceDetailsFragment mPrefs;
    /**
     * Set inside onServiceConnected, so it is null until the main looper has run the binding
     * callback.
     */
    private BluetoothStationDevice_MARWIS mMarwis;

    @After
    public void tearDown() {
        // The null checks let a test that failed early, or never opened a screen, still tear down.
        if (mCalScreen != null) mCalScreen.pause().stop().destroy();
        if (mDeviceScreen != null) mDeviceScreen.pause().stop().destroy();
        // Pairs with AppHost.bindServices in openSettings.
        AppHost.stopServices();
    }

    /** Taps the stand-in (with that firmware) in ActivityDevice and waits for its settings. */
    private void openSettings(int firmware) {
        mStation = MarwisStation.install(mApp).setFirmwareVersion(firmware);
        mDevice = mStation.getMarwisSettings();
        AppHost.bindServices();
        mDeviceScreen = Robolectric.buildActivity(ActivityDevice.class).setup();
        ListView list = mDeviceScreen.get().findViewById(R.id.device_list);
        // The list must show exactly one entry, the installed station, within 5 s before row 0 can
        // be tapped.
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 1, 5000));
        // A row view is built from the adapter for the click, because the test does not rely on
        // the list having laid out its children.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FragmentManager fm = mDeviceScreen.get().getSupportFragmentManager();
        // The settings fragment appears only after the connection is made, so it gets the longer
        // 10 s allowance.
        assertTrue(AppHost.idleUntil(() -> fm.findFragmentById(R.id.preferencescontainer_device_settings)
                instanceof DeviceDetailsFragment, 10000));
        mPrefs = (DeviceDetailsFragment) fm.findFragmentById(R.id.preferencescontainer_device_settings);
        // A second binding to BluetoothService exists only to reach the connected station's MARWIS
        // device object, whose configuration the tests compare with the station.
        mApp.bindService(new Intent(mApp, BluetoothService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) {
                mMarwis = ((BluetoothService.BTConnServiceBinder) b).getService().getCurConnStation()
                        .findDevice(BluetoothStationDevice_MARWIS.class);
            }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        // Running the main looper delivers onServiceConnected, which sets mMarwis before
        // openSettings returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app-side configuration, which holds edits until they are submitted; compare it with
     * mDevice.read for the stored value.
     */
    private BluetoothStationDeviceConfig config() {
        return mMarwis.getDeviceConfig();
    }

    /**
     * Only valid while the profile list is open; the tag is the one the preference fragment gives
     * its dialog.
     */
    private AlertDialog profileDialog() {
        return (AlertDialog) ((DialogFragment) mDeviceScreen.get().getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    /** Opens the profile list and returns the row showing that text, or null. */
    private View profileRow(String text) {
        // Each call opens the list anew, so a caller that calls this twice must close the earlier
        // dialog first.
        mPrefs.findPreference("pref_devset_nir_adjprofile").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = profileDialog().findViewById(R.id.adjustmentProfilesListView);
        // Exactly four profiles are expected, and only those four rows are searched.
        assertEquals(4, lv.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // Rows are matched on the full "number: name" text, for example "3: Concrete".
            if (((TextView) v.findViewById(R.id.adjprofile_list_name)).getText().toString().equals(text))
                return v;
        }
        // Callers chain findViewById on the result, so a missing row fails the test there.
        return null;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling lets the button's handlers and any dialog they open run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user switches to another app and back; Android writes the saved state out meanwhile. */
    private static void leaveAndReturn(ActivityController<?> screen) {
        Bundle state = new Bundle();
        // Pausing, stopping and saving state is the order Android uses when the user switches
        // away.
        screen.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle into a Parcel makes the test fail on any saved value that cannot be
        // parcelled, as happens when Android stores the state. The parcel itself is then thrown
        // away.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // The same activity instance resumes; nothing is recreated here.
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves ActivityDevice with back and answers the changed-settings dialog. */
    private void leaveAnswering(int which) {
        FragmentManager fm = mDeviceScreen.get().getSupportFragmentManager();
        // Back may first be taken by something else on the screen, so it is pressed up to three
        // times and stops as soon as the "Commit changes" fragment exists.
        for (int i = 0; i < 3 && fm.findFragmentByTag("Commit changes") == null; i++) {
            mDeviceScreen.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Leaving while the question is shown checks that it survives state saving before it is
        // answered.
        leaveAndReturn(mDeviceScreen);
        click((AlertDialog) ShadowDialog.getLatestDialog(), which);
        // The screen must finish after the answer, whichever button was pressed.
        assertTrue(AppHost.idleUntil(() -> mDeviceScreen.get().isFinishing(), 5000));
    }

    /** LED colour, Start enabled and the status line of the adjustment screen. */
    private String statusShown() {
        TextView status = mCalScreen.get().findViewById(R.id.adj_profile_device_status);
        // The LED is the status line's left drawable, told apart by the resource it was created
        // from; any other drawable gives "?".
        int led = shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId();
        String colour = led == R.drawable.jog_tab_target_green ? "green"
                : led == R.drawable.jog_tab_target_yellow ? "yellow" : led == R.drawable.jog_tab_target_red ? "red" : "?";
        // The result reads, for example, "green true Device Status: OK": colour, whether Start is
        // enabled, and only the first line of the status text.
        return colour + " " + mCalScreen.get().findViewById(R.id.adj_profile_btn_start).isEnabled() + " "
                + AppHost.screenText(status).split("\n")[0];
    }

    /** The device reports that status, is asked for it, and the adjustment screen follows. */
    private void assertStatusShown(String expected, int deviceStatus, float ledTemp) {
        mDevice.setStatus(deviceStatus, 0, ledTemp, 27f);
        // The query must be accepted; the screen then has up to 6 s to show the new status, and on
        // failure the last text shown becomes the message.
        assertTrue(mMarwis.getDeviceStatus().queryStatus());
        assertTrue(statusShown(), AppHost.idleUntil(() -> statusShown().equals(expected), 6000));
    }

    @Test
    public void profileChosenCalibratedUnderNewNameAndSubmitted() {
        openSettings(37); // before 38: fewer settings, and those removed stay removed on the reload
        // Before any choice the summary shows profile 1.
        assertEquals("1: Factory", mPrefs.findPreference("pref_devset_nir_adjprofile").getSummary().toString());
        profileRow("3: Concrete").findViewById(R.id.adjprofile_list_name).performClick();
        // Tapping the name only marks the row; the positive button confirms the choice.
        click(profileDialog(), BUTTON_POSITIVE);
        // After the choice the app holds "3" while the station still has "1", because nothing is
        // written until the settings are submitted.
        assertEquals("3", config().getConfigValue("NIR_ADJ_PROFILE"));
        assertEquals("1", mDevice.read("NIR_ADJ_PROFILE"));

        // the key icon opens the adjustment screen; its LED and Start follow status and limits
        profileRow("3: Concrete").findViewById(R.id.adjprofile_list_imageview).performClick();
        // Robolectric records the intent started for a result without launching it, so the test
        // builds the adjustment screen from that intent.
        Intent started = shadowOf(mDeviceScreen.get()).getNextStartedActivityForResult().intent;
        mCalScreen = Robolectric.buildActivity(ActivityCalAdjustmentProfile.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("green true Device Status: OK", statusShown());
        // Together these four steps show that Start needs both a usable status and a cool enough
        // LED. Status 8 gives yellow, with Start disabled at LED 50 and enabled at 30. Status 3
        // gives red with Start disabled, and status 0 gives green.
        assertStatusShown("yellow false Device Status: Hot boot (warming up)", 8, 50f); // LED above its 40
        assertStatusShown("yellow true Device Status: Hot boot (warming up)", 8, 30f);
        assertStatusShown("red false Device Status: Error 3", 3, 30f);
        assertStatusShown("green true Device Status: OK", 0, 25f);

        // Start: 2 s (the spinner's shortest is 10 s) under the name "Gravel"
        ((EditText) mCalScreen.get().findViewById(R.id.adj_profile_name)).setText("Gravel");
        ((Spinner) mCalScreen.get().findViewById(R.id.adj_profile_duration)).setAdapter(new ArrayAdapter<>(mCalScreen.get(), android.R.layout.simple_spinner_item, new String[]{"2"}));
        // Starting here uses the name and duration set just above; the single "2" entry is the
        // spinner's only choice.
        mCalScreen.get().findViewById(R.id.adj_profile_btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog running = (AlertDialog) ((DialogFragment) mCalScreen.get().getSupportFragmentManager()
                .findFragmentByTag("dialog_adjustment_running")).getDialog();
        ProgressBar bar = running.findViewById(R.id.adj_dialog_progressbar);
        Button ok = running.getButton(BUTTON_POSITIVE);
        // The TreeSet keeps every distinct progress value seen while polling, up to 8 s, until OK
        // becomes enabled.
        Set<Integer> progress = new TreeSet<>();
        assertTrue(AppHost.idleUntil(() -> {
            progress.add(bar.getProgress());
            return ok.isEnabled();
        }, 8000));
        // Seeing 50 proves that progress was shown during the run and not only set to 100 at the
        // end.
        assertTrue(progress.toString(), progress.contains(50));
        assertEquals(100, bar.getProgress());
        assertEquals("Adjustment finished", ((TextView) running.findViewById(R.id.adj_dialog_status)).getText().toString());
        // OK closes the dialog and finishes the adjustment screen with RESULT_OK.
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity cal = shadowOf(mCalScreen.get());
        assertTrue(mCalScreen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, cal.getResultCode());

        // back in ActivityDevice the profile shows its new name; Submit writes the choice
        shadowOf(mDeviceScreen.get()).receiveResult(started, cal.getResultCode(), cal.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The profile keeps its number, 3, and takes the name entered for the run.
        assertEquals("3: Gravel", mPrefs.findPreference("pref_devset_nir_adjprofile").getSummary().toString());
        click(profileDialog(), BUTTON_NEGATIVE); // the list left open before
        assertNotNull(profileRow("3: Gravel"));
        click(profileDialog(), BUTTON_NEGATIVE);
        // Submitting with the positive answer writes the pending profile, so the station now
        // stores "3" instead of "1".
        leaveAnswering(BUTTON_POSITIVE);
        assertEquals("3", mDevice.read("NIR_ADJ_PROFILE"));
    }

    @Test
    public void adjustmentThatDoesNotFinishIsNotReportedDone() {
        openSettings(39);
        profileRow("3: Concrete").findViewById(R.id.adjprofile_list_imageview).performClick();
        mCalScreen = Robolectric.buildActivity(ActivityCalAdjustmentProfile.class,
                shadowOf(mDeviceScreen.get()).getNextStartedActivityForResult().intent).setup();
        // Start is enabled only once the status reports OK, so the test waits for it before
        // cutting the station off.
        assertTrue(AppHost.idleUntil(() -> mCalScreen.get().findViewById(R.id.adj_profile_btn_start).isEnabled(), 5000));
        mStation.setAnswering(false); // the sensor goes out of reach
        mCalScreen.get().findViewById(R.id.adj_profile_btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving and returning while the run is in progress checks that its state can be saved.
        leaveAndReturn(mCalScreen);
        AlertDialog running = (AlertDialog) ((DialogFragment) mCalScreen.get().getSupportFragmentManager()
                .findFragmentByTag("dialog_adjustment_running")).getDialog();
        // OK becomes enabled when the run ends, even though the station never answered.
        assertTrue(AppHost.idleUntil(() -> running.getButton(BUTTON_POSITIVE).isEnabled(), 8000));
        // A run that did not finish leaves the result at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mCalScreen.get()).getResultCode());
        mCalScreen.recreate(); // turned after the end: OK still closes the dialog
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AlertDialog) ((DialogFragment) mCalScreen.get().getSupportFragmentManager()
                .findFragmentByTag("dialog_adjustment_running")).getDialog()).getButton(BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void nirSuppressionDropsLastDigitAndCancelLeavesDevice() {
        openSettings(39);
        EditTextPreference nir = mPrefs.findPreference("pref_devset_nir_suppression");
        // The field shows "50" while the device value has one digit less, as the settings below
        // show.
        assertEquals("50", nir.getText());
        nir.setText("20");
        // "20" is stored as "2", and "57" as "5": the last digit is dropped, not rounded.
        assertEquals("2", config().getConfigValue("NIR_SUPPRESSION"));
        nir.setText("57");
        assertEquals("5", config().getConfigValue("NIR_SUPPRESSION"));
        ((EditTextPreference) mPrefs.findPreference("pref_devset_description")).setText("Road 7");
        // Any changed preference marks the configuration as modified, which is what makes leaving
        // ask the question.
        assertTrue(config().isModified());

        // The negative answer throws the edits away: the station keeps its description, and the
        // configuration reverts and is no longer modified.
        leaveAnswering(BUTTON_NEGATIVE);
        assertEquals("MARWIS stand-in", mDevice.read("DEVICE_DESCRIPTION"));
        assertFalse(config().isModified());
        assertEquals("MARWIS stand-in", config().getConfigValue("DEVICE_DESCRIPTION"));
    }
}
