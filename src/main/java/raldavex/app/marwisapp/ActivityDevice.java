/*
 * Hosts one fragment container that shows either the list of Bluetooth stations or the settings of
 * a connected MARWIS device, and binds to BluetoothService to get the station list. The service
 * connection and two local broadcasts feed new lists into updateBTDeviceList, which moves the work
 * to the main thread. There the connected station is selected, a settings fragment is pushed if
 * needed, and the list fragment gets the new list. Connection-state broadcasts drive a blocking
 * progress dialog and hand the connected device to the settings fragment. Leaving with an empty
 * back stack while the MARWIS configuration is modified opens ConfigChangedDialogFragment, which
 * writes or discards the changes and then finishes the activity.
 */
package raldavex.app.marwisapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.device.FragmentDeviceList;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.utils.RaldavexProgressDialog;
import raldavex.utils.SyncToast;

/**
 * FragmentDeviceList reports taps through onDeviceClick, which either opens settings for a
 * connected station or asks the service to connect.
 */
public class ActivityDevice extends AppCompatActivity implements FragmentDeviceList.FragmentDeviceListInterface {

    private final static String TAG = "ActivityDeviceList";

    /**
     * Request code for ActivityCalAdjustmentProfile; onActivityResult reloads the settings
     * fragment only when this code comes back with RESULT_OK.
     */
    public final static int REQUEST_RELOAD_SETTINGS = 1;

    /**
     * Replaced by each list update with the list object the service returned, and it may become
     * null. In onCreate it is still empty, because binding finishes later.
     */
    private ArrayList<BluetoothStation> mStationList = new ArrayList<BluetoothStation>();
    /**
     * Connected station from the latest list, or null; reset on every update and read by
     * handleActivityExit.
     */
    private BluetoothStation mStationSelected = null;

    /**
     * At most one progress dialog is held: connecting and initializing states replace it, and
     * ending states dismiss it and clear the field.
     */
    private RaldavexProgressDialog			mDevInitProgressDialog = null;

    /**
     * Both helpers hold the activity weakly, so the registered receiver and the bound connection
     * do not keep a destroyed activity alive.
     */
    private final MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver(this);
    private final MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);

    /**
     * Extra key; when it is true in the launching intent, onCreate passes all extras on to the
     * calibration adjustment activity.
     */
    private static final String ADJUSTMENT_FINISHED = "raldavex.app.marwisapp.intent.data.ADJUSTMENT_FINISHED";


    /**
     * Checks for modification of a configuration.
     *
     * @returns true if there were no modifcations, otherwise false.
     */
    private boolean handleActivityExit() {
        // No connected station in the last list means there is nothing to commit, so the exit goes
        // ahead.
        if( mStationSelected != null ) {
            BluetoothStationDevice_MARWIS deviceMARWIS = mStationSelected.findDevice(BluetoothStationDevice_MARWIS.class);

            if( (deviceMARWIS != null) && deviceMARWIS.getDeviceConfig().isModified() ) {
                Log.i(TAG, "MARWIS Device configuration changed!");
                // Exit is deferred to the dialog; both of its buttons finish the activity
                // themselves.
                ConfigChangedDialogFragment.newInstance(deviceMARWIS).show(
                        this.getSupportFragmentManager(),
                        "Commit changes");

                // False makes onBackPressed skip super and onNavigateUp return false, so the
                // activity stays open while the dialog is up.
                return false;
            }
        }

        return true;
    }

    private static final class MyBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<ActivityDevice> mActivity;

        public MyBroadcastReceiver(ActivityDevice activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityDevice deviceActivity = mActivity.get();

            // A collected activity or an intent without an action is ignored.
            if( deviceActivity == null || intent.getAction() == null) {
                return;
            }

            // The list is fetched again from the service rather than read from the intent; until
            // the service is bound, this broadcast has no effect.
            if( intent.getAction().equals("raldavex.device.intent.action.BT_DEVICELIST_CHANGED") ) {
                BluetoothService btService = deviceActivity.mBTServiceConnection.getService();
                if( btService != null )
                    deviceActivity.updateBTDeviceList(deviceActivity.mBTServiceConnection.getService().getValidDeviceList());
            }

            if( intent.getAction().equals("raldavex.device.intent.action.BT_CONNECTION_CHANGED") ) {
                BluetoothService btService = deviceActivity.mBTServiceConnection.getService();
                // Without a bound service, the connected station cannot be looked up, so the whole
                // state change is dropped, including dialog handling.
                if( btService == null )
                    return;

                FragmentDeviceSettings devFragment = null;
                // Only a settings fragment that is currently showing receives the device; with the
                // list showing, the state change only affects the dialog.
                if( deviceActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device).getClass().equals(FragmentDeviceSettings.class) )
                    devFragment = (FragmentDeviceSettings) deviceActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.fragmentcontainer_device);

                String deviceName = intent.getStringExtra("BT_DEVICE_NAME");
                Bundle extras = intent.getExtras();
                // getInt returns 0 when the extra is missing, which then goes through whichever
                // case matches 0 or the default.
                int devState = extras.getInt("BT_DEVICE_STATE");
                boolean bFinished = false;
                BluetoothStationDevice_MARWIS marwisDevice = null;

                switch (devState) {
                    // Connected is the only state that passes a device to the settings fragment.
                    // Connecting, initialising, not ready and unknown codes leave marwisDevice
                    // null, and the fragment gets null.
                    case BluetoothService.STATE_CONNECTED: {
                        // bFinished marks states that end a connection attempt, so the progress
                        // dialog is closed after the switch.
                        bFinished = true;
                        BluetoothStation curBTStation = btService.getCurConnStation();
                        if (curBTStation != null)
                            marwisDevice = curBTStation.findDevice(BluetoothStationDevice_MARWIS.class);

                        break;
                    }

                    case BluetoothService.STATE_CONNECTING: {
                        // Any earlier dialog is dismissed first. For example, CONNECTING and then
                        // INITIALIZING first shows the connection message with the device name in
                        // brackets, then swaps it for the initializing one.
                        if (deviceActivity.mDevInitProgressDialog != null) {
                            deviceActivity.mDevInitProgressDialog.dismiss();
                            deviceActivity.mDevInitProgressDialog = null;
                        }

                        deviceActivity.mDevInitProgressDialog = new RaldavexProgressDialog();
                        // The user cannot dismiss it; only a later finishing state closes it.
                        deviceActivity.mDevInitProgressDialog.setCancelable(false);
                        deviceActivity.mDevInitProgressDialog.setMessage(deviceActivity.getResources().getString(
                                R.string.msg_device_connection) + "..."
                                + "\n("
                                + deviceName
                                + ")"
                        );
                        deviceActivity.mDevInitProgressDialog.setIndeterminate(true);
                        deviceActivity.mDevInitProgressDialog.show(deviceActivity.getSupportFragmentManager());

                        break;
                    }

                    case BluetoothService.STATE_INITIALIZING: {
                        if (deviceActivity.mDevInitProgressDialog != null) {
                            deviceActivity.mDevInitProgressDialog.dismiss();
                            deviceActivity.mDevInitProgressDialog = null;
                        }

                        deviceActivity.mDevInitProgressDialog = new RaldavexProgressDialog();
                        deviceActivity.mDevInitProgressDialog.setCancelable(false);
                        deviceActivity.mDevInitProgressDialog.setMessage(deviceActivity.getResources().getString(
                                R.string.msg_device_initializing) + "..."
                                + "\n("
                                + deviceName
                                + ")"
                        );
                        deviceActivity.mDevInitProgressDialog.setIndeterminate(true);
                        deviceActivity.mDevInitProgressDialog.show(deviceActivity.getSupportFragmentManager());

                        break;
                    }

                    // Besides the toast, this state ends the attempt and passes null to the
                    // settings fragment.
                    case BluetoothService.STATE_NOT_READY: {
                        SyncToast.showToast(
                                deviceActivity,
                                deviceActivity.getResources().getString(R.string.msg_device_not_ready),
                                Toast.LENGTH_LONG);
                        bFinished = true;
                        break;
                    }

                    default: {
                        bFinished = true;
                        break;
                    }
                }

                // Dismissing here covers connected, not ready and unknown states in one place.
                if (bFinished && (deviceActivity.mDevInitProgressDialog != null)) {
                    deviceActivity.mDevInitProgressDialog.dismiss();
                    deviceActivity.mDevInitProgressDialog = null;
                }

                if (devFragment != null) {
                    devFragment.updateMARWISDevice(marwisDevice);
                }
            }
        }
    }

    private static final class MyServiceConnection implements ServiceConnection {

        /**
         * Stays set after onServiceDisconnected; only mIsBound is cleared there, and callers of
         * getService check only for null.
         */
        private BluetoothService    mService;
        boolean mIsBound = false;
        private final WeakReference<ActivityDevice> mActivity;

        MyServiceConnection(ActivityDevice activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ActivityDevice deviceActivity = mActivity.get();
            if (deviceActivity == null)
                return;

            // The cast requires the binder to be BluetoothService's own binder, which holds for a
            // service bound in the same process.
            BluetoothService.BTConnServiceBinder binder = (BluetoothService.BTConnServiceBinder) service;
            mService = binder.getService();
            mIsBound = true;

            // The first list arrives here right after binding; later lists come through
            // BT_DEVICELIST_CHANGED.
            deviceActivity.updateBTDeviceList(mService.getValidDeviceList());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIsBound = false;
        }

        BluetoothService getService() { return mService; }
    }

    /**
     * Touches fragments and views, so it must run on the main thread; updateBTDeviceList makes
     * sure of that.
     */
    private synchronized void internalUpdateBTDeviceList(ArrayList<BluetoothStation> deviceList) {
        synchronized (mStationList) {
            mStationList = deviceList;

            // Selection is rebuilt from scratch; if several stations report connected, the last
            // one in the list stays selected.
            mStationSelected = null;

            if (mStationList != null) {
                for (BluetoothStation btStation : mStationList) {
                    // we have only one fragment to fill in station/device data => update this fragment
                    if (btStation.isConnected()) {
                        mStationSelected = btStation;

                        FragmentDeviceSettings devSettings = null;
                        if (getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device).getClass().equals(FragmentDeviceSettings.class))
                            devSettings = (FragmentDeviceSettings) getSupportFragmentManager()
                                    .findFragmentById(R.id.fragmentcontainer_device);

                        // A settings fragment already in the container is kept as it is, so its
                        // state survives the list refresh and no further back-stack entry is added.
                        if (devSettings == null) {
                            // The new settings fragment is pushed onto the back stack, so back
                            // returns to the device list.
                            devSettings = FragmentDeviceSettings.newInstance(
                                    mStationSelected.findDevice(BluetoothStationDevice_MARWIS.class)
                            );
                            devSettings.setRetainInstance(true);

                            FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
                            fts.replace(R.id.fragmentcontainer_device, devSettings);
                            fts.addToBackStack(null);
                            // This can run while the activity is stopped, because the receiver
                            // stays registered until onDestroy, and plain commit would throw after
                            // the state is saved.
                            fts.commitAllowingStateLoss();
                        }
                    }
                }

                // The hint is hidden once any station is known; an empty list here leaves its
                // visibility as it is.
                if (!mStationList.isEmpty()) {
                    TextView txtView = this.findViewById(R.id.device_bluetoothOff);
                    txtView.setVisibility(View.GONE);
                }
            }

            // Reads mStationList when it runs, so the list fragment gets the list stored above; if
            // another fragment fills the container, nothing is pushed.
            runOnUiThread(() -> {
                FragmentDeviceList devListFragment = null;
                if( getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device).getClass().equals(FragmentDeviceList.class) )
                    devListFragment = (FragmentDeviceList) getSupportFragmentManager()
                        .findFragmentById(R.id.fragmentcontainer_device);

                if( devListFragment != null )
                    devListFragment.handleDeviceListUpdate(mStationList);
            });
        }
    }

    private void updateBTDeviceList(final ArrayList<BluetoothStation> deviceList) {
        // Service callbacks and broadcasts may come from other threads, so the update is posted to
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> internalUpdateBTDeviceList(deviceList));
        } else {
            internalUpdateBTDeviceList(deviceList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // start BT service
        bindService(new Intent(this, BluetoothService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);

       // Up navigation is routed through onOptionsItemSelected to onBackPressed.
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setup fragment with device list
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        // On re-creation the retained fragment is still in the container and is only shown;
        // otherwise a fresh list fragment starts from the empty list.
        Fragment fragmentDeviceList =
                getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device);
        if( fragmentDeviceList != null ) {
            fts.show(fragmentDeviceList);
        } else {
            fragmentDeviceList = FragmentDeviceList.newInstance(mStationList);
            fragmentDeviceList.setRetainInstance(true);
            fts.replace(R.id.fragmentcontainer_device, fragmentDeviceList);
        }

        fts.commit();

        // Binding is asynchronous, so the list is still empty here on each creation and the
        // not-connected hint is shown.
        if( mStationList.isEmpty() ) {
            TextView txtView = this.findViewById(R.id.device_bluetoothOff);
            txtView.setText(R.string.msg_device_not_connected);
            txtView.setVisibility(View.VISIBLE);
        }

        // Runs second so that the Bluetooth-off text overwrites the not-connected text in the same
        // view.
        if( !BluetoothService.isEnabled() ) {
            TextView txtView = this.findViewById(R.id.device_bluetoothOff);
            txtView.setText(R.string.msg_bt_off);
            txtView.setVisibility(View.VISIBLE);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("raldavex.device.intent.action.BT_CONNECTION_CHANGED");
        intentFilter.addAction("raldavex.device.intent.action.BT_DEVICELIST_CHANGED");

        // Registered here and unregistered in onDestroy, so updates also arrive while the activity
        // is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            // The extras are removed from the activity's intent afterwards, so a re-created
            // activity, which gets the same intent, does not start the adjustment activity again.
            if( extras.getBoolean(ADJUSTMENT_FINISHED) ) {
                Intent intent = new Intent(this, ActivityCalAdjustmentProfile.class);
                intent.putExtras(extras);

                startActivityForResult(intent, REQUEST_RELOAD_SETTINGS);

                for( String key : extras.keySet() ) {
                    getIntent().removeExtra(key);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Home goes through onBackPressed, so it gets the same back-stack and
        // unsaved-configuration handling as the back key.
        switch( item.getItemId() ) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragMngr = getSupportFragmentManager();
        // Back first pops a settings fragment back to the list; only with an empty back stack does
        // the configuration check run.
        if( fragMngr.getBackStackEntryCount() > 0 ) {
            fragMngr.popBackStack();
        } else {
            if( handleActivityExit() ) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigateUp() {
        FragmentManager fragMngr = getSupportFragmentManager();
        if(fragMngr.getBackStackEntryCount() > 0){
            fragMngr.popBackStack();
            return true;
        }else{
            // Short-circuit: when the dialog is shown, super.onNavigateUp is not called and false
            // is returned.
            return handleActivityExit() && super.onNavigateUp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or other results leave the settings fragment untouched.
        if( requestCode == REQUEST_RELOAD_SETTINGS && resultCode == RESULT_OK ) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer_device);
            if( currentFragment instanceof FragmentDeviceSettings ) {
                ((FragmentDeviceSettings) currentFragment).updateDeviceSettings();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate, so neither the receiver nor the binding outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        unbindService(mBTServiceConnection);

        super.onDestroy();
    }

    @Override
    public void onDeviceClick(final BluetoothStation selectedDevice) {
        // A station that is not connected is handed to the service; the outcome comes back as
        // BT_CONNECTION_CHANGED and BT_DEVICELIST_CHANGED broadcasts, which drive the progress
        // dialog and push the settings fragment.
        if( selectedDevice.isConnected() ) {
            FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
            Fragment devicePropsFragment = FragmentDeviceSettings.newInstance(
                    selectedDevice.findDevice(BluetoothStationDevice_MARWIS.class)
            );
            devicePropsFragment.setRetainInstance(true);
            fts.replace(R.id.fragmentcontainer_device, devicePropsFragment);
            fts.addToBackStack(null);

            // Plain commit suffices here because it runs in response to a user tap on a live
            // activity.
            fts.commit();
        } else {
            if( mBTServiceConnection.getService() != null )
                mBTServiceConnection.getService().connectBTDevice(selectedDevice.BTDevice, true);
        }
    }

    /**
     * Asks whether to write or discard a modified MARWIS configuration; every path through the
     * buttons ends by finishing the activity.
     */
    public static class ConfigChangedDialogFragment extends DialogFragment {
        private BluetoothStationDevice_MARWIS mMarwisDevice = null;

        static ConfigChangedDialogFragment newInstance(BluetoothStationDevice_MARWIS marwisDevice) {
            ConfigChangedDialogFragment dialogFragment = new ConfigChangedDialogFragment();

            // The live device is held in a field, not in the arguments, which are written out with
            // the activity's state. Retaining the instance keeps it across configuration changes;
            // a dialog re-created without it only finishes the activity.
            dialogFragment.mMarwisDevice = marwisDevice;
            dialogFragment.setRetainInstance(true);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityDevice parentActivity = (ActivityDevice)getActivity();
            // Returns no dialog when the fragment is no longer attached to an activity.
            if( parentActivity == null )
                return null;

            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setMessage(R.string.msg_device_settings_changed)
                    .setPositiveButton(R.string.submit, (dialog, id) -> {
                        if( mMarwisDevice != null ) {
                            BluetoothStationDeviceConfig marwisDeviceConfig = mMarwisDevice.getDeviceConfig();
                            // The flag and the station are read before the configuration is
                            // applied and the device is reset, so the later reset cannot change
                            // which branch runs.
                            boolean btConfigured = mMarwisDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED").equals("0");
                            BluetoothStation deviceStation = mMarwisDevice.BTStation;

                            // On a failed write only the error toast is shown; reset and unpairing
                            // are skipped, but the activity still finishes.
                            if( !marwisDeviceConfig.applyConfigValues(null) ) {
                                SyncToast.showToast(
                                        parentActivity.getApplicationContext(),
                                        getResources().getString(R.string.msg_config_written_error),
                                        Toast.LENGTH_SHORT);
                            } else {
                                SyncToast.showToast(
                                        parentActivity.getApplicationContext(),
                                        getResources().getString(R.string.msg_config_written_success),
                                        Toast.LENGTH_SHORT);

                                // reset device configs values
                                mMarwisDevice.BTStation.resetDevice(mMarwisDevice);

                                // Pairing is removed only after a successful write and only when
                                // BT_CONFIGURED read "0".
                                if( btConfigured ) {
                                    // remove BT Pairing if needed
                                    deviceStation.removePairing();
                                }
                            }
                        }

                        // Finishes whether the write succeeded, failed or had no device.
                        parentActivity.finish();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        if( mMarwisDevice != null ) {
                            // Calls resetDeviceConfig on the device and finishes without writing
                            // anything.
                            mMarwisDevice.resetDeviceConfig();
                        }

                        parentActivity.finish();
                    });

            // Back presses and outside touches cannot close the dialog, so the user has to pick
            // one of the two buttons.
            setCancelable(false);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
