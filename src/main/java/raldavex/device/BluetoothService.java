package raldavex.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import raldavex.app.marwisapp.R;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasValueSet;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * The bound service that every screen uses to reach the stations: it lists the bonded MARWIS
 * stations, connects one of them and tells each step with local broadcasts, forwards UMB requests
 * to the connected station and hands out the measurement database. Screens hand it on in fields,
 * not in Bundles, which are written out with the saved state; nothing of it is serialized.
 */
public class BluetoothService extends Service implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "BluetoothService";

    public static final String INTENT_BT_DEVICELIST_CHANGED = "raldavex.device.intent.action.BT_DEVICELIST_CHANGED";
    public static final String INTENT_BT_CONNECTION_CHANGED = "raldavex.device.intent.action.BT_CONNECTION_CHANGED";
    public static final String EXTRA_BT_DEVICE_NAME = "BT_DEVICE_NAME";
    public static final String EXTRA_BT_DEVICE_STATE = "BT_DEVICE_STATE";
    public static final String EXTRA_BT_CONN_STATE = "BT_CONN_STATE";

    /** BT_DEVICE_STATE values. */
    public static final int STATE_NOT_READY = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_INITIALIZING = 2;
    public static final int STATE_CONNECTED = 3;

    /** Bonded devices whose name starts with this are stations. */
    public static final String STATION_NAME_PREFIX = "MARWIS";

    /** Receives each value set read from the connected station, on the polling thread. */
    public interface MeasValueSetListener {
        void onMeasValueSet(MeasValueSet set);
    }

    public class BTConnServiceBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private final transient IBinder mBinder = new BTConnServiceBinder();
    /** One object per address, so the connected station stays the same object in every list. */
    private final transient Map<String, BluetoothStation> mStations = new HashMap<>();
    private transient ExecutorService mConnectExecutor;
    private transient volatile BluetoothStation mCurStation;
    private transient volatile MeasValueSetListener mMeasValueSetListener;
    private transient DBMeasurement mDBMeasurement;

    /** Bond and adapter changes change the list of stations. */
    private final transient BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) != BluetoothAdapter.STATE_ON) {
                BluetoothStation station = mCurStation;
                if (station != null) {
                    disconnectStation(station);
                    return;
                }
            }
            sendDeviceListChanged();
        }
    };

    /** True when the phone has Bluetooth and it is switched on. */
    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConnectExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "BTService connect");
            thread.setDaemon(true);
            return thread;
        });
        mDBMeasurement = DBMeasurement.getInstance(this);
        mDBMeasurement.open();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBluetoothReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBluetoothReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBluetoothReceiver);
        mConnectExecutor.shutdownNow();
        BluetoothStation station = mCurStation;
        mCurStation = null;
        if (station != null) {
            station.disconnect();
        }
        mDBMeasurement.close();
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // stations

    /** The bonded stations (name starting with "MARWIS"), sorted by name; empty with Bluetooth off. */
    public ArrayList<BluetoothStation> getValidDeviceList() {
        ArrayList<BluetoothStation> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return list;
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to list the bonded devices", e);
            return list;
        }
        synchronized (mStations) {
            HashMap<String, BluetoothStation> valid = new HashMap<>();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    String name;
                    try {
                        name = device.getName();
                    } catch (SecurityException e) {
                        name = null;
                    }
                    if (name == null || !name.startsWith(STATION_NAME_PREFIX)) {
                        continue;
                    }
                    BluetoothStation station = mStations.get(device.getAddress());
                    if (station == null) {
                        station = new BluetoothStation(this, device);
                    }
                    valid.put(device.getAddress(), station);
                    list.add(station);
                }
            }
            // Stations no longer bonded are forgotten, unless it is the connected one.
            BluetoothStation current = mCurStation;
            mStations.clear();
            mStations.putAll(valid);
            if (current != null) {
                mStations.put(current.BTDevice.getAddress(), current);
            }
        }
        list.sort(Comparator.comparing(BluetoothStation::getName).thenComparing(s -> s.BTDevice.getAddress()));
        return list;
    }

    private BluetoothStation stationFor(BluetoothDevice device) {
        synchronized (mStations) {
            BluetoothStation station = mStations.get(device.getAddress());
            if (station == null) {
                station = new BluetoothStation(this, device);
                mStations.put(device.getAddress(), station);
            }
            return station;
        }
    }

    /**
     * connect true: connects the device's station on a worker thread (disconnecting another one
     * first) and tells each step with BT_CONNECTION_CHANGED: 1 connecting, 2 initialising, then 3
     * connected or -1 not ready; then BT_DEVICELIST_CHANGED. connect false: disconnects it.
     */
    public void connectBTDevice(final BluetoothDevice device, final boolean connect) {
        if (device == null) {
            return;
        }
        if (mConnectExecutor == null || mConnectExecutor.isShutdown()) {
            Log.w(TAG, "Service not running; no connection to " + device.getAddress());
            return;
        }
        mConnectExecutor.execute(() -> {
            BluetoothStation station = stationFor(device);
            if (!connect) {
                if (station == mCurStation) {
                    disconnectStation(station);
                }
                return;
            }
            BluetoothStation current = mCurStation;
            if (current == station && station.isConnected()) {
                sendConnectionChanged(station, STATE_CONNECTED, true);
                sendDeviceListChanged();
                return;
            }
            if (current != null) {
                disconnectStation(current);
            }
            connectStation(station);
        });
    }

    /** Runs on the connect thread. */
    private void connectStation(BluetoothStation station) {
        sendConnectionChanged(station, STATE_CONNECTING, false);
        try {
            station.open();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Connecting " + station.BTDevice.getAddress() + " failed", e);
            sendConnectionChanged(station, STATE_NOT_READY, false);
            sendDeviceListChanged();
            return;
        }

        sendConnectionChanged(station, STATE_INITIALIZING, false);
        boolean ready;
        try {
            ready = station.initialize(getCurStationID(), getMarwisAddress());
        } catch (RuntimeException e) {
            Log.e(TAG, "Initialising " + station.BTDevice.getAddress() + " failed", e);
            ready = false;
        }
        if (!ready) {
            station.disconnect();
            sendConnectionChanged(station, STATE_NOT_READY, false);
        } else {
            mCurStation = station;
            sendConnectionChanged(station, STATE_CONNECTED, true);
        }
        sendDeviceListChanged();
    }

    /** Disconnects the station and tells it (BT_CONN_STATE false, then the list). */
    void disconnectStation(BluetoothStation station) {
        if (station == mCurStation) {
            mCurStation = null;
        }
        station.disconnect();
        sendConnectionChanged(station, STATE_DISCONNECTED, false);
        sendDeviceListChanged();
    }

    /** Called by a station whose connection ended without our doing (any thread). */
    void onStationConnectionLost(final BluetoothStation station) {
        try {
            mConnectExecutor.execute(() -> {
                if (station == mCurStation) {
                    disconnectStation(station);
                } else {
                    // still connecting: the connect step tells the failure
                    station.disconnect();
                }
            });
        } catch (RejectedExecutionException e) {
            station.disconnect();
        }
    }

    /** The connected station, or null. */
    public BluetoothStation getCurConnStation() {
        BluetoothStation station = mCurStation;
        return (station != null && station.isConnected()) ? station : null;
    }

    public boolean getConnState() {
        return getCurConnStation() != null;
    }

    /** The station ID setting (pref_devcon_station_id). */
    public int getCurStationID() {
        return getIntSetting(R.string.pref_devcon_station_id, R.string.pref_devcon_station_id_default);
    }

    /** The MARWIS UMB address setting (pref_devcon_address). */
    int getMarwisAddress() {
        return getIntSetting(R.string.pref_devcon_address, R.string.pref_devcon_address_default);
    }

    private int getIntSetting(int keyId, int defaultId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fallback = getString(defaultId);
        String value = prefs.getString(getResources().getResourceEntryName(keyId), fallback);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Integer.parseInt(fallback);
        }
    }

    public DBMeasurement getDBMeasurement() {
        return mDBMeasurement;
    }

    // ---------------------------------------------------------------------------------------------
    // UMB and values

    /** Sends the request to the connected station (1 s, one try); null without a station or answer. */
    public UMB_Response UMBQuery(UMB_Request request) {
        BluetoothStation station = getCurConnStation();
        return (station != null) ? station.UMBQuery(request) : null;
    }

    /** As UMBQuery(request) with the timeout in ms and the number of tries. */
    public UMB_Response UMBQuery(UMB_Request request, int timeoutMs, int tries) {
        BluetoothStation station = getCurConnStation();
        return (station != null) ? station.UMBQuery(request, timeoutMs, tries) : null;
    }

    public void setMeasValueSetListener(MeasValueSetListener listener) {
        mMeasValueSetListener = listener;
    }

    void onMeasValueSet(MeasValueSet set) {
        MeasValueSetListener listener = mMeasValueSetListener;
        if (listener != null) {
            listener.onMeasValueSet(set);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // broadcasts

    private void sendConnectionChanged(BluetoothStation station, int state, boolean connected) {
        Intent intent = new Intent(INTENT_BT_CONNECTION_CHANGED);
        intent.putExtra(EXTRA_BT_DEVICE_NAME, station.getName());
        intent.putExtra(EXTRA_BT_DEVICE_STATE, state);
        intent.putExtra(EXTRA_BT_CONN_STATE, connected);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDeviceListChanged() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_BT_DEVICELIST_CHANGED));
    }
}
