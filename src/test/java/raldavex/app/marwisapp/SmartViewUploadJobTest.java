/*
 * Tests the upload of stored value sets to a SmartViewServer listening on a loopback port. One
 * test stores sets from MarwisStation with a simulated location, turns the upload on through
 * preferences and checks the frames the server counted. It then stops the server and checks that
 * sets pile up again. The other test drives the upload through the ConnectivityManager callbacks
 * the app registered, since Robolectric calls none of them. statusSays polls the main screen's
 * SmartView status text between the steps.
 */
package raldavex.app.marwisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import raldavex.measure.DBMeasurement;
import standin.AppHost;
import standin.MarwisStation;
import standin.SmartViewServer;

/** Upload of the stored value sets to the SmartView stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmartViewUploadJobTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences; writing here is how both tests configure the upload.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    private ActivityController<ActivityMarwisApp> mMain;
    private SmartViewServer mServer;

    @After
    public void tearDown() {
        // The server is stopped last, after the activity and services that talk to it.
        if (mMain != null) mMain.pause().stop().destroy();
        AppHost.stopServices();
        if (mServer != null) mServer.stop();
    }

    /** Waits until the main screen's SmartView status starts with the text. */
    private boolean statusSays(int resId, long ms) {
        TextView status = mMain.get().findViewById(R.id.sv_status);
        // Only the start is compared, so any text shown after the resource string does not affect
        // the match.
        return AppHost.idleUntil(() -> status.getText().toString().startsWith(mApp.getString(resId)), ms);
    }

    @Test
    public void uploadSendsConfigAndLocatedSetsWhileServerRuns() throws Exception {
        // Port 0 picks a free port, which getPort reads back for the preferences.
        mServer = SmartViewServer.start(0);
        // Permission is granted before the location is simulated.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.7791);
        here.setLongitude(9.6113);
        here.setTime(System.currentTimeMillis());
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(here);
        MarwisStation.install(mApp);
        AppHost.bindServices();
        mMain = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        assertTrue(AppHost.connectFirstStation());
        DBMeasurement db = DBMeasurement.getInstance(mApp);
        // Waits until at least three sets are waiting for upload; waiting then fixes that count
        // for the checks below.
        assertTrue(AppHost.idleUntil(() -> db.getNumberofOldestUpdateMeasValueSet() >= 3, 10000));
        int waiting = db.getNumberofOldestUpdateMeasValueSet();
        // A wait of zero: the status is checked before the upload has been enabled.
        assertTrue(statusSays(R.string.status_not_connected, 0));

        // one setting at a time, as the settings screen stores them
        mPrefs.edit().putString("pref_smartview_url", "127.0.0.1").commit();
        mPrefs.edit().putString("pref_smartview_port", Integer.toString(mServer.getPort())).commit();
        mPrefs.edit().putString("pref_smartview_cominterval", "1").commit();
        mPrefs.edit().putString("pref_smartview_comtimeout", "2").commit();
        // The enabled flag is written last, so url, port, interval and timeout are already stored
        // when the upload starts.
        mPrefs.edit().putBoolean("pref_smartview_enabled", true).commit();
        // Waits up to fifteen seconds for at least as many data frames as there were sets waiting.
        assertTrue(AppHost.idleUntil(() -> mServer.getFrameCount(SmartViewServer.CMD_MEAS_DATA) >= waiting, 15000));
        // The sensor configuration is sent only once, no matter how many data frames follow.
        assertEquals(1, mServer.getFrameCount(SmartViewServer.CMD_SENSOR_CONFIG));
        assertEquals(0, mServer.getBadFrameCount());
        assertEquals(1, mServer.getLastStationId());
        assertEquals(13, mServer.getLastChannelCount()); // the MARWIS stand-in's channels
        assertEquals(13, mServer.getLastValueCount());
        // Coordinates must match within a millionth of a degree.
        assertEquals(47.7791, mServer.getLastLatitude(), 1e-6);
        assertEquals(9.6113, mServer.getLastLongitude(), 1e-6);
        // Uploaded sets leave the count of sets still waiting.
        assertTrue(db.getNumberofOldestUpdateMeasValueSet() < waiting);
        assertTrue(statusSays(R.string.status_connected_to, 5000));

        // the server goes away: the status says so and the sets wait
        mServer.stop();
        assertTrue(statusSays(R.string.status_not_connected, 10000));
        int left = db.getNumberofOldestUpdateMeasValueSet();
        // With no server, new sets keep arriving and stay queued: at least two more within five
        // seconds.
        assertTrue(AppHost.idleUntil(() -> db.getNumberofOldestUpdateMeasValueSet() >= left + 2, 5000));
    }

    /** Upload on before the start: Android's network callbacks (Robolectric calls none) start and stop it, until the service ends. */
    @Test
    public void networkEventsStartAndStopUploadTurnedOnBefore() throws Exception {
        mServer = SmartViewServer.start(0);
        // All four values go in one commit, before the service and activity start.
        mPrefs.edit().putString("pref_smartview_url", "127.0.0.1").putBoolean("pref_smartview_enabled", true)
                .putString("pref_smartview_port", Integer.toString(mServer.getPort())).commit();
        AppHost.bindServices();
        mMain = Robolectric.buildActivity(ActivityMarwisApp.class).setup();
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);

        // Each callback the app registered is called by hand with the current network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        assertTrue(statusSays(R.string.status_connected_to, 5000));
        // The active network is cleared before onLost, so the app no longer sees a network.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onLost(cm.getActiveNetwork());
        assertTrue(statusSays(R.string.status_not_connected, 5000));

        AppHost.stopServices(); // the destroyed service leaves no network callback behind
        // Stopping the services must unregister every callback the app registered.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
