// Stand-in for the SmartView server (which can't be had here): it takes the frames ServicePushSmartView sends, checks them, answers status 0 and prints what it got.
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on 127.0.0.1:&lt;port&gt; for SmartView request frames (0x01, 0x20, 4 dummy bytes, LE uint16
 * length = payload + 2, STX, cmd, version, payload, ETX, CRC LE, EOT), checks framing and CRC
 * (CRC-16, start 0xFFFF, reflected polynomial 0x8408, over all bytes but the last three) and
 * answers each frame with 0x01, 0x20, 4 dummy bytes, length 3 (LE uint16), cmd, version, status,
 * ETX, CRC LE, EOT: status 0 for a sound sensor configuration (0x0E) or measurement data (0x0F)
 * frame, 1 for anything else. Prints one line per frame.
 * <p>Run: {@code java stubs/java/standin/SmartViewServer.java <port>}; in-process: {@link #start(int)}.
 */
public class SmartViewServer {
    public static final int CMD_SENSOR_CONFIG = 0x0E;
    public static final int CMD_MEAS_DATA = 0x0F;
    private static final int STATUS_OK = 0;
    private static final int STATUS_ERROR = 1;

    private final ServerSocket mServer;
    private final Thread mAcceptThread;
    private final List<Socket> mClients = new ArrayList<>();
    private final Map<Integer, AtomicInteger> mFrameCounts = new ConcurrentHashMap<>();
    private final AtomicInteger mBadFrames = new AtomicInteger();
    private volatile long mLastStationId = -1;
    private volatile int mLastChannelCount = -1;
    private volatile int mLastValueCount = -1;
    private volatile double mLastLatitude = Double.NaN;
    private volatile double mLastLongitude = Double.NaN;
    private volatile boolean mRunning = true;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/java/standin/SmartViewServer.java <port>");
            System.exit(2);
        }
        SmartViewServer server = start(Integer.parseInt(args[0]));
        System.out.println("SmartView stand-in listening on 127.0.0.1:" + server.getPort());
        server.mAcceptThread.join();
    }

    /**
     * Starts listening on 127.0.0.1:port (0 picks a free port) on a daemon thread.
     */
    public static SmartViewServer start(int port) throws IOException {
        return new SmartViewServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    private SmartViewServer(ServerSocket server) {
        mServer = server;
        mAcceptThread = new Thread(this::acceptLoop, "SmartViewServer-accept");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Frames received with this command byte (valid or not). */
    public int getFrameCount(int cmd) {
        AtomicInteger n = mFrameCounts.get(cmd);
        return n == null ? 0 : n.get();
    }

    /** Frames refused (framing, CRC, payload or unknown command). */
    public int getBadFrameCount() {
        return mBadFrames.get();
    }

    public long getLastStationId() {
        return mLastStationId;
    }

    public int getLastChannelCount() {
        return mLastChannelCount;
    }

    public int getLastValueCount() {
        return mLastValueCount;
    }

    public double getLastLatitude() {
        return mLastLatitude;
    }

    public double getLastLongitude() {
        return mLastLongitude;
    }

    public void stop() {
        mRunning = false;
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        synchronized (mClients) {
            for (Socket s : mClients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            mClients.clear();
        }
    }

    private void acceptLoop() {
        while (mRunning) {
            try {
                Socket client = mServer.accept();
                synchronized (mClients) {
                    mClients.add(client);
                }
                Thread t = new Thread(() -> serve(client), "SmartViewServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (mRunning) {
                    System.out.println("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (mRunning) {
                byte[] frame = readFrame(in);
                out.write(handleFrame(frame));
                out.flush();
            }
        } catch (EOFException e) {
            // client closed the connection
        } catch (IOException e) {
            if (mRunning) {
                System.out.println("connection ended: " + e);
            }
        } finally {
            synchronized (mClients) {
                mClients.remove(client);
            }
        }
    }

    /**
     * Skips to the next SOH, then reads the 8 header bytes and the length-given rest.
     */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int b;
        while ((b = in.read()) != 0x01) {
            if (b < 0) {
                throw new EOFException();
            }
        }
        byte[] header = new byte[8];
        header[0] = 0x01;
        in.readFully(header, 1, 7);
        int len = (header[6] & 0xFF) | ((header[7] & 0xFF) << 8);
        byte[] frame = new byte[len + 13];
        System.arraycopy(header, 0, frame, 0, 8);
        in.readFully(frame, 8, len + 5);
        return frame;
    }

    /**
     * Checks and prints one frame and returns the answer frame.
     */
    byte[] handleFrame(byte[] f) {
        int n = f.length;
        int cmd = n > 9 ? f[9] & 0xFF : -1;
        int ver = n > 10 ? f[10] & 0xFF : 0;
        mFrameCounts.computeIfAbsent(cmd, k -> new AtomicInteger()).incrementAndGet();
        int crc = crc16(f, n - 3);
        int sentCrc = (f[n - 3] & 0xFF) | ((f[n - 2] & 0xFF) << 8);
        String line;
        int status = STATUS_ERROR;
        if (n < 15 || f[1] != 0x20 || f[8] != 0x02 || f[n - 4] != 0x03 || f[n - 1] != 0x04) {
            line = "bad framing, " + n + " bytes";
        } else if (crc != sentCrc) {
            line = String.format("bad CRC in command 0x%02X: got 0x%04X, expected 0x%04X", cmd, sentCrc, crc);
        } else {
            ByteBuffer p = ByteBuffer.wrap(f, 11, n - 15).slice().order(ByteOrder.LITTLE_ENDIAN);
            try {
                if (cmd == CMD_SENSOR_CONFIG) {
                    line = sensorConfig(p);
                    status = STATUS_OK;
                } else if (cmd == CMD_MEAS_DATA) {
                    line = measData(p);
                    status = STATUS_OK;
                } else {
                    line = String.format("unknown command 0x%02X", cmd);
                }
            } catch (BufferUnderflowException | IllegalArgumentException e) {
                line = String.format("command 0x%02X: payload too short", cmd);
            }
        }
        if (status != STATUS_OK) {
            mBadFrames.incrementAndGet();
        }
        System.out.println(line);
        return response(cmd, ver, status);
    }

    private String sensorConfig(ByteBuffer p) {
        long station = p.getLong();
        int count = p.getShort() & 0xFFFF;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int device = p.getShort() & 0xFFFF;
            int channel = p.getShort() & 0xFFFF;
            String name = text(p, 20);
            String unit = text(p, 15);
            int channelType = p.get() & 0xFF;
            p.get(); // data type
            double min = p.getDouble();
            double max = p.getDouble();
            sb.append(i == 0 ? "" : "; ").append(device).append('/').append(channel).append(" \"").append(name)
                    .append("\" [").append(unit).append("] type ").append(channelType)
                    .append(' ').append(min).append("..").append(max);
        }
        String info = text(p, p.getShort() & 0xFFFF);
        mLastStationId = station;
        mLastChannelCount = count;
        return "0x0E sensor configuration: station " + station + ", " + count + " channels: " + sb
                + " (" + info + ")";
    }

    private String measData(ByteBuffer p) {
        long station = p.getLong();
        long time = p.getLong();
        double lat = p.getDouble();
        double lon = p.getDouble();
        p.position(p.position() + 4 * 8); // altitude, course, speed, accuracy
        int count = p.getShort() & 0xFFFF;
        int valid = 0;
        for (int i = 0; i < count; i++) {
            p.getShort(); // device
            int subLen = p.get() & 0xFF;
            byte valueStatus = p.get();
            p.position(p.position() + subLen - 1);
            if (valueStatus == 0) {
                valid++;
            }
        }
        mLastStationId = station;
        mLastValueCount = count;
        mLastLatitude = lat;
        mLastLongitude = lon;
        return "0x0F measurement data: station " + station + ", " + Instant.ofEpochSecond(time) + ", " + count
                + " values (" + valid + " valid), latitude " + lat + ", longitude " + lon;
    }

    private static String text(ByteBuffer p, int size) {
        byte[] b = new byte[size];
        p.get(b);
        int end = 0;
        while (end < size && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.ISO_8859_1);
    }

    static byte[] response(int cmd, int ver, int status) {
        byte[] r = {0x01, 0x20, 0, 0, 0, 0, 3, 0, (byte) cmd, (byte) ver, (byte) status, 0x03, 0, 0, 0x04};
        int crc = crc16(r, r.length - 3);
        r[12] = (byte) crc;
        r[13] = (byte) (crc >> 8);
        return r;
    }

    /** CRC-16, start 0xFFFF, reflected polynomial 0x8408, over the first len bytes. */
    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
