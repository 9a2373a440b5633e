/*
 * Reads a station device's name, versions, extended info and a caller-supplied set of
 * configuration parameters through blocking UMB queries while it is constructed, then lets callers
 * read and change those parameters by name. Each query goes through the device's station; a
 * missing station, a null reply or an invalid reply leaves a default value and clears the validity
 * flag instead of stopping construction. A change is either written to the device at once or only
 * stored locally and flagged as modified. applyConfigValues later writes, on a background task,
 * each parameter whose own isModified reports true.
 */
package raldavex.device;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_ExtDeviceInfo;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

public abstract class BluetoothStationDeviceConfig {

    private static final String TAG = "BTStationDeviceConfig";
    /**
     * Starts true and is only ever cleared, by a failed query in the constructor; nothing sets it
     * back to true.
     */
    private boolean mIsValid = true;
    /**
     * Set by setModified or by a local-only edit in setConfigValue, and cleared at the end of the
     * constructor.
     */
    private boolean mIsModified;
    private final UMB_ConfigurationParm[] mConfigParms;

    protected final BluetoothStationDevice BTStationDevice;
    public final String DeviceName;
    public final int SWVersion;
    public final int HWVersion;
    public final int BLVersion;
    public final UMB_ExtDeviceInfo ExtDeviceInfo;

    public boolean isModified(){
        return mIsModified;
    }

    protected void setModified(){
        mIsModified = true;
    }
    /**
     * Containing false if the read value description of the class object is incomplete
     * due to failed one or more device queries after construction of the class instance.
     */
    public boolean isValid(){
        return mIsValid;
    }


    /**
     * All queries block the calling thread. The array is kept by reference, so the caller's
     * parameter objects receive the values read here.
     */
    protected BluetoothStationDeviceConfig(BluetoothStationDevice btStationDevice, UMB_ConfigurationParm[] configParms) {

        mConfigParms = configParms;
        BTStationDevice = btStationDevice;
        UMB_Address bleStationAdr = BTStationDevice.UMBDeviceAddr;
        // With no station the adapter address is null and every query below is skipped, so the
        // instance ends up invalid with default values.
        UMB_Address bleAdapterAdr = (BTStationDevice.BTStation != null) ? BTStationDevice.BTStation.UMBStationAddr : null;
        BluetoothStation btStation = BTStationDevice.BTStation;
        UMB_Response umbQueryResponse;

        // read device name
        umbQueryResponse = (btStation != null) ? btStation.UMBQuery(UMB_Request.Gen_ReadDeviceName(bleStationAdr, bleAdapterAdr)): null;
        if(umbQueryResponse == null || !umbQueryResponse.isValid()) {
            DeviceName = "UNKNOWN";
            mIsValid = false;
        } else {
            DeviceName = umbQueryResponse.getResponseData().getDeviceName();
        }

        // read sw and hw version
        umbQueryResponse = (btStation != null) ? btStation.UMBQuery(UMB_Request.Gen_ReadDeviceInfo(bleStationAdr, bleAdapterAdr, (byte) 18) ): null;
        if(umbQueryResponse == null || !umbQueryResponse.isValid()) {
            SWVersion = 0;
            HWVersion = 0;
            mIsValid = false;
        } else {
            SWVersion = umbQueryResponse.getResponseData().getSWVersion().byteValue();
            HWVersion = umbQueryResponse.getResponseData().getHWVersion().byteValue();
        }


        // read bt bootloader version
        umbQueryResponse =  (btStation != null) ? btStation.UMBQuery(UMB_Request.Gen_ReadDeviceInfo(bleStationAdr, bleAdapterAdr, (byte) 64) ): null;
        if(umbQueryResponse == null || !umbQueryResponse.isValid()) {
            BLVersion = 0;
            mIsValid = false;
        } else {
            BLVersion = umbQueryResponse.getResponseData().getBLVersion().byteValue();
        }

        // read ext device info
        umbQueryResponse =  (btStation != null) ? btStation.UMBQuery(UMB_Request.Gen_ReadDeviceInfo(bleStationAdr, bleAdapterAdr, (byte) 19) ): null;
        if(umbQueryResponse == null || !umbQueryResponse.isValid()) {
            ExtDeviceInfo = null;
            mIsValid = false;
        } else {
            ExtDeviceInfo = umbQueryResponse.getResponseData().getExtDeviceInfo();
        }


        // read configuration parameters
        for(UMB_ConfigurationParm configParm : mConfigParms) {

            umbQueryResponse = (btStation != null) ? btStation.UMBQuery(UMB_Request.Gen_ReadConfiguration(bleStationAdr, bleAdapterAdr, configParm.Address, (byte) configParm.getDataSize())): null;
            if(umbQueryResponse == null || !umbQueryResponse.isValid()) {
                mIsValid = false;
            } else {
                configParm.setDataValue(umbQueryResponse.getResponseData().getConfigValue());
            }
        }

        // Cleared here so that reading values from the device does not count as a change.
        mIsModified = false;
    }

    /**
     * Linear, case-sensitive search in which the first match wins; an unknown name gives
     * "UNDEFINED". The name must not be null.
     */
    public String getConfigValue(String name) {
        for(UMB_ConfigurationParm configParm : mConfigParms) {
            if(name.equals(configParm.Name)) {
                return configParm.getValueString();
            }
        }
        return "UNDEFINED";
    }

    /**
     * Returns true only if a matching parameter was writable, actually changed, and was either
     * stored for later or written successfully. Setting a parameter to its current value returns
     * false and sends nothing. There is no break, so every entry with that name is handled.
     */
    public boolean setConfigValue(String name, String newValue, boolean sendToDevice) {
        boolean result = false;

        for(UMB_ConfigurationParm configParm : mConfigParms) {
            if (name.equals(configParm.Name))
                if (!configParm.ReadOnly && !configParm.getValueString().equals(newValue)){
                    configParm.setValueString(newValue);
                    if (sendToDevice) {
                        // If the write fails, the new value stays stored locally, the result stays
                        // false, and the instance is not marked modified.
                        if (writeConfigValue(configParm)) {
                            result = true;
                        }
                    }
                    else {
                        // written later when the device is connected
                        mIsModified = true;
                        result = true;
                    }
                }
        }
        return result;

    }

    /**
     * Single immediate write using the non-PIN request. Success means a non-null, valid response;
     * the response status is not checked here.
     */
    private boolean writeConfigValue(UMB_ConfigurationParm configParm){

        BluetoothStation btStation =  BTStationDevice.BTStation;
        if (btStation == null) return false;
        UMB_Address bleAdapterAdr = btStation.UMBStationAddr;
        UMB_Response resp = btStation.UMBQuery(UMB_Request.Gen_WriteConfiguration(BTStationDevice.UMBDeviceAddr, bleAdapterAdr, configParm.Address, configParm.getDataValue().array()));
        return ((resp != null) && (resp.isValid()));
    }

    public interface OnConfigValuesWritten {
        void postResult(boolean result);

    }

    // <editor-fold defaultstate="collapsed" desc="Query Messages; Async task">
    private class writeConfigValues_AsyncTask extends AsyncTask<OnConfigValuesWritten , Void, Boolean> {

        OnConfigValuesWritten mApplyInterface;

        @Override
        protected Boolean doInBackground(OnConfigValuesWritten... params) {
            // Kept so that onPostExecute can pass the result to the caller on the UI thread.
            mApplyInterface = params[0];
            boolean result = false;
            BluetoothStation btStation = BTStationDevice.BTStation;

            if (btStation != null){
                // Begins as true, so having no modified parameters counts as success. Any failed
                // write makes it false, but the remaining writes still run. Without a station the
                // result stays false.
                result = true;
                UMB_Address bleAdapterAdr = btStation.UMBStationAddr;
                UMB_Address bleStationAdr = BTStationDevice.UMBDeviceAddr;
                UMB_ConfigurationParm[] confParms = BluetoothStationDeviceConfig.this.mConfigParms;
                UMB_Response resp;
                for (UMB_ConfigurationParm confParm: confParms) {
                    if (confParm.isModified()) {
                        resp = btStation.UMBQuery(UMB_Request.Gen_WriteConfigurationPIN(bleStationAdr, bleAdapterAdr,confParm.Address, confParm.getDataValue().array()));
                        // Unlike writeConfigValue, a nonzero response status also counts as
                        // failure here.
                        if (resp == null || !resp.isValid() || resp.getResponseStatus()!= 0x00) result = false;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mApplyInterface != null){
                mApplyInterface.postResult(result);
            }
        }
    }

    /**
     * With a callback, this returns true at once and the real outcome arrives through postResult.
     * With null, it blocks on get() until the writes finish and returns their result, or false if
     * the wait is interrupted or the task throws.
     */
    public boolean applyConfigValues(OnConfigValuesWritten applyInterface){
        boolean result = false;
        writeConfigValues_AsyncTask configValuesTask  = new writeConfigValues_AsyncTask();
        configValuesTask.execute(applyInterface);
        if (applyInterface != null) result = true;
        else
            try {
                result = configValuesTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        return result;
    }

    // </editor-fold>
}
