// Stand-in for the MARWIS sensor station: a bonded Bluetooth device that answers the app's UMB
// requests over the RFCOMM socket's pipes (device info, channels with values that change with
// time), passing the settings-side commands to DeviceSettings; it can carry a CHSIM.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MARWIS station on the phone's Bluetooth: install() bonds it and registers it, and
 * ShadowStationDevice attaches it to each RFCOMM socket the app opens to it. One thread per
 * connection reads the requests and writes the answers of the MARWIS (UMB 0xA001) and, where
 * carried, the CHSIM (0xC001); nothing answers other addresses.
 */
public final class MarwisStation {

    public static final int MARWIS_ADDRESS = 0xA001;
    public static final int CHSIM_ADDRESS = 0xC001;

    private static final int ERR_PARAM = DeviceSettings.ERR_PARAM;
    private static final int FLOAT = 0x16, UCHAR = 0x10, ACTUAL = 16;

    private static final Map<String, MarwisStation> sStations = new ConcurrentHashMap<>();
    private static Application sApplication;

    private final String mAddress;
    private final String mName;
    private final int mSerial;
    private final long mStartNanos = System.nanoTime();
    private volatile DeviceSettings mMarwis = DeviceSettings.marwis(39);
    private volatile DeviceSettings mChsim;
    private volatile boolean mAnswering = true;
    private volatile boolean mBonded = true;
    private volatile Link mLink;

    private MarwisStation(String address, int n) {
        mAddress = address;
        mName = "MARWIS-" + n;
        mSerial = 2100 + n;
    }

    /**
     * Grants the Bluetooth permissions, switches Bluetooth on, bonds a new station "MARWIS-n" and
     * registers it. Needs shadows=standin.ShadowStationDevice in robolectric.properties.
     */
    public static synchronized MarwisStation install(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app != sApplication) {
            // a new test: the stations of the last one are gone
            for (MarwisStation old : sStations.values()) {
                old.dropConnection();
            }
            sStations.clear();
            sApplication = app;
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        int n = sStations.size() + 1;
        String address = String.format(Locale.ROOT, "00:0B:A0:00:00:%02X", n);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Object shadow = Shadow.extract(device);
        if (!(shadow instanceof ShadowStationDevice)) {
            throw new IllegalStateException("robolectric.properties needs shadows=standin.ShadowStationDevice");
        }
        ShadowStationDevice stationDevice = (ShadowStationDevice) shadow;
        MarwisStation station = new MarwisStation(address, n);
        stationDevice.setName(station.mName);
        stationDevice.setBondState(BluetoothDevice.BOND_BONDED);
        stationDevice.setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        sStations.put(address, station);
        return station;
    }

    static MarwisStation find(String address) {
        return sStations.get(address);
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /** Firmware 38 or 39 and newer; takes a fresh configuration memory for that firmware. */
    public MarwisStation setFirmwareVersion(int version) {
        mMarwis = DeviceSettings.marwis(version);
        return this;
    }

    /** A station that does not answer still accepts the connection. */
    public MarwisStation setAnswering(boolean answering) {
        mAnswering = answering;
        return this;
    }

    /** Carries a CHSIM at 0xC001 or not. */
    public MarwisStation setCarriesChsim(boolean carries) {
        mChsim = carries ? DeviceSettings.chsim() : null;
        return this;
    }

    public DeviceSettings getMarwisSettings() {
        return mMarwis;
    }

    public DeviceSettings getChsimSettings() {
        return mChsim;
    }

    public boolean isBonded() {
        return mBonded;
    }

    void setBonded(boolean bonded) {
        mBonded = bonded;
    }

    /** True while the app holds an open connection to the station. */
    public boolean isConnected() {
        Link link = mLink;
        return link != null && link.mSocket.isConnected();
    }

    /** The station goes out of reach: its side of the connection closes. */
    public void dropConnection() {
        Link link = mLink;
        if (link != null) {
            link.mStopped = true;
        }
    }

    /** Called by ShadowStationDevice for each socket the app creates to this station. */
    void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Link link = new Link(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        Link old = mLink;
        if (old != null) {
            old.mStopped = true;
        }
        mLink = link;
        Thread thread = new Thread(link, "MARWIS stand-in " + mAddress);
        thread.setDaemon(true);
        thread.start();
    }

    /** One connection: reads requests from the app, writes answers. */
    private final class Link implements Runnable {
        final BluetoothSocket mSocket;
        final PipedInputStream mFromApp;
        final PipedOutputStream mToApp;
        volatile boolean mStopped;

        Link(BluetoothSocket socket, PipedInputStream fromApp, PipedOutputStream toApp) {
            mSocket = socket;
            mFromApp = fromApp;
            mToApp = toApp;
        }

        @Override
        public void run() {
            byte[] frame = new byte[255 + 12];
            int pos = 0;
            int length = frame.length;
            boolean wasConnected = false;
            long giveUp = System.nanoTime() + 30_000_000_000L;
            try {
                while (!mStopped && sStations.get(mAddress) == MarwisStation.this) {
                    boolean connected = mSocket.isConnected();
                    wasConnected |= connected;
                    if ((wasConnected && !connected) || (!wasConnected && System.nanoTime() > giveUp)) {
                        break; // the app closed the socket, or never connected it
                    }
                    // Never block in read(): the pipe's reader would fail once the app's writing
                    // thread has ended.
                    if (mFromApp.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    int b = mFromApp.read();
                    if (pos == 0 && b != 0x01) {
                        continue;
                    }
                    frame[pos++] = (byte) b;
                    if (pos == 7) {
                        length = (frame[6] & 0xFF) + 12;
                    } else if (pos == length) {
                        byte[] answer = respond(java.util.Arrays.copyOf(frame, length));
                        if (answer != null && mAnswering) {
                            mToApp.write(answer);
                            mToApp.flush();
                        }
                        pos = 0;
                        length = frame.length;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection gone
            }
            try {
                mToApp.close();
                mFromApp.close();
            } catch (IOException e) {
                // closed already
            }
            if (mLink == this) {
                mLink = null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UMB

    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }

    /** The answer frame to a request frame, or null for a broken frame or another address. */
    private byte[] respond(byte[] req) {
        int n = req.length;
        if (req[1] != 0x10 || req[7] != 0x02 || req[n - 4] != 0x03 || req[n - 1] != 0x04
                || crc(req, n - 3) != ((req[n - 3] & 0xFF) | (req[n - 2] & 0xFF) << 8)) {
            return null;
        }
        int to = (req[2] & 0xFF) | (req[3] & 0xFF) << 8;
        DeviceSettings settings = (to == MARWIS_ADDRESS) ? mMarwis : (to == CHSIM_ADDRESS) ? mChsim : null;
        if (settings == null) {
            return null;
        }
        int cmd = req[8] & 0xFF;
        byte[] payload = java.util.Arrays.copyOfRange(req, 10, n - 4);
        byte[] body;
        switch (cmd) {
            case 0x2D: body = deviceInfo(to == MARWIS_ADDRESS, settings, payload); break;
            case 0x23: body = oneValue(to == MARWIS_ADDRESS, settings, payload); break;
            case 0x2F: body = values(to == MARWIS_ADDRESS, settings, payload); break;
            default:
                body = settings.answer(cmd, payload);
                if (body == null) {
                    body = new byte[]{DeviceSettings.ERR_UNKNOWN_CMD};
                }
        }
        byte[] out = new byte[body.length + 14];
        out[0] = 0x01;
        out[1] = 0x10;
        System.arraycopy(req, 4, out, 2, 2); // to the requester
        System.arraycopy(req, 2, out, 4, 2); // from this device
        out[6] = (byte) (body.length + 2);
        out[7] = 0x02;
        out[8] = req[8];
        out[9] = req[9];
        System.arraycopy(body, 0, out, 10, body.length);
        int etx = 10 + body.length;
        out[etx] = 0x03;
        int crc = crc(out, etx + 1);
        out[etx + 1] = (byte) crc;
        out[etx + 2] = (byte) (crc >> 8);
        out[etx + 3] = 0x04;
        return out;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] used(ByteBuffer b) {
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] padded(String text, int size) {
        return java.util.Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), size);
    }

    private byte[] deviceInfo(boolean marwis, DeviceSettings settings, byte[] payload) {
        if (payload.length < 1) {
            return new byte[]{ERR_PARAM};
        }
        int info = payload[0] & 0xFF;
        Channel[] channels = marwis ? CHANNELS : new Channel[0];
        ByteBuffer b = buffer(128).put((byte) 0).put((byte) info);
        switch (info) {
            case 0x10:
                b.put(padded(marwis ? "MARWIS" : "CHSIM", 40));
                break;
            case 0x12:
                b.put((byte) 1).put((byte) settings.getFirmwareVersion());
                break;
            case 0x13:
                b.putInt(marwis ? mSerial : mSerial + 1000)
                        .put((marwis ? "MARWIS stand-in" : "CHSIM stand-in").getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x16:
                b.put((byte) channels.length);
                for (Channel ch : channels) {
                    b.putShort((short) ch.number);
                }
                break;
            case 0x30: {
                Channel ch = payload.length >= 3 ? channel(channels, (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8) : null;
                if (ch == null) {
                    return new byte[]{ERR_PARAM};
                }
                b.putShort((short) ch.number).put(padded(ch.name, 20)).put(padded(ch.unit, 15))
                        .put((byte) ACTUAL).put((byte) ch.dataType);
                putValue(b, ch.dataType, ch.min);
                putValue(b, ch.dataType, ch.max);
                break;
            }
            case 0x40:
                b.put((byte) 2);
                break;
            default:
                return new byte[]{ERR_PARAM};
        }
        return used(b);
    }

    private byte[] oneValue(boolean marwis, DeviceSettings settings, byte[] payload) {
        if (payload.length < 2) {
            return new byte[]{ERR_PARAM};
        }
        int number = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
        Channel ch = marwis ? channel(CHANNELS, number) : null;
        ByteBuffer b = buffer(16);
        if (ch == null) {
            return used(b.put((byte) ERR_PARAM).putShort((short) number));
        }
        b.put((byte) 0).putShort((short) number).put((byte) ch.dataType);
        putValue(b, ch.dataType, value(ch, settings));
        return used(b);
    }

    private byte[] values(boolean marwis, DeviceSettings settings, byte[] payload) {
        int count = payload.length > 0 ? payload[0] & 0xFF : 0;
        if (count == 0 || count > 15 || payload.length < 1 + 2 * count) {
            return new byte[]{ERR_PARAM};
        }
        ByteBuffer b = buffer(2 + count * 10).put((byte) 0).put((byte) count);
        for (int i = 0; i < count; i++) {
            int number = (payload[1 + 2 * i] & 0xFF) | (payload[2 + 2 * i] & 0xFF) << 8;
            Channel ch = marwis ? channel(CHANNELS, number) : null;
            if (ch == null) {
                b.put((byte) 3).put((byte) ERR_PARAM).putShort((short) number);
            } else {
                int size = ch.dataType == UCHAR ? 1 : 4;
                b.put((byte) (4 + size)).put((byte) 0).putShort((short) number).put((byte) ch.dataType);
                putValue(b, ch.dataType, value(ch, settings));
            }
        }
        return used(b);
    }

    private static void putValue(ByteBuffer b, int dataType, double value) {
        if (dataType == UCHAR) {
            b.put((byte) Math.round(value));
        } else {
            b.putFloat((float) value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // channels

    private static final class Channel {
        final int number;
        final String name;
        final String unit;
        final int dataType;
        final double min;
        final double max;

        Channel(int number, String name, String unit, int dataType, double min, double max) {
            this.number = number;
            this.name = name;
            this.unit = unit;
            this.dataType = dataType;
            this.min = min;
            this.max = max;
        }
    }

    private static final Channel[] CHANNELS = {
            new Channel(100, "Road temperature", "\u00B0C", FLOAT, -40, 80),
            new Channel(105, "Road temperature", "\u00B0F", FLOAT, -40, 176),
            new Channel(110, "Ambient temperature", "\u00B0C", FLOAT, -40, 60),
            new Channel(120, "Dewpoint temperature", "\u00B0C", FLOAT, -50, 60),
            new Channel(200, "Relative humidity", "%", FLOAT, 0, 100),
            new Channel(600, "Water film height", "\u00B5m", FLOAT, 0, 6000),
            new Channel(700, "Freezing temperature", "\u00B0C", FLOAT, 1, 3),
            new Channel(705, "Freezing temperature", "\u00B0F", FLOAT, 1, 3),
            new Channel(710, "Thaw/defrost density", "%", FLOAT, 1, 2),
            new Channel(800, "Ice percentage", "%", FLOAT, 0, 100),
            new Channel(810, "Thaw density", "%", FLOAT, 0, 100),
            new Channel(820, "Friction", "", FLOAT, 0, 1),
            new Channel(900, "Road condition", "", UCHAR, 0, 7),
    };

    private static Channel channel(Channel[] channels, int number) {
        for (Channel ch : channels) {
            if (ch.number == number) {
                return ch;
            }
        }
        return null;
    }

    /** The channel's value now: a slow drift over the seconds since the station was installed. */
    private double value(Channel ch, DeviceSettings settings) {
        // The values are computed from sines and step counters of the seconds since this station
        // object was made, with the pyrometer offset added to both road temperatures, where a real
        // station reports what its sensors measure; no other setting of the memory changes them.
        double t = (System.nanoTime() - mStartNanos) / 1e9;
        double roadC = 2.0 + 3.0 * Math.sin(t / 20) + settings.getPyroOffset();
        double ambient = 4.0 + 2.0 * Math.sin(t / 30);
        switch (ch.number) {
            case 100: return roadC;
            case 105: return roadC * 9 / 5 + 32;
            case 110: return ambient;
            case 120: return ambient - 2.5 + 0.5 * Math.sin(t / 15);
            case 200: return 80 + 10 * Math.sin(t / 25);
            case 600: return Math.max(0, 150 + 150 * Math.sin(t / 10));
            case 700:
            case 705: return 1 + ((int) (t / 7)) % 3;
            case 710: return 1 + ((int) (t / 9)) % 2;
            case 800: return 20 + 15 * Math.sin(t / 12);
            case 810: return 10 + 5 * Math.sin(t / 17);
            case 820: return 0.6 + 0.1 * Math.sin(t / 11);
            case 900: return ((int) (t / 5)) % 8;
            default: return 0;
        }
    }
}
