package raldavex.device;

import java.io.Serializable;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * A UMB device inside a Bluetooth station (the MARWIS sensor, a CHSIM), addressed through the
 * station's connection. Screens hand it on in fields, not in Bundles, which are written out with
 * the saved state; the station itself is not serialized.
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

    /**
     * Reads the device's status (0x26): the answer's data after the status byte, or null when the
     * device does not answer or answers an error.
     */
    public byte[] readStatusData() {
        BluetoothStation station = BTStation;
        if (station == null) {
            return null;
        }
        UMB_Response resp = station.UMBQuery(UMB_Request.Gen_ReadStatus(UMBDeviceAddr, station.UMBStationAddr));
        if (resp == null || !resp.isValid() || resp.getResponseStatus() != 0) {
            return null;
        }
        return resp.getResponseData().getData();
    }

    /** Called by the station when its connection ends. */
    public abstract void deinitialize();

    /** The device's last read status object (its type depends on the device). */
    public abstract Object getDeviceStatus();

    /** Reads the configuration from the device again, dropping local changes. */
    public abstract boolean resetDeviceConfig();

    public abstract BluetoothStationDeviceConfig getDeviceConfig();
}
