package raldavex.device.MARWIS;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.app.marwisapp.MarwisAppApplication;
import raldavex.app.marwisapp.R;
import raldavex.device.BluetoothStationDevice;

/**
 * Last status read from a MARWIS device (UMB 0x26): device and measure status, LED and body
 * temperature. Each successful read is told with INTENT_BT_DEVICESTATUS_UPDATED.
 */
public class BluetoothStationDeviceStatus_MARWIS {

    private static final String TAG = "MARWISDeviceStatus";

    public static final String INTENT_BT_DEVICESTATUS_UPDATED = "raldavex.device.MARWIS.intent.action.BT_DEVICESTATUS_UPDATED";

    /** Device status: hot boot, the device is warming up. */
    public static final int DEVICE_STATUS_HOT_BOOT = 8;
    /** Measure status: ready for an adjustment. */
    public static final int MEASURE_STATUS_ADJ_READY = 256;

    private final BluetoothStationDevice mDevice;
    private volatile int mDeviceStatus = -1;
    private volatile int mMeasureStatus = -1;
    private volatile float mLEDTemp = 0f;
    private volatile float mBDYTemp = 0f;

    public BluetoothStationDeviceStatus_MARWIS(BluetoothStationDevice device) {
        mDevice = device;
    }

    /** Reads the status from the device; false (old values kept) when it does not answer. */
    public boolean queryStatus() {
        byte[] data = mDevice.readStatusData();
        if (data == null || data.length < 12) {
            return false;
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        mDeviceStatus = buf.getShort() & 0xFFFF;
        mMeasureStatus = buf.getShort() & 0xFFFF;
        mLEDTemp = buf.getFloat();
        mBDYTemp = buf.getFloat();

        Context context = MarwisAppApplication.getInstance();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(INTENT_BT_DEVICESTATUS_UPDATED));
        }
        return true;
    }

    public float getLEDTemp() {
        return mLEDTemp;
    }

    public float getBDYTemp() {
        return mBDYTemp;
    }

    /** -1 before the first successful read. */
    public int getDeviceStatus() {
        return mDeviceStatus;
    }

    /** -1 before the first successful read. */
    public int getMeasureStatus() {
        return mMeasureStatus;
    }

    public String getDeviceStatus(Context context) {
        int status = mDeviceStatus;
        if (status == 0) {
            return context.getString(R.string.marwis_device_status_ok);
        } else if (status == DEVICE_STATUS_HOT_BOOT) {
            return context.getString(R.string.marwis_device_status_hot_boot);
        }
        return context.getString(R.string.marwis_device_status_error, status);
    }

    public String getMeasureStatus(Context context) {
        int status = mMeasureStatus;
        if (status == 0) {
            return context.getString(R.string.marwis_measure_status_ok);
        } else if (status == MEASURE_STATUS_ADJ_READY) {
            return context.getString(R.string.marwis_measure_status_adj_ready);
        }
        return context.getString(R.string.marwis_measure_status_error, status);
    }
}
