/*
 * Shows one calibration adjustment profile and lets the user rename it and pick a duration. It
 * starts the adjustment in a dialog once the connected MARWIS device reports a suitable state.
 * onCreate reads the profile name and ID from extras built by prepareIntentExtras, binds to
 * BluetoothService and registers for local status broadcasts. The service connection callback and
 * the broadcast receiver both call handleMarwisDeviceUpdate, which reloads the temperature limits
 * from the device configuration and hands the device to updateDeviceStatus. updateDeviceStatus
 * sets the indicator colour, the status text and whether Start is enabled, and onDestroy undoes
 * the binding and registration.
 */
package raldavex.app.marwisapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import raldavex.device.BluetoothService;
import raldavex.device.MARWIS.BluetoothStationDeviceStatus_MARWIS;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;

public class ActivityCalAdjustmentProfile extends AppCompatActivity
{
    // Logging
    private static final String TAG = "ActivityCalAdjProfile";

    // Data Keys
    private static final String PROFILE_NAME = "raldavex.app.marwisapp.intent.data.PROFILE_NAME";
    /**
     * Keys shared by prepareIntentExtras and onCreate, so a caller that builds the extras another
     * way must use these same keys.
     */
    private static final String PROFILE_ID = "raldavex.app.marwisapp.intent.data.PROFILE_ID";

    // UI Controls
    private Button mStart_Button;
    private TextView mDeviceStatus_TextView;

    // UI Values
    private EditText mProfilename_EditText;
    private Spinner mDuration_Spinner;
    /**
     * Computed in updateDeviceStatus and then read by the block it posts to the UI thread.
     */
    private Drawable mDeviceStatusIndicatorLED;
    private String mDeviceStatusText;

    // Values
    private boolean mAdjustmentUnlocked = false;

    // Calibration Adjustment Profile ID
    private int mProfileID;

    // Data
    private float mMinLEDTemp = 13;
    /**
     * These four limits are in °C and are fallback values until handleMarwisDeviceUpdate finds a
     * MARWIS device and replaces them from its configuration; if the device later disappears, the
     * last loaded values are kept.
     */
    private float mMaxLEDTemp = 40;
    private float mMinBDYTemp = 13;
    private float mMaxBDYTemp = 40;

    // Helper classes
    private final MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);
    /**
     * Both helpers hold the activity only weakly, so a callback that arrives after the activity is
     * collected returns without doing anything.
     */
    private final MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the profile data from the intent
        Bundle profileData = getIntent().getExtras();
        // Without extras the name stays empty and mProfileID keeps its field default of 0; with
        // extras but no ID key it becomes -1.
        String profileName = "";
        if (profileData != null){
            mProfileID = profileData.getInt(PROFILE_ID, -1);
            // Get the selected profile name
            profileName = profileData.getString(PROFILE_NAME, "<Profile name>");
        }

        // Load the activity layout
        setContentView(R.layout.activity_cal_adjustment_profile);

        // Initialize UI Controls
        TextView profileID_TextView = findViewById(R.id.adj_profile_id);
        mStart_Button = findViewById(R.id.adj_profile_btn_start);
        mDeviceStatus_TextView = findViewById(R.id.adj_profile_device_status);
        mProfilename_EditText = findViewById(R.id.adj_profile_name);
        mDuration_Spinner = findViewById(R.id.adj_profile_duration);

        // Enable the Action bar
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Initial State of the UI Controls
        mStart_Button.setEnabled(false);

        // Register listeners
        mStart_Button.setOnClickListener(v -> {
            // Only create dialog if not already exists
            boolean dialogExists = getSupportFragmentManager()
                    .findFragmentByTag("dialog_adjustment_running") != null;
            // Repeated taps must not open a second adjustment dialog while one is still attached
            // under this tag.
            if (dialogExists)
                return;

            // Create the adjustment running dialog
            AdjProfileRunningDialogFragment progressDialog = null;
            // With no bound service or no connected station the tap does nothing; the MARWIS
            // device is looked up again at tap time instead of reusing the one last shown.
            if(mBTServiceConnection.getService() != null &&
                    mBTServiceConnection.getService().getCurConnStation() != null) {
                // Find the MARWIS device by type
                BluetoothStationDevice_MARWIS stationDevice =
                        mBTServiceConnection.getService().getCurConnStation().findDevice(BluetoothStationDevice_MARWIS.class);
                String newProfileName = mProfilename_EditText.getText().toString();
                // Falls back to 10 when the selected item is missing or is not an integer, because
                // toString or parseInt then throws and the exception is swallowed.
                int duration = 10;
                try {
                    duration = Integer.parseInt(mDuration_Spinner.getSelectedItem().toString());
                }
                catch (Exception exp){ }
                progressDialog = AdjProfileRunningDialogFragment
                        .newInstance(stationDevice, mProfileID, newProfileName, duration);

                // Show the dialog
                progressDialog.setRetainInstance(true);
                progressDialog.setShowsDialog(true);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                progressDialog.show(getSupportFragmentManager(),"dialog_adjustment_running");
                transaction.commit();
            }
        });

        // Set profile id
        profileID_TextView.setText(String.format(Locale.getDefault(), "%d", mProfileID));

        // Set current profile name
        mProfilename_EditText.setText(profileName);

        // Populate the list of adjustment durations
        ArrayAdapter<CharSequence> adapterDuration = ArrayAdapter.createFromResource(this,
                R.array.adj_profile_duration_values, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list appears:
        adapterDuration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter
        mDuration_Spinner.setAdapter(adapterDuration);

        // Reset UI status control
        updateDeviceStatus(null);

        // Connect and bind to the bluetooth service
        Intent intent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if needed; the first real status refresh comes from
        // onServiceConnected, not from this call.
        bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);

        // Register this activity to receive broadcasts from the BT Service.
        IntentFilter intentFilter = new IntentFilter();
        // These three actions must match the ones MyBroadcastReceiver checks, since an action
        // added only here would be delivered but ignored.
        intentFilter.addAction("raldavex.device.MARWIS.intent.action.BT_DEVICESTATUS_UPDATED");
        intentFilter.addAction("raldavex.device.intent.action.BT_DEVICELIST_CHANGED");
        intentFilter.addAction("raldavex.device.intent.action.BT_CONNECTION_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Releases what onCreate acquired: the service binding and the local receiver registration.
     */
    @Override
    protected void onDestroy() {
        // Unbind from BT Service
        unbindService(mBTServiceConnection);

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home :
                // Up navigation acts like Back, and the item still falls through to the superclass
                // result.
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the extras that onCreate reads, for the Intent that opens this activity.
     */
    public static Bundle prepareIntentExtras(String profileName, int profileID){
        Bundle extras = new Bundle();
        extras.putString(PROFILE_NAME, profileName);
        extras.putInt(PROFILE_ID, profileID);
        return extras;
    }

    /**
     * Every call first resets to gray and locked, then derives the indicator, text and unlock flag
     * from the device status. Passing null, or having no bound service, shows "Device
     * unavailable!" and leaves Start disabled.
     */
    private void updateDeviceStatus(BluetoothStationDevice_MARWIS stationDevice){
        BluetoothService service = mBTServiceConnection.getService();

        // Initial default values
        mAdjustmentUnlocked = false;
        mDeviceStatusIndicatorLED = ContextCompat.getDrawable(this, R.drawable.jog_tab_target_gray);

        if (service == null || stationDevice == null){
            mDeviceStatusText = "Device unavailable!";
        }
        else {
            // Update device status text
            BluetoothStationDeviceStatus_MARWIS marwisStatus = stationDevice.getDeviceStatus();
            float curLEDTemp = marwisStatus.getLEDTemp();
            float curBDYTemp = marwisStatus.getBDYTemp();
            int deviceStatus = marwisStatus.getDeviceStatus();
            int measureStatus = marwisStatus.getMeasureStatus();
            // The text is HTML so values can be bold, and the posted UI block renders it with
            // HtmlCompat.
            mDeviceStatusText = "Device Status: <b>" + marwisStatus.getDeviceStatus(this) + "</b><br/>";
            mDeviceStatusText += "Measurement Status: <b>" + marwisStatus.getMeasureStatus(this) + "</b><br/>";
            mDeviceStatusText += "LED: <b>" + String.format(Locale.getDefault(),"%.2f", curLEDTemp) + "</b> °C ("+ mMinLEDTemp + "°C-" + mMaxLEDTemp +"°C)<br/>";
            mDeviceStatusText += "BDY: <b>" + String.format(Locale.getDefault(),"%.2f", curBDYTemp) + "</b> °C (" + mMinBDYTemp + "°C-" + mMaxBDYTemp + "°C)<br/>";

            // Bounds are inclusive: with limits 13 to 40, an LED reading of exactly 40.00 passes
            // and 40.01 fails, and both the LED and BDY readings must pass.
            boolean temperaturesInAllowedRange = (!(marwisStatus.getLEDTemp() < mMinLEDTemp) &&
                    !(marwisStatus.getLEDTemp() > mMaxLEDTemp)) &&
                    (!(marwisStatus.getBDYTemp() < mMinBDYTemp) && !(marwisStatus.getBDYTemp() > mMaxBDYTemp));
            // Update device status LED (based on MARWIS behavior & measurement status)
            mAdjustmentUnlocked = false; // Default lock state
            // Red and locked is the result for any status combination that neither branch below
            // matches.
            mDeviceStatusIndicatorLED = ContextCompat.getDrawable(this, R.drawable.jog_tab_target_red);
            // Green and unlocked only when both statuses are 0. Hot boot is yellow. Any other
            // combination stays red and locked.
            if (deviceStatus == 0 && measureStatus == 0){
                // Example: deviceStatus 0 and measureStatus 0 give green and unlocked without any
                // temperature check. A hot boot with the LED at 42 °C against a 40 °C limit shows
                // yellow but stays locked, unless the measure status is adjustment ready.
                mDeviceStatusIndicatorLED = ContextCompat.getDrawable(this, R.drawable.jog_tab_target_green);
                mAdjustmentUnlocked = true;
            }
            else if (deviceStatus == BluetoothStationDeviceStatus_MARWIS.DEVICE_STATUS_HOT_BOOT){
                // (8) Hot Boot needs to be checked for temperature of boards
                mDeviceStatusIndicatorLED = ContextCompat.getDrawable(this, R.drawable.jog_tab_target_yellow);
                // During a hot boot, a measure status of adjustment ready unlocks regardless of
                // temperature.
                // Otherwise both LED and BDY temperatures must lie within the configured limits.
                mAdjustmentUnlocked = (measureStatus == BluetoothStationDeviceStatus_MARWIS.MEASURE_STATUS_ADJ_READY) || temperaturesInAllowedRange;
            }
        }

        // runOnUiThread lets this be reached from service or broadcast callbacks; on the UI thread
        // the block runs at once.
        runOnUiThread(() -> {
            // Update UI Controls
            mDeviceStatus_TextView.setCompoundDrawablesWithIntrinsicBounds(mDeviceStatusIndicatorLED, null, null, null);
            mDeviceStatus_TextView.setText(HtmlCompat.fromHtml(mDeviceStatusText, HtmlCompat.FROM_HTML_MODE_LEGACY));
            mStart_Button.setEnabled(mAdjustmentUnlocked);
        });
    }

    /**
     * synchronized serializes refreshes started by the service connection and by broadcasts,
     * because both paths write the limit fields.
     */
    synchronized private void handleMarwisDeviceUpdate(){
        BluetoothStationDevice_MARWIS stationDevice = null;

        // Find the MARWIS device by type
        BluetoothService service = mBTServiceConnection.getService();
        if (service != null && service.getCurConnStation() != null) {
            // If no MARWIS device is found, stationDevice stays null, the UI shows the device as
            // unavailable and the previous limits remain.
            stationDevice = service.getCurConnStation().findDevice(BluetoothStationDevice_MARWIS.class);
            // Update temperature values
            if (stationDevice != null){
                // parseFloat throws if a configuration value is missing or not numeric, which ends
                // this refresh before the UI is updated.
                mMinLEDTemp = Float.parseFloat( stationDevice.getDeviceConfig().getConfigValue("NIR_MIN_LED_TEMP"));
                mMaxLEDTemp = Float.parseFloat( stationDevice.getDeviceConfig().getConfigValue("NIR_MAX_LED_TEMP"));
                mMinBDYTemp = Float.parseFloat( stationDevice.getDeviceConfig().getConfigValue("NIR_MIN_BDY_TEMP"));
                mMaxBDYTemp = Float.parseFloat( stationDevice.getDeviceConfig().getConfigValue("NIR_MAX_BDY_TEMP"));
            }
        }

        updateDeviceStatus(stationDevice);
    }

    // Handles the connection with the BluetoothService
    private static final class MyServiceConnection implements ServiceConnection {

        private final WeakReference<ActivityCalAdjustmentProfile> mActivity;
        private BluetoothService mService;
        boolean mIsBound = false;

        // Constructor
        MyServiceConnection(ActivityCalAdjustmentProfile service) {
            mActivity = new WeakReference<>(service);
        }

        // ------------------------------------------------------- //
        // --- Methods to be implemented from ServiceConnection -- //
        // ------------------------------------------------------- //
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // When the activity is already collected, nothing is refreshed and the service
            // reference is not stored either.
            ActivityCalAdjustmentProfile activity = mActivity.get();
            if (activity == null)
                return;

            // Get the service object from the binder
            mService = ((BluetoothService.BTConnServiceBinder)service).getService();
            mIsBound = true;

            // Refresh view controls
            activity.handleMarwisDeviceUpdate();
        }

        //It is called when Service Connection Cancelled.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; mService keeps its last reference, so getService
            // can still return it.
            mIsBound = false;
        }

        BluetoothService getService(){
            return mService;
        }
    }

    private static final class MyBroadcastReceiver extends BroadcastReceiver {

        private final WeakReference<ActivityCalAdjustmentProfile> mActivity;

        public MyBroadcastReceiver(ActivityCalAdjustmentProfile service) {
            mActivity = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityCalAdjustmentProfile activity = mActivity.get();
            if(activity == null)
                return;

            // Checking for a null action first keeps the equals calls below from running on null.
            if (intent.getAction() == null)
                return;

            // Check intent action is a device status, device list or connection change
            if (intent.getAction().equals("raldavex.device.MARWIS.intent.action.BT_DEVICESTATUS_UPDATED") ||
                    intent.getAction().equals("raldavex.device.intent.action.BT_DEVICELIST_CHANGED") ||
                    intent.getAction().equals("raldavex.device.intent.action.BT_CONNECTION_CHANGED")) {
                // All three actions lead to the same full refresh, and the intent's extras are not
                // read.
                activity.handleMarwisDeviceUpdate();
            }
        }
    }
}
