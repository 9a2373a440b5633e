package raldavex.device.CHSIM;

import raldavex.device.BluetoothStationDevice;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.protocol.umb.UMB_ConfigurationParm;

/**
 * Configuration of a CHSIM device: its identity and a short parameter list, read by the base
 * class while the object is built.
 */
public final class BluetoothStationDeviceConfig_CHSIM extends BluetoothStationDeviceConfig {

    private static final String TAG = "CHSIMDeviceConfig";

    private BluetoothStationDeviceConfig_CHSIM(BluetoothStationDevice device) {
        super(device, new UMB_ConfigurationParm[]{
                new UMB_ConfigurationParm("DEVICE_DESCRIPTION", 0x0010, (byte) 0, 40, false),
                new UMB_ConfigurationParm("MEAS_INTERVAL", 0x0040, (byte) 0x14, 4, false),
        });
    }

    /** Reads the device's identity and configuration; blocks until every query is answered. */
    public static BluetoothStationDeviceConfig_CHSIM newInstance(BluetoothStationDevice device) {
        return new BluetoothStationDeviceConfig_CHSIM(device);
    }
}
