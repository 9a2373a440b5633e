/*
 * Creates a CHSIM station device only when its first status query succeeds, pairing it with a
 * status object and a configuration read from the device. The factory returns null otherwise.
 */
package raldavex.device.CHSIM;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.protocol.umb.UMB_Address;

/**
 * Initializes and holds environment data for the CHSIM Bluetooth slave station device.
 */
public final class BluetoothStationDevice_CHSIM extends BluetoothStationDevice {

    private static final String TAG = "CHSIMBluetoothDevice";

    public static final String INTENT_BT_DEVICESTATUS_UPDATED = "raldavex.device.CHSIM.intent.action.BT_DEVICESTATUS_UPDATED";

    public static final int CHSIM_PROJECTID = 0x05DF;
    private BluetoothStationDeviceStatus_CHSIM mDeviceStatus;
    private BluetoothStationDeviceConfig_CHSIM mDeviceConfig;

    /**
     * Private, so instances come only from newInstance, which sets up status and configuration.
     */
    private BluetoothStationDevice_CHSIM(BluetoothStation btStation, UMB_Address umbSlaveAddr) {
        super(btStation, umbSlaveAddr, CHSIM_PROJECTID, 0xC0);
    }

    public static BluetoothStationDevice_CHSIM newInstance(BluetoothStation btStation, UMB_Address umbSlaveAddr){
        BluetoothStationDevice_CHSIM device = new BluetoothStationDevice_CHSIM(btStation, umbSlaveAddr);
        device.mDeviceStatus = new BluetoothStationDeviceStatus_CHSIM(device);
        // Status is queried before the configuration is built. If it fails, no configuration reads
        // happen and the half-built device is discarded.
        if (device.mDeviceStatus.queryStatus()) {
            device.mDeviceConfig = BluetoothStationDeviceConfig_CHSIM.newInstance(device);
        }else {
            device = null;
        }
        return device;
    }


    @Override
    public void deinitialize() {
        // Drops both references, so the getters return null afterwards.
        mDeviceStatus = null;
        mDeviceConfig = null;
    }

    @Override
    public BluetoothStationDeviceStatus_CHSIM getDeviceStatus() {
        return mDeviceStatus;
    }


    @Override
    public boolean resetDeviceConfig (){
        // Replaces the held configuration with a fresh read from the device and reports whether
        // the factory produced an instance.
        mDeviceConfig = BluetoothStationDeviceConfig_CHSIM.newInstance(this);
        return (mDeviceConfig != null) ? true : false;

    }

    @Override
    public BluetoothStationDeviceConfig_CHSIM getDeviceConfig() {
        return mDeviceConfig;
    }



}
