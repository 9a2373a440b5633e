/*
 * Holds one bonded station's RFCOMM connection and the state that depends on it. The service calls
 * open(), then initialize(), and disconnect() to end it. open starts a reader thread that splits
 * incoming bytes into frames and queues them; the synchronized UMBQuery writes one request and
 * takes queued frames until a matching answer arrives. initialize finds the MARWIS and optional
 * CHSIM devices, adds missing MARWIS channels to the database and starts a poll thread, which
 * reads the enabled channels about once a second, stores each value set and hands it to the
 * service. A reader that ends without disconnect() reports the loss once per connection.
 */
package raldavex.device;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.measure.MeasChannelID;
import raldavex.measure.MeasStation;
import raldavex.measure.MeasValue;
import raldavex.measure.MeasValueSet;
import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;

/**
 * One bonded Bluetooth station and its RFCOMM connection: UMB requests one at a time, the UMB
 * devices found on connecting, their channels stored in the measurement database, and the polling
 * of the enabled channels while connected.
 */
public class BluetoothStation {

    private static final String TAG = "BluetoothStation";

    /** Serial port profile. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Every request built here uses this as the sender address, through UMBStationAddr.
     */
    public static final int UMB_STATION_ADDRESS = 0xF001;
    public static final int CHSIM_ADDRESS = 0xC001;
    public static final int DEFAULT_TIMEOUT_MS = 1000;

    /**
     * A frame can only start at this byte; readFrames drops anything before it.
     */
    private static final byte SOH = 0x01;
    /**
     * Serves as the buffer size and as the expected length until the seventh byte gives the real
     * one, so pos cannot reach length early.
     */
    private static final int MAX_FRAME_LENGTH = 255 + 12;
    /**
     * Target period of one poll round, including the time its own queries take.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    /**
     * The status is queried on every fifth round that actually polls: with 1 s rounds, about every
     * 5 s.
     */
    private static final int STATUS_POLL_DIVIDER = 5;
    /**
     * The enabled channels are read in chunks of this size: for example, 32 channels take requests
     * of 15, 15 and 2.
     */
    private static final int MAX_CHANNELS_PER_REQUEST = 15;
    /**
     * disconnect waits at most this long for each thread it stops.
     */
    private static final int THREAD_JOIN_MS = 2000;

    public final BluetoothDevice BTDevice;
    /**
     * The sender address in every request; isAnswerTo expects it to appear as the receiver in the
     * answer.
     */
    public final UMB_Address UMBStationAddr = new UMB_Address(new UInt16(UMB_STATION_ADDRESS));

    private final BluetoothService mService;
    /**
     * Guards the socket, the streams and the thread fields, and the changes of mOpen and mReady in
     * open, initialize and disconnect.
     */
    private final Object mConnLock = new Object();
    /**
     * Filled by the reader thread and drained by UMBQuery; it is unbounded, so offer never blocks
     * the reader.
     */
    private final BlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write lets the poll thread iterate while disconnect clears the list.
     */
    private final CopyOnWriteArrayList<BluetoothStationDevice> mDevices = new CopyOnWriteArrayList<>();
    /**
     * Reset by open; initialize also checks it, so a loss during initialisation fails the connect.
     */
    private final AtomicBoolean mLossReported = new AtomicBoolean();

    private BluetoothSocket mSocket;
    private InputStream mInput;
    /**
     * Volatile because UMBQuery reads it without taking mConnLock.
     */
    private volatile OutputStream mOutput;
    private Thread mReaderThread;
    private Thread mPollThread;
    /** Socket connected and reader running. */
    private volatile boolean mOpen;
    /** Devices found; measuring. */
    private volatile boolean mReady;
    /** Set while we close the connection ourselves, so that the reader's end is no loss. */
    private volatile boolean mClosing;
    /**
     * Read once per poll round; initialize and disconnect reset it to false.
     */
    private volatile boolean mSuspended;
    /**
     * Set by initialize; part of every channel ID and value set this station creates.
     */
    private volatile int mStationId;

    /**
     * Package-private: the service creates one station per device address and reuses it.
     */
    BluetoothStation(BluetoothService service, BluetoothDevice device) {
        mService = service;
        BTDevice = device;
    }

    /** The Bluetooth name, or the address where the name cannot be read. */
    public String getName() {
        String name = null;
        try {
            name = BTDevice.getName();
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to read the device name", e);
        }
        return (name != null) ? name : BTDevice.getAddress();
    }

    /** True once the station is connected and its devices are initialised. */
    public boolean isConnected() {
        // During initialize, mOpen is already true but mReady is not, so the station does not
        // count as connected yet.
        return mOpen && mReady;
    }

    /** Returns the station's device of that class, or null. */
    public <T extends BluetoothStationDevice> T findDevice(Class<T> deviceClass) {
        // Returns the first match in discovery order, in which the MARWIS comes before a CHSIM.
        for (BluetoothStationDevice device : mDevices) {
            if (deviceClass.isInstance(device)) {
                return deviceClass.cast(device);
            }
        }
        return null;
    }

    /** Pauses (true) or resumes (false) the polling of values and status. */
    public void suspendMeasurement(boolean suspend) {
        // Only sets the flag: a round that is already running finishes, and the poll thread keeps
        // sleeping between rounds.
        mSuspended = suspend;
    }

    // ---------------------------------------------------------------------------------------------
    // connection

    /** Opens the RFCOMM connection and starts the reader; blocks. */
    void open() throws IOException {
        synchronized (mConnLock) {
            // A second open on an open station does nothing.
            if (mOpen) {
                return;
            }
            BluetoothSocket socket = BTDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            InputStream in;
            try {
                // connect() blocks until the link is up or fails. On failure the socket is closed
                // and the exception rethrown with no field changed, so open can be called again.
                socket.connect();
                in = socket.getInputStream();
                mOutput = socket.getOutputStream();
            } catch (IOException | RuntimeException e) {
                closeQuietly(socket);
                throw e;
            }
            mSocket = socket;
            mInput = in;
            // Frames and flags left over from an earlier connection are reset before mOpen marks
            // the connection usable.
            mFrames.clear();
            mLossReported.set(false);
            mClosing = false;
            mOpen = true;
            // One long-lived reader: it blocks in read() and hands complete frames to the query
            // that waits for them.
            mReaderThread = new Thread(() -> readFrames(in), "BTStation reader " + BTDevice.getAddress());
            mReaderThread.setDaemon(true);
            mReaderThread.start();
        }
    }

    /**
     * Finds the station's devices (the MARWIS at marwisAddress, a CHSIM where one answers), stores
     * the station and the MARWIS channels in the database and starts polling. False when the
     * MARWIS does not answer.
     */
    boolean initialize(int stationId, int marwisAddress) {
        // Set first because storeChannels and the poll thread build channel IDs from it.
        mStationId = stationId;
        BluetoothStationDevice_MARWIS marwis = BluetoothStationDevice_MARWIS.newInstance(
                this, new UMB_Address(new UInt16(marwisAddress)));
        // mOpen is checked as well, because the link may drop while the MARWIS discovery queries
        // run.
        if (marwis == null || !mOpen) {
            return false;
        }
        mDevices.add(marwis);
        // A CHSIM is optional; without an answer the station runs with the MARWIS alone.
        BluetoothStationDevice_CHSIM chsim = BluetoothStationDevice_CHSIM.newInstance(
                this, new UMB_Address(new UInt16(CHSIM_ADDRESS)));
        if (chsim != null) {
            mDevices.add(chsim);
        }

        DBMeasurement db = mService.getDBMeasurement();
        // Without a database, polling still starts, but pollValues returns at once each round.
        if (db != null) {
            db.addMeasStation(new MeasStation(stationId, getName()));
            // Only the MARWIS channels are added here; CHSIM channels are polled only if the
            // database already holds them.
            storeChannels(db, marwis);
        }

        synchronized (mConnLock) {
            // Rechecked under the lock, so a disconnect or a reported loss during the queries
            // above fails initialisation instead of starting a poll thread on a closed link.
            if (!mOpen || mLossReported.get()) {
                return false;
            }
            mReady = true;
            mSuspended = false;
            mPollThread = new Thread(this::pollLoop, "BTStation poll " + BTDevice.getAddress());
            mPollThread.setDaemon(true);
            mPollThread.start();
        }
        return true;
    }

    /** Stops polling and reading and closes the connection; no loss is told. */
    void disconnect() {
        Thread reader;
        Thread poller;
        BluetoothSocket socket;
        InputStream in;
        OutputStream out;
        synchronized (mConnLock) {
            // Set before anything is closed, so the reader's failing read is not reported as a
            // loss.
            mClosing = true;
            mReady = false;
            mOpen = false;
            reader = mReaderThread;
            poller = mPollThread;
            socket = mSocket;
            in = mInput;
            out = mOutput;
            mReaderThread = null;
            mPollThread = null;
            mSocket = null;
            mInput = null;
            mOutput = null;
        }
        // The poller is stopped first; an interrupt during its query's wait makes UMBQuery return
        // null, and the loop then ends.
        if (poller != null) {
            poller.interrupt();
            join(poller);
        }
        if (reader != null) {
            // A read blocked on the socket does not react to the interrupt; closing the socket
            // below ends it with an IOException.
            reader.interrupt();
        }
        closeQuietly(socket);
        closeQuietly(out);
        closeQuietly(in);
        // The reader is joined only after the close has unblocked it.
        if (reader != null) {
            join(reader);
        }
        for (BluetoothStationDevice device : mDevices) {
            device.deinitialize();
        }
        // Emptied, so that the next initialize starts without devices from this connection.
        mDevices.clear();
        mSuspended = false;
    }

    private void join(Thread thread) {
        // disconnect can run on the reader or poll thread itself (for example through a
        // lost-connection or removePairing path), and joining the current thread would just wait
        // out the timeout.
        if (thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(THREAD_JOIN_MS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e.getMessage());
        }
    }

    /** The reader thread: splits the byte stream into UMB frames until the connection ends. */
    private void readFrames(InputStream in) {
        byte[] buffer = new byte[MAX_FRAME_LENGTH];
        int pos = 0;
        int length = MAX_FRAME_LENGTH;
        try {
            int b;
            while ((b = in.read()) >= 0) {
                // Resynchronises: until a start byte comes, bytes are dropped.
                if (pos == 0 && b != SOH) {
                    continue;
                }
                buffer[pos++] = (byte) b;
                // The seventh byte gives the frame length. Example: if getFrameLength returns 20,
                // bytes 8 to 20 are collected, and at pos 20 the frame is queued and parsing
                // restarts.
                if (pos == 7) {
                    length = UMB_Response.getFrameLength(buffer[6]);
                } else if (pos == length) {
                    byte[] frame = new byte[length];
                    System.arraycopy(buffer, 0, frame, 0, length);
                    mFrames.offer(frame);
                    pos = 0;
                    length = MAX_FRAME_LENGTH;
                }
            }
            // read() returned -1: the other side closed the stream.
            Log.i(TAG, "Connection closed by " + BTDevice.getAddress());
        } catch (IOException e) {
            if (!mClosing) {
                Log.i(TAG, "Connection to " + BTDevice.getAddress() + " lost: " + e.getMessage());
            }
        }
        // Reached on every way out of the loop; connectionLost ignores ends caused by
        // disconnect().
        connectionLost();
    }

    private void connectionLost() {
        // compareAndSet lets only the first of a reader end and a failed write reach the service.
        if (!mClosing && mLossReported.compareAndSet(false, true)) {
            mService.onStationConnectionLost(this);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UMB traffic

    /** Sends the request and waits up to 1 s for its response; null without one. */
    public UMB_Response UMBQuery(UMB_Request request) {
        return UMBQuery(request, DEFAULT_TIMEOUT_MS, 1);
    }

    /**
     * Sends the request and waits up to timeoutMs for the response, trying up to tries times.
     * One request at a time; blocks the calling thread (any thread, no looper needed). Returns the
     * valid response, or null when none came or the station is not connected.
     */
    public synchronized UMB_Response UMBQuery(UMB_Request request, int timeoutMs, int tries) {
        // The stream is taken into a local once; if disconnect clears the field meanwhile, the
        // write fails with an IOException instead of a NullPointerException.
        OutputStream out = mOutput;
        if (!mOpen || out == null || request == null) {
            return null;
        }
        byte[] frame = request.getFrame();
        // tries of 0 or less still give one attempt; tries 3 gives up to three writes, each with
        // the full timeout.
        for (int attempt = 0; attempt < Math.max(1, tries); attempt++) {
            // Cleared before each write, so an answer to an earlier, timed-out query is not taken
            // for this one.
            mFrames.clear();
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                Log.i(TAG, "Write failed: " + e.getMessage());
                connectionLost();
                return null;
            }
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            long left;
            // The deadline runs from the write. Frames that do not match are dropped, and the wait
            // goes on with the time that is left.
            while ((left = deadline - System.nanoTime()) > 0) {
                byte[] answer;
                try {
                    answer = mFrames.poll(left, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                if (answer == null) {
                    // A null from poll means the time is up, so the next attempt starts.
                    break;
                }
                if (isAnswerTo(answer, frame)) {
                    UMB_Response response = new UMB_Response(answer);
                    // A matching frame that is not valid is dropped, and the wait continues.
                    if (response.isValid()) {
                        return response;
                    }
                }
            }
        }
        return null;
    }

    /** Same command, addresses swapped. */
    private static boolean isAnswerTo(byte[] answer, byte[] request) {
        // Frames shorter than 12 bytes never match, so the indices below stay inside the array.
        return answer.length >= 12 && answer[8] == request[8]
                && answer[2] == request[4] && answer[3] == request[5]
                && answer[4] == request[2] && answer[5] == request[3];
    }

    /** Resets the device (UMB 0x25 0x10) and reads its configuration again. */
    public boolean resetDevice(BluetoothStationDevice device) {
        UMB_Response resp = UMBQuery(UMB_Request.Gen_Reset(device.UMBDeviceAddr, UMBStationAddr));
        boolean reset = resp != null && resp.getResponseStatus() == 0;
        // The configuration is read again even when the reset query failed, because
        // resetDeviceConfig() is evaluated first; the result is true only if both succeed.
        return device.resetDeviceConfig() && reset;
    }

    /** Restores the device's factory defaults (UMB 0x25 0x12) and reads its configuration again. */
    public boolean resetFactoryDefaults(BluetoothStationDevice device) {
        UMB_Response resp = UMBQuery(UMB_Request.Gen_FactoryDefaults(device.UMBDeviceAddr, UMBStationAddr));
        boolean reset = resp != null && resp.getResponseStatus() == 0;
        // As in resetDevice, the configuration is read again whatever the query returned.
        return device.resetDeviceConfig() && reset;
    }

    /** Disconnects the station and removes its Bluetooth bond. */
    public boolean removePairing() {
        // Goes through the service, so the current station is cleared and the broadcasts are sent
        // before the bond is removed.
        mService.disconnectStation(this);
        try {
            // BluetoothDevice.removeBond() is hidden API.
            Method removeBond = BluetoothDevice.class.getMethod("removeBond");
            // Any result other than Boolean.TRUE counts as failure.
            return Boolean.TRUE.equals(removeBond.invoke(BTDevice));
        } catch (ReflectiveOperationException | SecurityException e) {
            Log.e(TAG, "Removing the bond of " + BTDevice.getAddress() + " failed", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // channels and polling

    /** Adds the device's channels that the database does not hold yet, in the device's order. */
    private void storeChannels(DBMeasurement db, BluetoothStationDevice device) {
        UMB_Response resp = UMBQuery(UMB_Request.Gen_ReadChannelList(device.UMBDeviceAddr, UMBStationAddr));
        ArrayList<UInt16> channels = (resp != null) ? resp.getResponseData().getChannelList() : null;
        // Without the list nothing is stored, and the station polls only channels the database
        // already holds.
        if (channels == null) {
            Log.w(TAG, "Channel list not read");
            return;
        }
        int deviceAddr = device.UMBDeviceAddr.getAddress();
        for (int i = 0; i < channels.size(); i++) {
            int channel = channels.get(i).intValue();
            // Channels already in the database keep their stored entries; only new ones cost an
            // info query.
            if (db.getMeasChannel(new MeasChannelID(mStationId, deviceAddr, channel)) != null) {
                continue;
            }
            UMB_Response infoResp = UMBQuery(UMB_Request.Gen_ReadChannelInfo(device.UMBDeviceAddr, UMBStationAddr, channels.get(i)));
            UMB_Response.UMB_ChannelInfo info = (infoResp != null) ? infoResp.getResponseData().getChannelInfo() : null;
            if (info == null) {
                Log.w(TAG, "Channel info of " + channel + " not read");
                continue;
            }
            // A missing minimum or maximum is stored as 0; & 0xFF turns the byte into 0 to 255 (a
            // byte of -1 gives 255); i keeps the device's list order.
            db.addMeasChannel(new MeasChannel(mStationId, deviceAddr, channel, info.Name, info.UnitName,
                    (info.MinValue != null) ? info.MinValue.getFloatValue() : 0f,
                    (info.MaxValue != null) ? info.MaxValue.getFloatValue() : 0f,
                    info.ChannelType & 0xFF, info.DataType & 0xFF, iconFor(channel),
                    true, true, i, false));
        }
    }

    private static String iconFor(int channel) {
        // Chosen by the hundreds of the channel number: 105 gives 1 (temperature), 650 gives 6
        // (water), 42 gives 0 (unknown).
        switch (channel / 100) {
            case 1: return "ic_ch_temperature";
            case 2: return "ic_ch_humidity";
            case 6: return "ic_ch_water";
            case 9: return "ic_ch_road";
            default: return "ic_ch_unknown";
        }
    }

    private void pollLoop() {
        int polls = 0;
        // Ends when disconnect clears mReady or interrupts the thread.
        while (mReady && !Thread.currentThread().isInterrupted()) {
            long start = System.nanoTime();
            if (!mSuspended) {
                try {
                    pollValues();
                    // Only rounds that actually poll are counted, so the status comes on the 5th,
                    // 10th and later such rounds.
                    if (++polls % STATUS_POLL_DIVIDER == 0) {
                        pollStatus();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Polling failed", e);
                }
            }
            // A round of 300 ms sleeps 700 ms; a round of 1200 ms still sleeps 50 ms.
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            try {
                // A short pause even after a slow poll lets other queries in.
                Thread.sleep(Math.max(POLL_INTERVAL_MS - elapsedMs, 50));
            } catch (InterruptedException e) {
                // An interrupt from disconnect ends the thread.
                return;
            }
        }
    }

    /** Reads the enabled channels of the station's devices, stores and hands on the value set. */
    private void pollValues() {
        DBMeasurement db = mService.getDBMeasurement();
        if (db == null) {
            return;
        }
        // One set per round; its time and location are taken at the start of the round.
        MeasValueSet set = new MeasValueSet(mStationId, newMetaInfo());
        for (BluetoothStationDevice device : mDevices) {
            int deviceAddr = device.UMBDeviceAddr.getAddress();
            // The enabled channels are read from the database each round, so enabling or disabling
            // a channel takes effect on the next round.
            ArrayList<MeasChannel> channels = db.getSortedMeasChannels(mStationId, deviceAddr,
                    DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                    DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
                    DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL);
            for (int from = 0; from < channels.size(); from += MAX_CHANNELS_PER_REQUEST) {
                List<UInt16> numbers = new ArrayList<>();
                for (MeasChannel channel : channels.subList(from, Math.min(channels.size(), from + MAX_CHANNELS_PER_REQUEST))) {
                    numbers.add(new UInt16(channel.MeasChannel_ID.Channel));
                }
                UMB_Response resp = UMBQuery(UMB_Request.Gen_ReadMultiChannelDataRequest(device.UMBDeviceAddr, UMBStationAddr, numbers));
                ArrayList<L2PUMB_ChannelValue> values = (resp != null) ? resp.getResponseData().getChannelValues() : null;
                // A chunk without an answer is skipped, and the other chunks are still read.
                if (values == null) {
                    continue;
                }
                for (L2PUMB_ChannelValue value : values) {
                    if (value.Channel == null) {
                        continue;
                    }
                    // A value with a non-zero status is stored as 0, together with its status.
                    double number = (value.Status == 0 && value.DataValue != null) ? value.DataValue.getDoubleValue() : 0;
                    set.MeasValues.add(new MeasValue(
                            new MeasChannelID(mStationId, deviceAddr, value.Channel.intValue()), number, value.Status));
                }
            }
        }
        // An empty set stores nothing. If disconnect began during the round, mReady is false and
        // the set is dropped.
        if (set.MeasValues.isEmpty() || !mReady) {
            return;
        }
        db.addMeasValueSet(set);
        // The listener runs on this poll thread.
        mService.onMeasValueSet(set);
    }

    private void pollStatus() {
        for (BluetoothStationDevice device : mDevices) {
            if (device instanceof BluetoothStationDevice_MARWIS) {
                ((BluetoothStationDevice_MARWIS) device).getDeviceStatus().queryStatus();
            } else if (device instanceof BluetoothStationDevice_CHSIM) {
                BluetoothStationDevice_CHSIM chsim = (BluetoothStationDevice_CHSIM) device;
                // A MARWIS status is always queried; a CHSIM's only when it has a status object.
                if (chsim.getDeviceStatus() != null) {
                    chsim.getDeviceStatus().queryStatus();
                }
            }
        }
    }

    /** Time now and the phone's last known location (LocationValid false where none is known). */
    private MeasValueSet.MetaInfo newMetaInfo() {
        MeasValueSet.MetaInfo meta = new MeasValueSet.MetaInfo();
        meta.Timestamp = new Date();
        meta.LocationValid = false;
        Location location = lastKnownLocation(mService);
        if (location != null) {
            meta.Latitude = location.getLatitude();
            meta.Longitude = location.getLongitude();
            meta.Altitude = location.getAltitude();
            meta.Course = location.getBearing();
            meta.Speed = location.getSpeed();
            meta.LocAccuracy = location.getAccuracy();
            meta.LocationValid = true;
        }
        return meta;
    }

    private static Location lastKnownLocation(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // With fine permission, GPS is tried first and then the network provider; with coarse
        // only, just the network provider.
        if (!fine && !coarse) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location location = fine ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
