/*
 * Robolectric tests of ActivityMarwisApp's start screen, first without a device and then with a
 * MarwisStation connected. start() installs the station, binds the services and builds the main
 * activity, which tearDown later closes. The second test takes the enabled, displayed channels
 * from DBMeasurement in sorted order and treats each one's index as its adapter position in the
 * grid; value() depends on that match.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import raldavex.device.BluetoothService;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import standin.AppHost;
import standin.MarwisStation;

/** The start screen, and the live values of the connected MARWIS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class MainScreenJobTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMarwisApp> mMain;

    @After
    public void tearDown() {
        if (mMain != null) mMain.pause().stop().destroy();
        AppHost.stopServices();
    }

    private MarwisStation start() {
        MarwisStation station = MarwisStation.install(mApp);
        AppHost.bindServices();
        mMain = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        return station;
    }

    @Test
    public void startShowsLiveValuesScreenMenuAndNoDevice() {
        start();
        assertTrue(mMain.get().getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_main) instanceof FragmentMeasureData);
        // Before any connection the screen shows the no-device message.
        assertTrue(AppHost.screenText(mMain.get().getWindow().getDecorView()).contains(mApp.getString(R.string.msg_no_device)));
        MenuBuilder menu = new MenuBuilder(mMain.get());
        // The menu is built and prepared by hand so that visibility set while preparing it is what
        // gets checked.
        mMain.get().onCreateOptionsMenu(menu);
        mMain.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_device).isVisible() && menu.findItem(R.id.menu_channel_config).isVisible()
                && menu.findItem(R.id.menu_preferences).isVisible());
        assertFalse(menu.findItem(R.id.menu_service).isVisible());

        // a connection change while the screen has no view (detached) is taken quietly
        FragmentManager fm = mMain.get().getSupportFragmentManager();
        Fragment data = fm.findFragmentById(R.id.fragmentcontainer_main);
        // The broadcast arrives while the fragment has no view. After it is attached again, the
        // no-device message must still be shown.
        fm.beginTransaction().detach(data).commitNow();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(BluetoothService.INTENT_BT_CONNECTION_CHANGED)
                .putExtra(BluetoothService.EXTRA_BT_CONN_STATE, false));
        shadowOf(Looper.getMainLooper()).idle();
        fm.beginTransaction().attach(data).commitNow();
        assertTrue(AppHost.screenText(mMain.get().getWindow().getDecorView()).contains(mApp.getString(R.string.msg_no_device)));
    }

    @Test
    public void connectedStationValuesAreStoredShownRefreshedAndBlanked() {
        // Written before start() so that the preference is already in place when the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_datadisp_rc_trans", true).commit();
        MarwisStation station = start();
        RecyclerView rv = mMain.get().findViewById(R.id.grid_channel_data);
        View noDevice = mMain.get().findViewById(R.id.msg_no_device);
        assertTrue(AppHost.connectFirstStation());
        assertTrue(AppHost.idleUntil(() -> AppHost.screenText(rv).contains("°C"), 10000));
        assertEquals(View.GONE, noDevice.getVisibility());

        DBMeasurement db = DBMeasurement.getInstance(mApp);
        List<MeasChannel> shown = db.getSortedMeasChannels(1, 0, DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL, DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_TRUE);
        // The database and the grid must agree on the count, 13, for positions to match.
        assertEquals(13, shown.size());
        assertEquals(13, rv.getAdapter().getItemCount());
        // 700/705 show road temperature (100/105), 710 thaw density (810), with "> " or "< " before it
        int[][] through = {{700, 100}, {705, 105}, {710, 810}};
        for (int[] pair : through)
            assertEquals(value(rv, shown, pair[1]), value(rv, shown, pair[0]).replaceFirst("^[<>] ", ""));
        // Channel 900 shows one of the named road conditions rather than a number.
        assertTrue(Arrays.asList(mApp.getResources().getStringArray(R.array.road_condition_names)).contains(value(rv, shown, 900)));

        String before = value(rv, shown, 100);
        int sets = db.getNumberOfMeasValueSet();
        // Channel 100's text must change within 5 s, and more value sets must be stored than
        // before; this shows that refreshed readings are both kept and shown.
        assertTrue(AppHost.idleUntil(() -> !before.equals(value(rv, shown, 100)), 5000));
        assertTrue(db.getNumberOfMeasValueSet() > sets);

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ch_icon).performClick();
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Tapping the first row's icon opens a popup that names that channel.
        assertTrue(AppHost.screenText(popup.getContentView()).contains(shown.get(0).Name + "\n"));

        station.dropConnection();
        assertTrue(AppHost.idleUntil(() -> noDevice.getVisibility() == View.VISIBLE, 5000));
        RecyclerView.ViewHolder row = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(row, 0);
        // A row bound after the connection drops shows "---" instead of the last value.
        assertEquals("---", ((TextView) row.itemView.findViewById(R.id.ch_value)).getText().toString());
    }

    private static String value(RecyclerView rv, List<MeasChannel> shown, int number) {
        // This is a linear search by channel number. It uses findViewHolderForAdapterPosition, so
        // the row must be laid out, and it returns null for a channel that is not shown.
        for (int i = 0; i < shown.size(); i++)
            if (shown.get(i).MeasChannel_ID.Channel == number)
                return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ch_value)).getText().toString();
        return null;
    }
}
