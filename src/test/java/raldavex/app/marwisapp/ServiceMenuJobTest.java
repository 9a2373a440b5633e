/*
 * Runs the service menu against a connected MarwisStation. Expert mode is stored as on, so the
 * main screen offers the menu, and the station feeds the database until it holds at least four
 * value sets. The test then exercises the menu's UMB monitor, database export and garbage
 * collection, recording the collection dialog's status text through a TextWatcher to check each
 * progress step. Finally it reopens the menu to check the counts that are left.
 */
package raldavex.app.marwisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import raldavex.measure.DBMeasurement;
import standin.AppHost;
import standin.MarwisStation;

/** The service menu, reached in expert mode, with a connected MARWIS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMenuJobTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMarwisApp> mMain;
    /**
     * Kept as fields for tearDown, which ends the menu first, then the main screen, then AppHost's
     * services.
     */
    private ActivityController<ActivityServiceMenu> mMenu;

    @After
    public void tearDown() {
        if (mMenu != null) mMenu.pause().stop().destroy();
        if (mMain != null) mMain.pause().stop().destroy();
        AppHost.stopServices();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The menu click only records an intent, so the activity is built from it and stored in mMenu
     * for tearDown to end.
     */
    private ActivityServiceMenu openServiceMenu() {
        shadowOf(mMain.get()).clickMenuItem(R.id.menu_service);
        mMenu = Robolectric.buildActivity(ActivityServiceMenu.class,
                shadowOf(mMain.get()).getNextStartedActivity()).setup();
        return mMenu.get();
    }

    @Test
    public void monitorCountsExportAndGarbageCollection() {
        MarwisStation station = MarwisStation.install(mApp);
        // Stored before the main screen is built, so the service menu entry is offered when it is
        // clicked later.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_expert_mode", true).commit();
        AppHost.bindServices();
        mMain = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        assertTrue(AppHost.connectFirstStation());
        DBMeasurement db = DBMeasurement.getInstance(mApp);
        // Waits up to ten seconds for four sets, so that two can be marked uploaded and others
        // remain.
        assertTrue(AppHost.idleUntil(() -> db.getNumberOfMeasValueSet() >= 4, 10000));
        ActivityServiceMenu menu = openServiceMenu();

        // the UMB monitor: "?" is answered by the device
        assertEquals("?", text(menu, R.id.umb_monitor_cmd));
        menu.findViewById(R.id.umb_monitor_submit_cmd).performClick();
        // The answer shown starts with two empty lines, then the echoed "?:" and the list of
        // commands.
        assertEquals("\r\n\r\n?:\r\ncommands: ?, status, offset, version, get <NAME>",
                text(menu, R.id.umb_monitor_response_cmd));

        // export: the toast tells of an export only where the copy was written
        menu.findViewById(R.id.db_export).performClick();
        File exported = new File(Environment.getExternalStorageDirectory(), "Download/Measurement.db");
        // Holds in both cases: either the file exists and the export toast is the latest, or
        // neither, so the test does not depend on writable storage.
        assertEquals(exported.exists(),
                mApp.getString(R.string.msg_database_exported).equals(ShadowToast.getTextOfLatestToast()));

        // the station leaves; the upload marks its two oldest sets uploaded
        station.dropConnection();
        // Waiting for the disconnect stops new sets from arriving, so total stays fixed from here
        // on.
        assertTrue(AppHost.idleUntil(() -> !station.isConnected(), 10000));
        int total = db.getNumberOfMeasValueSet();
        for (int i = 0; i < 2; i++)
            db.delOldestUploadMeasValueSet(db.getOldestUploadMeasValueSet(), false);

        menu.findViewById(R.id.db_start_gc).performClick();
        // For example, with a total of 5, db_num_values shows 3 while the overall count still
        // shows 5.
        assertEquals(Integer.toString(total - 2), text(menu, R.id.db_num_values));
        assertEquals(Integer.toString(total), text(menu, R.id.db_num_values_overall));
        // The collection dialog is added through a fragment transaction, which must run before
        // findFragmentByTag can see it.
        menu.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((FragmentGCDialog) menu.getSupportFragmentManager()
                .findFragmentByTag("dialog_gc_running")).getDialog();
        TextView status = dialog.findViewById(R.id.gc_dialog_status);
        // Starts the list with the text present before the watcher is attached, so the first step,
        // "0/total", is kept.
        List<String> shown = new ArrayList<>(List.of(status.getText().toString()));
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // The OK button only becomes enabled once the collection has finished.
        assertTrue(AppHost.idleUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 10000));
        // With a total of 5, the steps seen are "0/5", "3/5", "5/5" and then the finished text.
        assertEquals(List.of("0/" + total, (total - 2) + "/" + total, total + "/" + total,
                mApp.getString(R.string.finished)), shown);
        // back in the app, the finished collection is not started again; OK then ends the menu
        mMenu.pause().stop().restart().start().resume();
        // After the restart, OK is still enabled, showing the finished run was not reset.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK finishes the menu activity.
        assertTrue(menu.isFinishing());

        // opened again, the menu counts the sets left
        mMenu.pause().stop().destroy();
        menu = openServiceMenu();
        assertEquals(Integer.toString(total - 2), text(menu, R.id.db_num_values));
        // Both counts now equal total minus 2, since the two sets marked uploaded are gone after
        // the collection.
        assertEquals(Integer.toString(total - 2), text(menu, R.id.db_num_values_overall));
    }
}
