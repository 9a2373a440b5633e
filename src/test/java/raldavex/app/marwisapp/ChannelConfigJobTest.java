/*
 * Robolectric tests of ActivityChannelConfig, opened from ActivityMarwisApp's menu while a
 * MarwisStation is connected. They cover hiding, disabling, re-adding and reordering channels, and
 * the custom channels edited through ModifyChannelDialog. openConfig pauses the main screen and
 * builds the configuration screen from the intent the menu started, and leaveConfig reverses that,
 * so the main grid can show whether a change reached it. Touches are sent as MotionEvents in list
 * coordinates, with the main looper advanced between them so that swipe and drag animations run.
 * Screens are compared as AppHost.screenText strings, with their texts separated by newlines.
 */
package raldavex.app.marwisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import raldavex.app.marwisapp.util.MeasChannelListAdapter;
import raldavex.app.marwisapp.util.ModifyChannelDialog;
import raldavex.device.BluetoothService;
import raldavex.measure.MeasChannel;
import raldavex.measure.MeasChannelID;
import standin.AppHost;
import standin.MarwisStation;

/** The channel list and the custom channels, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class ChannelConfigJobTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMarwisApp> mMain;
    /**
     * Null whenever the configuration screen is closed, so tearDown and leaveConfig do not destroy
     * it twice.
     */
    private ActivityController<ActivityChannelConfig> mConfig;

    @Before
    public void setUp() {
        // The station must be installed and the services bound before the main screen is built;
        // the test then connects and waits up to 10 s for the grid to show data.
        MarwisStation.install(mApp);
        AppHost.bindServices();
        mMain = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        assertTrue(AppHost.connectFirstStation());
        assertTrue(AppHost.idleUntil(() -> mainText().contains("Road condition"), 10000));
    }

    @After
    public void tearDown() {
        if (mConfig != null) mConfig.pause().stop().destroy();
        mMain.pause().stop().destroy();
        AppHost.stopServices();
    }

    private String mainText() {
        return AppHost.screenText(mMain.get().findViewById(R.id.grid_channel_data));
    }

    private String configText() {
        return AppHost.screenText(mConfig.get().findViewById(R.id.fragment_container));
    }

    /** Main menu "Channels": opens ActivityChannelConfig over the paused main screen. */
    private ViewGroup openConfig() {
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(mMain.get()).clickMenuItem(R.id.menu_channel_config));
        // The main screen is paused and stopped, as Android does when the new activity covers it.
        mMain.pause().stop();
        mConfig = Robolectric.buildActivity(ActivityChannelConfig.class, shadowOf(mMain.get()).getNextStartedActivity()).setup();
        ViewGroup list = mConfig.get().findViewById(R.id.channel_list);
        // The list fills after the activity is set up, so the test waits for its first laid-out
        // row.
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 0, 5000));
        return list;
    }

    /** Back to the main screen; true once it shows its values again. */
    private boolean leaveConfig() {
        mConfig.pause().stop().destroy();
        mConfig = null;
        mMain.restart().start().resume();
        // "°C" only appears once values are shown again, which means the main screen picked up the
        // stored channel settings.
        return AppHost.idleUntil(() -> mainText().contains("°C"), 5000);
    }

    /** The user leaves and returns; the state saved on leaving also starts the activity, as in a new process. */
    private void restoreInNewProcess() {
        Bundle state = new Bundle();
        // The running instance saves its state and resumes; it stays the one the test goes on
        // using.
        mConfig.pause().stop().saveInstanceState(state).restart().start().resume();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before reading, and the test class's loader lets app
        // classes inside the Bundle be read back.
        parcel.setDataPosition(0);
        state = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // A second instance is started from the parcelled state and closed at once, so saved state
        // that cannot be restored makes the test fail, as it would after the process restarts.
        Robolectric.buildActivity(ActivityChannelConfig.class).setup(state).pause().stop().destroy();
    }

    private static void touch(View list, long down, int action, float x, float y) {
        // All events of one gesture share the down time; each gets the current time as its event
        // time.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // Advancing 20 ms between events lets touch handling see time pass, as with a real finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Presses at (x, y) of the list, moves through the points, lifts; lets animations end. */
    private static void gesture(View list, float x, float y, float... xys) {
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // The extra arguments are x, y pairs, each sent as a move.
        for (int i = 0; i < xys.length; i += 2) touch(list, down, MotionEvent.ACTION_MOVE, xys[i], xys[i + 1]);
        // The lift happens at the last point, or at the press point when no points are given, so a
        // call with only x and y is a tap.
        touch(list, down, MotionEvent.ACTION_UP, xys.length > 0 ? xys[xys.length - 2] : x, xys.length > 0 ? xys[xys.length - 1] : y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void swipe(ViewGroup list, int row) {
        View r = list.getChildAt(row);
        float y = r.getTop() + r.getHeight() / 2f, w = list.getWidth();
        // A rightward swipe across the row's middle, from 20% through 30% to 85% of the list
        // width.
        gesture(list, w * 0.2f, y, w * 0.3f, y, w * 0.85f, y);
    }

    /** Centre of the row's child view, in list coordinates. */
    private static float[] centre(ViewGroup list, int row, int id) {
        View v = list.getChildAt(row).findViewById(id);
        int[] l = new int[2], c = new int[2];
        list.getLocationInWindow(l);
        v.getLocationInWindow(c);
        // Both positions are window coordinates; subtracting the list's origin and adding half the
        // view's size gives its centre inside the list.
        return new float[]{c[0] - l[0] + v.getWidth() / 2f, c[1] - l[1] + v.getHeight() / 2f};
    }

    @Test
    public void channelsAreHiddenDisabledReorderedAndReEnabled() {
        ViewGroup list = openConfig();
        assertTrue(configText().startsWith("100\nRoad temperature\n°C\n105\nRoad temperature\n°F\n110\nAmbient temperature"));
        // All 13 rows are laid out at once on the tall screen set for this class.
        assertEquals(13, list.getChildCount());
        // Row 2 is Ambient temperature (110); swiping it disables the channel, so it leaves both
        // this list and the main grid.
        swipe(list, 2);
        assertFalse(configText().contains("Ambient temperature"));
        assertTrue(leaveConfig());
        assertFalse(mainText().contains("Ambient temperature"));

        list = openConfig();
        assertTrue(shadowOf(mConfig.get()).clickMenuItem(R.id.channel_add));
        // The condition never holds, so this simply runs the main looper for 200 ms; the return
        // value is ignored.
        AppHost.idleUntil(() -> false, 200);
        ListView disabled = ShadowDialog.getLatestDialog().findViewById(R.id.channel_select);
        // Only the channel disabled above is listed as available to add.
        assertEquals("110\nAmbient temperature\n°C\n", AppHost.screenText(disabled));
        // The dialog is open while state is saved and restored; the test goes on with the original
        // dialog.
        restoreInNewProcess();
        // Its adapter adds a channel once; hiding disabled channels leaves a recycled row of an enabled one shown.
        MeasChannelListAdapter adapter = (MeasChannelListAdapter) disabled.getAdapter();
        // 120, "Dew point" is a second row for this adapter, so the hide option can be checked
        // with two rows.
        adapter.add(new MeasChannel(1, 40961, 120, "Dew point", "°C", -50, 60, 16, 22, "", true, true, 0, false));
        assertEquals(2, adapter.getCount());
        adapter.setHideDisabledOption(true);
        View row = adapter.getView(0, null, disabled);
        // Row 0, the disabled Ambient temperature, is hidden. Reusing that GONE view for row 1
        // must set it visible again.
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(1, row, disabled).getVisibility());
        disabled.performItemClick(disabled.getChildAt(0), 0, 0);
        // Adding re-enables the channel and puts it at the end of the list.
        assertTrue(AppHost.idleUntil(() -> configText().endsWith("110\nAmbient temperature\n°C\n"), 3000));
        // (an Add reloads the list from the store: edits not yet stored would be lost, so they come after it)
        float[] box = centre(list, 1, R.id.channel_displayed);
        // A tap on the checkbox of row 1 (Road temperature in °F) clears "displayed". That is why
        // the main screen later shows "Road temperature" only once.
        gesture(list, box[0], box[1]);
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.channel_displayed)).isChecked());
        float[] icon = centre(list, 4, R.id.channel_icon);
        // Dragging row 4's icon up to the top of the list moves Water film height (600) to the
        // first place, and the main grid then starts with it.
        gesture(list, icon[0], icon[1], icon[0], icon[1] - 30, icon[0], 2);
        assertTrue(configText().startsWith("600\nWater film height"));
        assertTrue(leaveConfig());
        assertTrue(AppHost.idleUntil(() -> mainText().startsWith("Water film height\n") && mainText().contains("Ambient temperature"), 5000));
        // Splitting with limit -1 keeps empty ends, so the number of parts minus one is the number
        // of times the text occurs.
        assertEquals(1, mainText().split("Road temperature", -1).length - 1);
    }

    private AlertDialog channelDialog() {
        // The dialog is found by the tag it is shown under, its title string; it is null if no
        // such dialog is shown.
        return (AlertDialog) ((DialogFragment) mConfig.get().getSupportFragmentManager()
                .findFragmentByTag(mApp.getString(R.string.title_dialog_add_custom_channel))).getDialog();
    }

    /** Fills the fields (id, text, ...) and taps the dialog's Add; the error shown, or null. */
    private String add(AlertDialog d, Object... fields) {
        // fields alternates view ids and texts. Fields not named keep what they already hold, so
        // earlier entries carry over to later calls.
        for (int i = 0; i < fields.length; i += 2) ((TextView) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> false, 300);
        // If no new dialog appeared, the entry was accepted.
        if (ShadowDialog.getLatestDialog() == before) return null;
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        error.dismiss();
        // The error dialog is dismissed first; its views can still be read for the returned text.
        return AppHost.screenText(error.getWindow().getDecorView());
    }

    @Test
    public void customChannelIsCheckedQueriedAddedShownAndDeleted() {
        openConfig();
        // Customize switches the list to custom channels, of which there are none at first.
        assertTrue(shadowOf(mConfig.get()).clickMenuItem(R.id.channel_customize));
        AppHost.idleUntil(() -> false, 200);
        ListView list = mConfig.get().findViewById(R.id.channel_list);
        assertEquals(0, list.getCount());
        assertTrue(shadowOf(mConfig.get()).clickMenuItem(R.id.channel_add));
        AppHost.idleUntil(() -> false, 200);
        AlertDialog d = channelDialog();
        restoreInNewProcess();

        // Submitting an empty form shows all four field errors together in one dialog.
        String errors = add(d);
        for (int id : new int[]{R.string.error_deviceaddress_invalid, R.string.error_channelnumber_invalid,
                R.string.error_channel_minval_invalid, R.string.error_channel_maxval_invalid})
            assertTrue(errors, errors.contains(mApp.getString(id)));
        // Device 40961, channel 100 already exists, so it is refused. These field values stay in
        // place for the adds below.
        assertTrue(add(d, R.id.channel_device, "40961", R.id.channel_number, "100", R.id.channel_minval, "0",
                R.id.channel_maxval, "1").contains(mApp.getString(R.string.error_channel_already_exists)));

        ((TextView) d.findViewById(R.id.channel_number)).setText("110");
        d.findViewById(R.id.btn_query).performClick();
        AppHost.idleUntil(() -> false, 200);
        // Query fills name, unit and limits for channel 110 from the device, and the limits come
        // back as -40.0 and 60.0.
        assertEquals("Ambient temperature\n°C\n-40.0\n60.0", String.join("\n", text(d, R.id.channel_name),
                text(d, R.id.channel_unit), text(d, R.id.channel_minval), text(d, R.id.channel_maxval)));

        // Channel 999 is added with the device and limits already filled in; null means no error,
        // so a toast follows and the dialog closes.
        assertNull(add(d, R.id.channel_number, "999", R.id.channel_name, "Custom level", R.id.channel_unit, "mm"));
        assertEquals(mApp.getString(R.string.msg_channel_added), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 1, 2000));
        // The stand-in has no channel 999: its value comes with status 0x11.
        assertTrue(AppHost.idleUntil(() -> mainText().contains("Custom level\nERROR: 17\n"), 5000));

        // Its edit stores the entered limit.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idleUntil(() -> false, 200);
        // Tapping the row opens the same dialog for editing; changing only the maximum gives the
        // updated message.
        assertNull(add(channelDialog(), R.id.channel_maxval, "50"));
        assertEquals(mApp.getString(R.string.msg_channel_updated), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idleUntil(() -> false, 200);
        // Reopening shows the stored limit, formatted as a decimal.
        assertEquals("50.0", text(channelDialog(), R.id.channel_maxval));
        channelDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Swiping a custom channel asks for confirmation, naming the channel, before it is deleted
        // from the list and from the main grid.
        swipe(list, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.screenText(ask.getWindow().getDecorView()).contains("Custom level"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> list.getCount() == 0 && !mainText().contains("Custom level"), 3000));
        assertEquals(mApp.getString(R.string.msg_channel_deleted), ShadowToast.getTextOfLatestToast());

        // The dialog opened for a channel read from the device stores its new name.
        BluetoothService[] bt = new BluetoothService[1];
        mApp.bindService(new Intent(mApp, BluetoothService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { bt[0] = ((BluetoothService.BTConnServiceBinder) b).getService(); }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(AppHost.idleUntil(() -> bt[0] != null, 1000));
        // Channel 100 on device 40961 of the connected station, a channel that came from the
        // device rather than one added here.
        MeasChannelID road = new MeasChannelID(bt[0].getCurStationID(), 40961, 100);
        // Shown under the custom-channel tag so that channelDialog finds it.
        ModifyChannelDialog.newInstance(bt[0], bt[0].getDBMeasurement().getMeasChannel(road))
                .show(mConfig.get().getSupportFragmentManager(), mApp.getString(R.string.title_dialog_add_custom_channel));
        AppHost.idleUntil(() -> false, 200);
        assertNull(add(channelDialog(), R.id.channel_name, "Surface temperature"));
        // The new name is read back from the measurement database, which shows that it was stored.
        assertEquals("Surface temperature", bt[0].getDBMeasurement().getMeasChannel(road).Name);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
