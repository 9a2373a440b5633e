package raldavex.device;

import java.io.Serializable;

import raldavex.protocol.umb.UMB_Address;

/**
 * A UMB device inside a Bluetooth station (the MARWIS sensor, a CHSIM), addressed through the
 * station's connection. Serializable only so that screens can hand it on in Bundles within the
 * process; the station itself is not serialized.
 */
public abstract class BluetoothStationDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    public final transient BluetoothStation BTStation;
    public final UMB_Address UMBDeviceAddr;
    public final int ProjectID;
    public final int ClassID;

    protected BluetoothStationDevice(BluetoothStation btStation, UMB_Address umbDeviceAddr, int projectId, int classId) {
        BTStation = btStation;
        UMBDeviceAddr = umbDeviceAddr;
        ProjectID = projectId;
        ClassID = classId;
    }

    /** Called by the station when its connection ends. */
    public abstract void deinitialize();

    /** The device's last read status object (its type depends on the device). */
    public abstract Object getDeviceStatus();

    /** Reads the configuration from the device again, dropping local changes. */
    public abstract boolean resetDeviceConfig();

    public abstract BluetoothStationDeviceConfig getDeviceConfig();
}
