/*
 * Drives the settings screen under Robolectric in three tests. The first taps the version row to
 * switch the stored expert flag on and off, and checks that the main screen's service menu item
 * follows it. The other two run the firmware check, once against a list served over HTTP on
 * loopback and once against a port where nothing listens. tapPreference lays out the preference
 * list and clicks one row, and checkFirmware builds on it to open the check dialog and run the
 * download service by hand. Shared preferences carry the inputs: the expert flag, the list URL and
 * the device's firmware version.
 */
package raldavex.app.marwisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import raldavex.utils.fwupdate.ServiceFirmwareDownload;
import standin.AppHost;
import standin.MarwisStation;

/**
 * The settings screen with the app version; five taps on it toggle expert mode.
 * The firmware check against a list served by the JDK's HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

    /**
     * Robolectric's application, used as the context for preferences and strings and for the
     * record of started services.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept as fields so tearDown can end whichever activities a test built; each stays null when
     * the test never builds it, as with mMain in both firmware tests.
     */
    private ActivityController<ActivityMarwisApp> mMain;
    private ActivityController<ActivityPreferences> mPrefs;

    @After
    public void tearDown() {
        // Ends the settings screen before the main screen, then stops AppHost's services; each
        // null check skips a controller the test did not create.
        if (mPrefs != null) mPrefs.pause().stop().destroy();
        if (mMain != null) mMain.pause().stop().destroy();
        AppHost.stopServices();
    }

    /**
     * Builds and prepares a new menu on every call, so the answer comes from the activity's
     * current state and not from a menu built before the last toggle.
     */
    private static boolean serviceEntryShown(ActivityMarwisApp main) {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_service).isVisible();
    }

    /** Taps the row of the preference with this key on the settings screen; returns the row. */
    private static View tapPreference(ActivityPreferences prefs, String key) {
        // The settings fragment is looked up by the activity's content view id, so the cast fails
        // if another fragment sits there.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // The preference adapter maps the key to its row index, which is then used to scroll, lay
        // out and find the row.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        // Robolectric runs no layout pass by itself, so the list is measured and laid out at a
        // fixed 480 by 800; without this, findViewHolderForAdapterPosition returns null and the
        // next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(pos).itemView;
        row.performClick();
        // Runs the click's queued main-thread work, such as toasts, preference writes and fragment
        // transactions, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    @Test
    public void fiveTapsOnVersionToggleExpertModeAndServiceMenu() {
        AppHost.bindServices();
        mMain = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        // With no expert flag stored, the service entry starts hidden.
        assertFalse(serviceEntryShown(mMain.get()));

        // The menu click only records an intent, so the settings activity is built from that
        // recorded intent.
        shadowOf(mMain.get()).clickMenuItem(R.id.menu_preferences);
        mPrefs = Robolectric.buildActivity(ActivityPreferences.class,
                shadowOf(mMain.get()).getNextStartedActivity()).setup();
        View versionRow = tapPreference(mPrefs.get(), "pref_info_version");
        assertEquals(mApp.getString(R.string.title_pref_info_version) + "\n1.0\n", AppHost.screenText(versionRow));

        // Taps two to four leave the flag false; the fifth tap, on the next line, turns it on and
        // shows the toast.
        for (int i = 2; i <= 4; i++)
            tapPreference(mPrefs.get(), "pref_info_version");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("pref_expert_mode", false));
        tapPreference(mPrefs.get(), "pref_info_version");
        assertEquals("Expert mode ENABLED!", ShadowToast.getTextOfLatestToast());
        assertTrue(serviceEntryShown(mMain.get()));

        // A second run of five taps, counted from the enabled state, switches the flag back off.
        for (int i = 1; i <= 5; i++)
            tapPreference(mPrefs.get(), "pref_info_version");
        assertEquals("Expert mode DISABLED!", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceEntryShown(mMain.get()));
    }

    /** Taps "Check for firmware", lets the dialog start the service after 1 s and runs it as Android would. */
    private AlertDialog checkFirmware() {
        // Cleared so that getNextStartedService returns the service started by this check, not one
        // started while binding or by an earlier check in the same test.
        shadowOf(mApp).clearStartedServices();
        tapPreference(mPrefs.get(), "pref_fwupdate_curversioninfo");
        DialogFragment dialog = (DialogFragment) mPrefs.get().getSupportFragmentManager()
                .findFragmentByTag(mApp.getString(R.string.title_dialog_firmware_check));
        // Right after the tap, the dialog shows the checking message.
        assertEquals(mApp.getString(R.string.msg_fwinfo_checking), text(dialog.getDialog(), R.id.fwinfo_message));
        // Advancing the main looper by one second lets the dialog's delayed start of the service
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(ServiceFirmwareDownload.class.getName(), start.getComponent().getClassName());
        // Robolectric records a started service but does not run it, so the service is created and
        // sent the intent by hand, with flags 0 and start id 1.
        Robolectric.buildService(ServiceFirmwareDownload.class, start).create().startCommand(0, 1);
        // The returned dialog is the one the service's results update, so callers can poll its
        // views.
        return (AlertDialog) dialog.getDialog();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * commit writes synchronously, so the value is stored before the next step reads it.
     */
    private void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(key, value).commit();
    }

    @Test
    public void firmwareCheckShowsNewestEntryAgainstDeviceFirmware() throws Exception {
        // Read relative to the working directory and sent unchanged as the response body.
        byte[] list = Files.readAllBytes(Paths.get("stubs/firmware/MARWISFirmwareFileList"));
        // Port 0 lets the system pick a free loopback port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/MARWISFirmwareFileList", exchange -> {
            // The header declares the exact body length before the bytes are written and the
            // exchange is closed.
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        try {
            // connecting opens the station's settings, which store its firmware version
            MarwisStation.install(mApp).setFirmwareVersion(38);
            AppHost.bindServices();
            assertTrue(AppHost.connectFirstStation());
            // Only the base URL is stored; the server answers only /MARWISFirmwareFileList, so the
            // check must request that path beneath it.
            setPref("pref_fwupdate_url", "http://127.0.0.1:" + server.getAddress().getPort());
            mPrefs = Robolectric.buildActivity(ActivityPreferences.class).setup();

            AlertDialog dialog = checkFirmware();
            View progress = dialog.findViewById(R.id.fwinfo_progress);
            // Polls for up to five seconds until the progress bar hides, which marks the end of
            // the check.
            assertTrue(AppHost.idleUntil(() -> progress.getVisibility() == View.GONE, 5000));
            assertEquals(mApp.getString(R.string.msg_fwinfo_available), text(dialog, R.id.fwinfo_message));
            // Version 39 from the list is newer than the device's 38, so the message on the line
            // before says an update is available.
            assertEquals("39", text(dialog, R.id.fwinfo_version_text));
            assertEquals("2024-03-12 10:15", text(dialog, R.id.fwinfo_buildtime_text));
            // Closes the first dialog before the second check opens a new one.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // With the device version now equal to the list's newest entry, 39, the check reports
            // the firmware as up to date.
            setPref("pref_devset_swversion", "39");
            AlertDialog again = checkFirmware();
            assertTrue(AppHost.idleUntil(() -> text(again, R.id.fwinfo_message)
                    .equals(mApp.getString(R.string.msg_fwinfo_uptodate)), 5000));
        } finally {
            // In finally, so the server is stopped at once even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void firmwareCheckWithoutServerTimesOutAfterEightSeconds() throws Exception {
        // The socket is bound to a free port and closed again, so connections to that port are
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        setPref("pref_fwupdate_url", "http://127.0.0.1:" + closedPort);
        AppHost.bindServices();
        mPrefs = Robolectric.buildActivity(ActivityPreferences.class).setup();
        AlertDialog dialog = checkFirmware();
        // One second in checkFirmware plus six here makes seven seconds after the tap, and the
        // dialog is still checking; one more second, eight in all, and it shows the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(mApp.getString(R.string.msg_fwinfo_checking), text(dialog, R.id.fwinfo_message));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(mApp.getString(R.string.msg_fwinfo_timeout), text(dialog, R.id.fwinfo_message));
        // The progress bar is hidden once the timeout is shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.fwinfo_progress).getVisibility());
    }
}
