/*
 * Main screen: it adds the measurement fragment on first creation, binds the Bluetooth and
 * SmartView services, and listens for local broadcasts for as long as it exists. Once the
 * Bluetooth service is bound, each value set that service polls goes to the fragment on the UI
 * thread, and the SmartView status line is refreshed. A connection broadcast whose BT_CONN_STATE
 * is false blanks the fragment. The SmartView connect and disconnect broadcasts refresh the status
 * line. The options menu opens the device, channel, preference and, in expert mode, service
 * screens.
 */
package raldavex.app.marwisapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import raldavex.app.marwisapp.cloud.ServicePushSmartView;
import raldavex.app.marwisapp.cloud.SmartViewServiceConnection;
import raldavex.device.BluetoothService;
import raldavex.measure.DBMeasurement;

/**
 * The app's start: shows the live values of the connected station, hands each new value set to
 * FragmentMeasureData and shows the SmartView upload status below them.
 */
public class ActivityMarwisApp extends AppCompatActivity {

    /**
     * The fragment is looked up by this tag, including the copy the fragment manager restores
     * after the activity is recreated.
     */
    private static final String TAG_MEASURE_DATA = "TAG_FRAGMENT_MEASURE_DATA";

    /**
     * super runs first, so the connection has finished its own handling before updateSVStatus
     * reads its service.
     */
    private final SmartViewServiceConnection mSVServiceConnection = new SmartViewServiceConnection(this) {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            super.onServiceConnected(className, service);
            updateSVStatus();
        }
    };
    /**
     * Null until the binding completes and again after the service disconnects, which is why
     * onDestroy checks it.
     */
    private BluetoothService mBTService = null;

    private final ServiceConnection mBTServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the Bluetooth service returns its own BTConnServiceBinder to
            // clients in this process.
            mBTService = ((BluetoothService.BTConnServiceBinder) service).getService();
            // Value sets arrive on the polling thread, the fragment is updated on the UI thread.
            mBTService.setMeasValueSetListener(set -> runOnUiThread(() -> {
                FragmentMeasureData fragment = getMeasureDataFragment();
                if (fragment != null)
                    fragment.updateMeasValues(set);
                updateSVStatus();
            }));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBTService = null;
        }
    };

    /**
     * The else branch serves the other two registered actions, the SmartView connect and
     * disconnect broadcasts.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("raldavex.device.intent.action.BT_CONNECTION_CHANGED".equals(intent.getAction())) {
                FragmentMeasureData fragment = getMeasureDataFragment();
                // The service sends false also for connecting, initialising and not ready, so each
                // connection attempt blanks the fragment until values arrive; a missing extra
                // counts as false too.
                if (fragment != null && !intent.getBooleanExtra("BT_CONN_STATE", false))
                    fragment.Blank();
            } else {
                updateSVStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marwisapp);

        // On recreation the fragment manager restores the fragment under its tag, so adding it
        // again would show two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentcontainer_main, new FragmentMeasureData(), TAG_MEASURE_DATA)
                    .commit();
        }

        // Both services are bound here and unbound in onDestroy, so they stay bound for the
        // activity's whole life, not only while it is visible.
        bindService(new Intent(this, BluetoothService.class), mBTServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, ServicePushSmartView.class), mSVServiceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("raldavex.device.intent.action.BT_CONNECTION_CHANGED");
        filter.addAction(ServicePushSmartView.INTENT_SV_CONNECT);
        filter.addAction(ServicePushSmartView.INTENT_SV_DISCONNECT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Channels changed on another screen without a broadcast (a swipe there) are read again.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DBMeasurement.INTENT_DB_CHANNEL_LIST_CHANGED));
        updateSVStatus();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before unbinding, so the polling thread stops posting to this
        // activity once it is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mBTService != null)
            mBTService.setMeasValueSetListener(null);
        unbindService(mBTServiceConnection);
        unbindService(mSVServiceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_marwisapp, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The service menu is offered only in expert mode, which ActivityPreferences toggles.
        menu.findItem(R.id.menu_service).setVisible(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_expert_mode", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items not handled here leave target null and fall through to the superclass.
        Class<?> target = null;
        if (id == R.id.menu_device)
            target = ActivityDevice.class;
        else if (id == R.id.menu_channel_config)
            target = ActivityChannelConfig.class;
        else if (id == R.id.menu_preferences)
            target = ActivityPreferences.class;
        else if (id == R.id.menu_service)
            target = ActivityServiceMenu.class;
        if (target == null)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, target));
        return true;
    }

    private FragmentMeasureData getMeasureDataFragment() {
        return (FragmentMeasureData) getSupportFragmentManager().findFragmentByTag(TAG_MEASURE_DATA);
    }

    private void updateSVStatus() {
        TextView status = findViewById(R.id.sv_status);
        // Nothing is shown until the SmartView connection is bound; a layout without the status
        // view is skipped.
        if (status != null && mSVServiceConnection.isBound())
            status.setText(mSVServiceConnection.getService().getStatusMsg());
    }
}
