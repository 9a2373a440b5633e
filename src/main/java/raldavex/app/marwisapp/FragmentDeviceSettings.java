/*
 * Shows the settings of a connected MARWIS device as a preference screen and writes edits back to
 * the device configuration. The outer fragment owns a layout with a "no device" message and a
 * preference container. updateMARWISDevice puts a new DeviceDetailsFragment into that container
 * when the device is connected, and removes it otherwise. updateDeviceSettings asks the current
 * DeviceDetailsFragment to re-read its values. DeviceDetailsFragment copies configuration values
 * into preferences in loadInitialValues, dropping entries the firmware version does not use. Its
 * shared-preference listener maps each edited key back to a configuration value, asking for
 * confirmation before some changes.
 */
package raldavex.app.marwisapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import raldavex.app.marwisapp.util.AdjustmentProfilesDialogFragmentCompat;
import raldavex.app.marwisapp.util.AdjustmentProfilesPreference;
import raldavex.device.MARWIS.BluetoothStationDeviceConfig_MARWIS;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.utils.EditTextPreferenceShowSummary;
import raldavex.utils.ListPreferenceShowSummary;
import raldavex.utils.SyncToast;
import raldavex.utils.Utils;

public class FragmentDeviceSettings extends Fragment
    {
    private static final String TAG="FragmentDeviceSettings";
    /**
     * Device whose settings are shown; null means no device, which makes the screen show only the
     * "no device" message.
     */
    private BluetoothStationDevice_MARWIS mDevice = null;
    /**
     * Root view inflated in onCreateView; updateMARWISDevice dereferences it, so that method may
     * only be called while the view exists.
     */
    private ViewGroup mViewGroup = null;

    /**
     * The device is handed over directly instead of through arguments. Retaining the instance
     * keeps it across configuration changes, since it could not be restored from a Bundle.
     */
    static public FragmentDeviceSettings newInstance(BluetoothStationDevice_MARWIS device) {
        FragmentDeviceSettings f = new FragmentDeviceSettings();
        f.setRetainInstance(true);
        f.mDevice = device;
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is stored before updateMARWISDevice runs, because that method looks up the
        // message view through mViewGroup.
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_device_settings, container, false);
        updateMARWISDevice(mDevice);
        return mViewGroup;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the retained fragment does not hold the old view hierarchy after it is torn
        // down.
        mViewGroup = null;
        super.onDestroyView();
    }

    /**
     * Re-reads all values from the device into the preference fragment currently in the container,
     * if there is one.
     */
    public void updateDeviceSettings() {
        Fragment f;
        // The device settings could change, so reload them from the (connected) device in this case!
        if ((f=getFragmentManager().findFragmentById(R.id.preferencescontainer_device_settings))!=null){
            // Compares the exact class, so only a DeviceDetailsFragment itself, not a subclass,
            // gets reloaded.
            if (f.getClass().equals(DeviceDetailsFragment.class)) {
                ((DeviceDetailsFragment)f).loadInitialValues();
            }
        }
    }

    /**
     * Connected device: hides the message and replaces the container content with a newly built
     * DeviceDetailsFragment, which loads its values on creation. Null or disconnected device:
     * shows the message and removes any preference fragment left in the container.
     */
    public void updateMARWISDevice(BluetoothStationDevice_MARWIS device) {
        FragmentManager fm = getFragmentManager();
        TextView no_device_message = mViewGroup.findViewById(R.id.msg_no_device);
        if ( (device != null) && device.BTStation.isConnected() ) {
            if (no_device_message != null) {
                no_device_message.setVisibility(View.GONE);
            }
            // A new fragment is built each time instead of reusing the old one, so it starts from
            // the given device's configuration.
            Fragment f= DeviceDetailsFragment.newInstance(device);
            f.setRetainInstance(true);
            fm.beginTransaction()
                .replace(R.id.preferencescontainer_device_settings, f)
                .commit();
        } else {
            if (no_device_message != null) {
                no_device_message.setVisibility(View.VISIBLE);
            }
            Fragment f=fm.findFragmentById(R.id.preferencescontainer_device_settings);
            if (f != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where a plain commit would throw.
                fm.beginTransaction()
                    .remove(f)
                    .commitAllowingStateLoss();
            }
        }
        // Stored last, so a later onCreateView rebuilds the screen for this device.
        this.mDevice = device;
    }

    /**
     * Preference screen bound to one device. It is filled from the device configuration once on
     * creation and again on each updateDeviceSettings call. Each change the user stores in shared
     * preferences is sent back as a configuration value while the view exists.
     */
    public static class DeviceDetailsFragment extends PreferenceFragmentCompat
        implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set only by newInstance; with null, loadInitialValues returns false and the change
         * listener does nothing.
         */
        private BluetoothStationDevice_MARWIS mDevice;

        static DeviceDetailsFragment newInstance(BluetoothStationDevice_MARWIS device) {
            DeviceDetailsFragment f = new DeviceDetailsFragment();
            f.mDevice=device;
            return f;
        }

        /**
         * The listener is registered only after the first loadInitialValues, so filling the
         * preferences at creation does not reach this fragment's onSharedPreferenceChanged and is
         * not written back to the device.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // Load the preferences from an XML resource
                addPreferencesFromResource(R.xml.preferences_device_settings);
                if (!loadInitialValues()) {
                    // A failed load still leaves the screen shown, with whatever values were set
                    // before the failure.
                    SyncToast.showToast(getActivity(), getResources().getString(R.string.msg_config_read_error), Toast.LENGTH_SHORT);
                }
                getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Unregisters the listener added in onCreatePreferences, so edits stop reaching the device
         * once the view is gone.
         */
        @Override
        public void onDestroyView() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }


        /**
         * Returns true when every value was loaded. It returns false with no device, or when any
         * step throws, for example a missing preference, a missing configuration value or a value
         * that is not a number. Preferences set before the failing step keep their new values. It
         * may run more than once on the same screen, so each removal of a preference first checks
         * that the preference is still there.
         */
        boolean loadInitialValues() {
            if (mDevice == null)
                return false;

            try {
                EditTextPreferenceShowSummary pref_name =
                        findPreference("pref_devset_name");
                pref_name.setText(mDevice.getDeviceConfig().DeviceName);

                EditTextPreferenceShowSummary pref_description =
                        findPreference("pref_devset_description");
                pref_description.setText(mDevice.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION"));

                EditTextPreferenceShowSummary pref_swversion =
                        findPreference("pref_devset_swversion");
                pref_swversion.setText(Utils.getVersionString(mDevice.getDeviceConfig().SWVersion));

                EditTextPreferenceShowSummary pref_hwversion =
                        findPreference("pref_devset_hwversion");
                pref_hwversion.setText(Utils.getVersionString(mDevice.getDeviceConfig().HWVersion));

                EditTextPreferenceShowSummary pref_blversion =
                        findPreference("pref_devset_blversion");
                pref_blversion.setText(Utils.getVersionString(mDevice.getDeviceConfig().BLVersion));

                EditTextPreferenceShowSummary pref_measure_interval =
                        findPreference("pref_devset_measure_interval");
                // The 30000 to 60000 range for MARWIS only holds on firmware below 38; the branch
                // below overrides it. On firmware 38 or newer a MARWIS gets 1000 to 10000, and any
                // other project gets 100 to 1000.
                if (mDevice.ProjectID == BluetoothStationDevice_MARWIS.MARWIS_PROJECTID) {
                    pref_measure_interval.setMinMax(30000, 60000);
                }

                EditTextPreferenceShowSummary pref_num_val_for_avg =
                        findPreference("pref_devset_num_val_for_avg");
                if (FwVersion38OrGreater()) {
                    // Set min max values depending on the device project
                    if (mDevice.ProjectID == BluetoothStationDevice_MARWIS.MARWIS_PROJECTID) {
                        pref_measure_interval.setMinMax(1000, 10000);
                    } else {
                        pref_measure_interval.setMinMax(100, 1000);
                    }
                    pref_num_val_for_avg.setText(mDevice.getDeviceConfig().getConfigValue("NUM_VAL_FOR_AVG"));
                } else if (pref_num_val_for_avg != null) { // a reload finds it removed already
                    pref_num_val_for_avg.setEnabled(false);
                    PreferenceCategory pref_category = findPreference("pref_devset_category_device_config");
                    pref_category.removePreference(pref_num_val_for_avg);
                }

                pref_measure_interval.setText(mDevice.getDeviceConfig().getConfigValue("FBZ_MEAS_INTERVAL"));

                String ledstatus = mDevice.getDeviceConfig().getConfigValue("LED_STATUS");
                SwitchPreferenceCompat pref_ledconfig = findPreference("pref_devset_config_ledctrl");
                // Any value other than "0" turns the switch on, so "1" is on and "0" is off. A
                // missing value throws here and makes the load fail.
                pref_ledconfig.setChecked(!ledstatus.equals("0"));

                String bt_pairing = mDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED");
                SwitchPreferenceCompat pref_bt_pairing = findPreference("pref_devset_bt_pairing");
                pref_bt_pairing.setChecked(!bt_pairing.equals("0"));

                String bt_gw_enabled = mDevice.getDeviceConfig().getConfigValue("BT_GW_ENABLED");
                SwitchPreferenceCompat pref_bt_gw_enabled = findPreference("pref_devset_bt_gw_enabled");
                pref_bt_gw_enabled.setChecked(!bt_gw_enabled.equals("0"));

                EditTextPreferenceShowSummary pref_wfh_damp_threshold =
                        findPreference("pref_devset_wfh_damp_threshold");
                pref_wfh_damp_threshold.setText(mDevice.getDeviceConfig().getConfigValue("WFH_DAMP_THRESHOLD"));

                EditTextPreferenceShowSummary pref_wfh_wet_threshold =
                        findPreference("pref_devset_wfh_wet_threshold");
                pref_wfh_wet_threshold.setText(mDevice.getDeviceConfig().getConfigValue("WFH_WET_THRESHOLD"));

                // The device stores this value in tenths of the shown unit: a device value of 12
                // is shown as 120. onSharedPreferenceChanged divides by 10 again.
                int nirSuppression = 10 * Integer.parseInt(mDevice.getDeviceConfig().getConfigValue("NIR_SUPPRESSION"));
                EditTextPreferenceShowSummary pref_nir_suppression =
                        findPreference("pref_devset_nir_suppression");
                pref_nir_suppression.setText(Integer.toString(nirSuppression));

                // On firmware below 39 this number is used directly as the list index. On 39 and
                // newer it is first turned into an index in the V2 preset below.
                int FBZ_Schema_Id = Integer.parseInt( mDevice.getDeviceConfig().getConfigValue("FBZ_MEAS_SCHEMA"));
                ListPreferenceShowSummary pref_nir_fbz_schema =
                        findPreference("pref_devset_nir_fbz_schema");

                if (!FwVersionBefore39()) {
                    pref_nir_fbz_schema.setEntries(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema.getEntriesArray(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema_Preset_V2));
                    pref_nir_fbz_schema.setEntryValues(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema.getEntryValuesArray(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema_Preset_V2));

                    // Mapping between FBZ schema ID and List Index, first entry if the ID is unknown
                    int index = 0;
                    // Example: if the device reports an ID that matches the third V2 preset entry,
                    // schemaIndex becomes 2. An ID with no match keeps 0, so the first entry is
                    // selected.
                    int schemaIndex = 0;
                    for (BluetoothStationDeviceConfig_MARWIS.FBZ_Schema schema : BluetoothStationDeviceConfig_MARWIS.FBZ_Schema_Preset_V2) {
                        if (schema.Id == FBZ_Schema_Id) {
                            schemaIndex = index;
                            break;
                        }
                        index++;
                    }
                    // The variable now holds a list index rather than an ID, ready for
                    // setValueIndex below.
                    FBZ_Schema_Id = schemaIndex;

                } else {
                    pref_nir_fbz_schema.setEntries(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema.getEntriesArray(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema_Preset));
                    pref_nir_fbz_schema.setEntryValues(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema.getEntryValuesArray(BluetoothStationDeviceConfig_MARWIS.FBZ_Schema_Preset));
                }

                pref_nir_fbz_schema.setValueIndex(FBZ_Schema_Id);

                // The surface setting is used directly as the index into the preset list, with no
                // mapping as for the schema.
                int WFH_Surface_Cfg = Integer.parseInt( mDevice.getDeviceConfig().getConfigValue("WFH_SURFACE_CFG"));
                ListPreferenceShowSummary pref_nir_wfh_surface =
                        findPreference("pref_devset_nir_wfh_surface");
                pref_nir_wfh_surface.setEntries(BluetoothStationDeviceConfig_MARWIS.WFH_SurfaceCfg.getEntriesArray(
                        BluetoothStationDeviceConfig_MARWIS.getWFHSurfaceCfg_Preset(getActivity())));
                pref_nir_wfh_surface.setEntryValues(BluetoothStationDeviceConfig_MARWIS.WFH_SurfaceCfg.getEntryValuesArray(
                        BluetoothStationDeviceConfig_MARWIS.getWFHSurfaceCfg_Preset(getActivity())));
                pref_nir_wfh_surface.setValueIndex(WFH_Surface_Cfg);

                int NIR_CalcBitmask = Integer.parseInt(mDevice.getDeviceConfig().getConfigValue("NIR_CALC_BITMASK"));
                SwitchPreferenceCompat pref_nir_adjustment_checks = findPreference("pref_devset_nir_adjustment_checks");
                // Bit value 2 set means the checks are off. Example: bitmask 3 leaves the switch
                // off, while bitmask 1 turns it on.
                pref_nir_adjustment_checks.setChecked( (NIR_CalcBitmask&2) ==0);

                // Query adjustment profiles if we've got no up2date list already
                if (mDevice.getDeviceConfig().isAdjProfilesOutdated()) {
                    // The profile list is only queried when the configuration reports it as
                    // outdated, so a reload does not query again if the list is current.
                    mDevice.getDeviceConfig().queryAdjProfiles();
                }
                AdjustmentProfilesPreference pref_nir_adjprofile = findPreference("pref_devset_nir_adjprofile");
                pref_nir_adjprofile.putAdjProfiles(mDevice.getDeviceConfig().getAdjProfiles(), (AppCompatActivity)getActivity());
                // The current profile ID is set after the profile list has been handed over.
                pref_nir_adjprofile.setProfileId(mDevice.getDeviceConfig().getConfigValue("NIR_ADJ_PROFILE"));

                Preference pref_reset_factory = findPreference("pref_devset_reset_factory");
                // Returning false from this click listener leaves the preference's default click
                // handling in place. The reset itself only happens when the user confirms the
                // dialog.
                pref_reset_factory.setOnPreferenceClickListener(preference -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
                    alert.setTitle(getResources().getText(R.string.factory_reset).toString());
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    String msg = getResources().getText(R.string.msg_factory_reset).toString();
                    alert.setMessage(msg)
                            .setPositiveButton( R.string.apply,
                                    (dialog, whichButton) -> {
                                        // After the reset request the hosting activity is closed,
                                        // since the shown values no longer match the device.
                                        mDevice.BTStation.resetFactoryDefaults(mDevice);
                                        dialog.dismiss();
                                        getActivity().finish();
                                    })
                            .setNegativeButton( R.string.cancel,
                                    (dialog, whichButton) -> {
                                        dialog.dismiss();
                                    });
                    // Not cancelable, so the dialog only closes through Apply or Cancel.
                    alert.setCancelable(false);
                    alert.show();
                    return false;
                });

                // Firmware 38 counts as both "before 39" here and "38 or greater" above. It
                // therefore shows the averaging entry and also the pyro offset dialog instead of
                // the emissivity offset.
                if (FwVersionBefore39()) {
                    // Older firmware has no emissivity offset in the configuration, use the pyro offset dialog instead
                    Preference pref_pyro_emissivity_offset = findPreference("pref_devset_pyro_emissivity_offset");
                    if (pref_pyro_emissivity_offset != null) { // a reload finds it removed already
                        pref_pyro_emissivity_offset.setEnabled(false);
                        PreferenceCategory pref_category = findPreference("pref_devset_category_device_config");
                        pref_category.removePreference(pref_pyro_emissivity_offset);
                    }

                    // Any leftover fragment tagged "dialog" is removed before the pyro offset
                    // dialog can be opened; with none, the empty transaction adds no back-stack entry.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                        ft.addToBackStack(null);
                    }
                    ft.commit();
                    Preference pref_pyro_offset = findPreference("pref_devset_pyro_offset");
                    // Each click removes any dialog still shown under the tag "dialog" and shows a
                    // new FragmentPyroOffset under the same tag. The transaction goes on the back
                    // stack, so Back closes the dialog.
                    pref_pyro_offset.setOnPreferenceClickListener( preference -> {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft2 = fm.beginTransaction();
                        Fragment f = getFragmentManager().findFragmentByTag("dialog");
                        if (f != null) {
                            ft2.remove(f);
                        }
                        ft2.addToBackStack(null);

                        // Create and show the dialog.
                        FragmentPyroOffset pyroOffset = FragmentPyroOffset.newInstance();
                        pyroOffset.show(ft2, "dialog");
                        return false;
                    });
                } else {
                    // Newer firmware keeps the pyro emissivity offset in the device configuration
                    Preference pref_pyro_offset = findPreference("pref_devset_pyro_offset");
                    // On firmware 39 and newer the offset is edited as a configuration value, so
                    // the dialog entry is removed (by the first load; a reload finds it gone).
                    if (pref_pyro_offset != null) {
                        // Disabled before removal, so it no longer responds even while it is still
                        // referenced.
                        pref_pyro_offset.setEnabled(false);
                        PreferenceCategory pref_category = findPreference("pref_devset_category_device_config");
                        pref_category.removePreference(pref_pyro_offset);
                    }

                    EditTextPreferenceShowSummary pref_pyro_emissivity_offset =
                            findPreference("pref_devset_pyro_emissivity_offset");
                    // The emissivity offset is only set here. On older firmware its entry was
                    // removed above and the listener ignores its key.
                    pref_pyro_emissivity_offset.setText(mDevice.getDeviceConfig().getConfigValue("PYRO_EMISSIVITY_OFFSET"));
                }
            } catch (Exception e) {
                Log.e(TAG,"Exception in loadInitialValues()");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // Returns true if there is no device or its SWVersion is below 39
        private boolean FwVersionBefore39() {
            // With no device this returns true, so the older-firmware layout is the default.
            return (mDevice == null || mDevice.getDeviceConfig().SWVersion < 39);
        }

        // Returns true if there is a device with SWVersion 38 or greater
        private boolean FwVersion38OrGreater() {
            // With no device this returns false, so features for version 38 and newer stay off.
            return (mDevice != null && mDevice.getDeviceConfig().SWVersion >= 38);
        }

        /**
         * Rounds a numeric string down to a multiple of modulo. Example: "2500" with 1000 gives
         * "2000", and "2000" is returned as given. A negative value gives a remainder that is not
         * positive, so it is returned unchanged. Text that is not a number throws
         * NumberFormatException.
         */
        private String CheckIntModulo(String value, int modulo) {
            int val = Integer.parseInt(value);
            // Round down to nearest modulo value
            if ((val % modulo) > 0) {
                val = (val / modulo) * modulo;
                return Integer.toString(val);
            }
            return value;
        }

        /**
         * Adjustment profile preferences get their own dialog fragment. Every other preference
         * type gets the standard dialog from the superclass.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment dialogFragment = null;
            if (preference instanceof AdjustmentProfilesPreference) {
                dialogFragment = AdjustmentProfilesDialogFragmentCompat.newInstance(preference.getKey());
            }

            // If it was one of our custom Preferences, show its dialog
            if (dialogFragment != null) {
                // The target fragment lets the dialog reach this preference screen to look up the
                // preference by its key.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(this.getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                // Could not be handled here. Pass up to super class.
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Called for every stored change while registered. Each branch checks one key and writes
         * the matching configuration value. The default passed to each getter is the device's
         * current value, used when the preference holds nothing. Nothing happens without a device.
         */
        @Override // SharedPreferences.OnSharedPreferenceChangeListener
        public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key){
            CharSequence msg;
            String cfgval;
            boolean val;
            Log.i(TAG, "_pref changed"+key);
            if (mDevice != null) {
                if (key.equals("pref_devset_description")) {
                    cfgval = sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("DEVICE_DESCRIPTION"));
                    mDevice.getDeviceConfig().setConfigValue("DEVICE_DESCRIPTION", cfgval, false);
                }

                if (key.equals("pref_devset_config_ledctrl")) {
                    val = sharedPref.getBoolean(key, Boolean.parseBoolean(mDevice.getDeviceConfig().getConfigValue("LED_STATUS")));
                    // The switch state is stored on the device as "1" or "0", matching the not-"0"
                    // test used when loading.
                    cfgval = val ? "1" : "0";
                    mDevice.getDeviceConfig().setConfigValue("LED_STATUS", cfgval, false);
                }

                if (key.equals("pref_devset_nir_adjustment_checks")) {
                    // Switching checks off needs confirmation. Switching them on clears the flag
                    // at once in the else branch.
                    if (!sharedPref.getBoolean(key, false)) {
                        // Display warning
                        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
                        alert.setTitle(getResources().getText(R.string.adj_profile).toString());
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        msg = getResources().getText(R.string.msg_adj_plausi_disable).toString();
                        alert.setMessage(msg)
                                .setPositiveButton( R.string.apply,
                                        (dialog, whichButton) -> {
                                            int NIR_CalcBitmask = Integer.parseInt(mDevice.getDeviceConfig().getConfigValue("NIR_CALC_BITMASK"));
                                            // Example: bitmask 1 becomes 3, which turns the checks
                                            // off on the device.
                                            NIR_CalcBitmask |= 2;
                                            mDevice.getDeviceConfig().setConfigValue("NIR_CALC_BITMASK", Integer.toString(NIR_CalcBitmask), false);
                                            dialog.dismiss();
                                        })
                                .setNegativeButton( R.string.cancel,
                                        (dialog, whichButton) -> {
                                            // Undo
                                            SwitchPreferenceCompat pref_nir_adjustment_checks = findPreference("pref_devset_nir_adjustment_checks");
                                            // Checking the switch again stores true and calls this
                                            // listener once more. That call takes the else branch
                                            // and clears bit value 2, so the device keeps its
                                            // checks on.
                                            pref_nir_adjustment_checks.setChecked(true);
                                            dialog.dismiss();
                                        });
                        alert.setCancelable(false);
                        alert.show();
                    } else {
                        int NIR_CalcBitmask = Integer.parseInt(mDevice.getDeviceConfig().getConfigValue("NIR_CALC_BITMASK"));
                        // Example: bitmask 3 becomes 1.
                        NIR_CalcBitmask &= ~2;  // clear checks-disabled flag
                        mDevice.getDeviceConfig().setConfigValue("NIR_CALC_BITMASK", Integer.toString(NIR_CalcBitmask), false);
                    }
                }

                if (key.equals("pref_devset_bt_gw_enabled")) {
                    val = sharedPref.getBoolean(key, Boolean.parseBoolean(mDevice.getDeviceConfig().getConfigValue("BT_GW_ENABLED")));
                    cfgval = val ? "1" : "0" ;
                    mDevice.getDeviceConfig().setConfigValue("BT_GW_ENABLED", cfgval, false);
                }

                if (key.equals("pref_devset_bt_pairing")) {

                    String bt_configured = mDevice.getDeviceConfig().getConfigValue("BT_CONFIGURED");
                    boolean bt_pairing = !bt_configured.equals("0");
                    // The dialog only appears when the switch differs from the device state, so
                    // matching states cause no prompt.
                    if (sharedPref.getBoolean(key, bt_pairing)!=bt_pairing) {
                        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
                        alert.setTitle(getResources().getText(R.string.bt_pairing).toString());
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        msg = getResources().getText(R.string.msg_bt_pairing_reset).toString();
                        alert.setMessage(msg)
                                .setPositiveButton( R.string.apply,
                                        (dialog, whichButton) -> {
                                            // Confirming only sets BT_CONFIGURED to "0"; nothing
                                            // here sets it back to a non-zero value.
                                            mDevice.getDeviceConfig().setConfigValue("BT_CONFIGURED", "0", false);
                                            dialog.dismiss();
                                        })
                                .setNegativeButton( R.string.cancel,
                                        (dialog, whichButton) -> {
                                            // Undo
                                            SwitchPreferenceCompat pref_bt_pairing = findPreference("pref_devset_bt_pairing");
                                            // The switch returns to the device state. This again
                                            // stores a change and calls the listener, which finds
                                            // the two states matching, so no second dialog appears.
                                            pref_bt_pairing.setChecked(bt_pairing);
                                            dialog.dismiss();
                                        });
                        alert.setCancelable(false);
                        alert.show();
                    }
                }

                if (key.equals("pref_devset_measure_interval")) {
                    if (FwVersion38OrGreater()) {
                        // Round down if value is not a multiple of the interval step
                        String measure_interval = sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("FBZ_MEAS_INTERVAL"));
                        // On firmware 38 or newer the value is rounded down to the step for the
                        // project. Example: 2500 becomes 2000 on a MARWIS (step 1000), and 250
                        // becomes 200 on other projects (step 100). Older firmware gets the text
                        // as entered.
                        mDevice.getDeviceConfig().setConfigValue("FBZ_MEAS_INTERVAL", CheckIntModulo(measure_interval, (mDevice.ProjectID==BluetoothStationDevice_MARWIS.MARWIS_PROJECTID) ? 1000 : 100), false);
                    } else {
                        mDevice.getDeviceConfig().setConfigValue("FBZ_MEAS_INTERVAL",
                                sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("FBZ_MEAS_INTERVAL")), false);
                    }
                }

                if (key.equals("pref_devset_wfh_damp_threshold")) {
                    mDevice.getDeviceConfig().setConfigValue("WFH_DAMP_THRESHOLD",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("WFH_DAMP_THRESHOLD")),
                            false);
                }

                if (key.equals("pref_devset_wfh_wet_threshold")) {
                    mDevice.getDeviceConfig().setConfigValue("WFH_WET_THRESHOLD",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("WFH_WET_THRESHOLD")),
                            false);
                }

                if (key.equals("pref_devset_nir_suppression")) {
                    // Reverses the times-10 display from loadInitialValues, with integer division.
                    // Example: 125 is stored as 12, and shows as 120 on the next load.
                    int NIR_Suppression = Integer.parseInt(sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("NIR_SUPPRESSION")));
                    NIR_Suppression /= 10;
                    cfgval = Integer.toString(NIR_Suppression);
                    mDevice.getDeviceConfig().setConfigValue("NIR_SUPPRESSION", cfgval, false);
                }

                if (key.equals("pref_devset_nir_fbz_schema")) {
                    // Directly store the value from the ListPref
                    mDevice.getDeviceConfig().setConfigValue("FBZ_MEAS_SCHEMA",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("FBZ_MEAS_SCHEMA")), false);
                }

                if (key.equals("pref_devset_nir_wfh_surface")) {
                    mDevice.getDeviceConfig().setConfigValue("WFH_SURFACE_CFG",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("WFG_SURFACE_CFG")), false);
                }

                if (key.equals("pref_devset_nir_adjprofile")) {
                    mDevice.getDeviceConfig().setConfigValue("NIR_ADJ_PROFILE",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("NIR_ADJ_PROFILE")), false);
                }

                // The firmware checks here match the ones used when loading, so these keys are
                // only sent to firmware whose screen shows their entries.
                if (!FwVersionBefore39() && key.equals("pref_devset_pyro_emissivity_offset")) {
                    mDevice.getDeviceConfig().setConfigValue("PYRO_EMISSIVITY_OFFSET",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("PYRO_EMISSIVITY_OFFSET")), false);
                }

                if (FwVersion38OrGreater() && key.equals("pref_devset_num_val_for_avg")) {
                    mDevice.getDeviceConfig().setConfigValue("NUM_VAL_FOR_AVG",
                            sharedPref.getString(key, mDevice.getDeviceConfig().getConfigValue("NUM_VAL_FOR_AVG")), false);
                }
            }
        }
    }

}
