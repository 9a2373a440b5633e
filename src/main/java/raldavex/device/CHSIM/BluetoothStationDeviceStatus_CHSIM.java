package raldavex.device.CHSIM;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.app.marwisapp.MarwisAppApplication;

/**
 * Last status read from a CHSIM device (UMB 0x26); each successful read is told with
 * BluetoothStationDevice_CHSIM.INTENT_BT_DEVICESTATUS_UPDATED.
 */
public class BluetoothStationDeviceStatus_CHSIM {

    private static final String TAG = "CHSIMDeviceStatus";

    private final BluetoothStationDevice_CHSIM mDevice;
    private volatile int mDeviceStatus = -1;

    public BluetoothStationDeviceStatus_CHSIM(BluetoothStationDevice_CHSIM device) {
        mDevice = device;
    }

    /** Reads the status from the device; false (old value kept) when it does not answer. */
    public boolean queryStatus() {
        byte[] data = mDevice.readStatusData();
        if (data == null || data.length < 2) {
            return false;
        }
        mDeviceStatus = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;

        Context context = MarwisAppApplication.getInstance();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(BluetoothStationDevice_CHSIM.INTENT_BT_DEVICESTATUS_UPDATED));
        }
        return true;
    }

    /** -1 before the first successful read. */
    public int getDeviceStatus() {
        return mDeviceStatus;
    }
}
