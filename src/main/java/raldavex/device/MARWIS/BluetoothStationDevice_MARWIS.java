package raldavex.device.MARWIS;

import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * Initializes and holds status and configuration of the MARWIS road sensor inside a Bluetooth
 * station.
 */
public final class BluetoothStationDevice_MARWIS extends BluetoothStationDevice {

    private static final String TAG = "MARWISBluetoothDevice";

    public static final int MARWIS_PROJECTID = 1602;
    public static final int MARWIS_CLASSID = 0xA0;

    /** Road temperature channels in °C and °F. */
    public static final UInt16 MARWIS_CH_RoadTemp_C = new UInt16(100);
    public static final UInt16 MARWIS_CH_RoadTemp_F = new UInt16(105);

    /** Monitor commands may take the device longer than ordinary requests. */
    private static final int MONITOR_TIMEOUT_MS = 3000;

    private BluetoothStationDeviceStatus_MARWIS mDeviceStatus;
    private BluetoothStationDeviceConfig_MARWIS mDeviceConfig;

    private BluetoothStationDevice_MARWIS(BluetoothStation btStation, UMB_Address umbDeviceAddr) {
        super(btStation, umbDeviceAddr, MARWIS_PROJECTID, MARWIS_CLASSID);
    }

    /**
     * Returns null when the device does not answer its first status query; the configuration is
     * read only after the status has been read.
     */
    public static BluetoothStationDevice_MARWIS newInstance(BluetoothStation btStation, UMB_Address umbDeviceAddr) {
        BluetoothStationDevice_MARWIS device = new BluetoothStationDevice_MARWIS(btStation, umbDeviceAddr);
        device.mDeviceStatus = new BluetoothStationDeviceStatus_MARWIS(device);
        if (!device.mDeviceStatus.queryStatus()) {
            return null;
        }
        device.mDeviceConfig = BluetoothStationDeviceConfig_MARWIS.newInstance(device);
        return device;
    }

    /**
     * The last read status and configuration stay readable so that open screens do not fail;
     * their queries return nothing once the station is disconnected.
     */
    @Override
    public void deinitialize() {
    }

    @Override
    public BluetoothStationDeviceStatus_MARWIS getDeviceStatus() {
        return mDeviceStatus;
    }

    /**
     * Re-reads the whole configuration from the device and drops local changes that were never
     * sent. When the device does not answer completely, the old configuration stays and the
     * result is false.
     */
    @Override
    public boolean resetDeviceConfig() {
        BluetoothStationDeviceConfig_MARWIS config = BluetoothStationDeviceConfig_MARWIS.newInstance(this);
        if (config == null || !config.isValid()) {
            return false;
        }
        mDeviceConfig = config;
        return true;
    }

    @Override
    public BluetoothStationDeviceConfig_MARWIS getDeviceConfig() {
        return mDeviceConfig;
    }

    /**
     * Sends a monitor text command (UMB 0x88) and returns the device's text answer, or a text
     * starting with "ERROR" when the device does not answer or refuses the command.
     */
    public String umbMonitorCmd(String command) {
        BluetoothStation station = BTStation;
        if (station == null || !station.isConnected()) {
            return "ERROR: no device connected";
        }
        UMB_Response resp = station.UMBQuery(
                UMB_Request.Gen_MonitorCmd(UMBDeviceAddr, station.UMBStationAddr, command),
                MONITOR_TIMEOUT_MS, 1);
        if (resp == null || !resp.isValid()) {
            return "ERROR: no answer";
        }
        if (resp.getResponseStatus() != 0) {
            return "ERROR: " + (resp.getResponseStatus() & 0xFF);
        }
        String text = resp.getResponseData().getText();
        return text != null ? text : "";
    }
}
