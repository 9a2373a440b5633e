package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.L2PUMB_DataValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfile;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfileStatus;

/**
 * A received UMB response frame: its validity (framing, length, CRC), status and parsed data.
 */
public class UMB_Response {

    private final byte[] mFrame;
    private final boolean mValid;

    public UMB_Response(byte[] frame) {
        mFrame = frame;
        int n = frame.length;
        // the smallest response carries the status byte only (len 3)
        mValid = n >= 15 && frame[0] == UMB_Request.SOH && frame[1] == UMB_Request.VERSION
                && frame[7] == UMB_Request.STX && n == getFrameLength(frame[6])
                && frame[n - 4] == UMB_Request.ETX && frame[n - 1] == UMB_Request.EOT
                && UMB_Request.crc(frame, n - 3) == ((frame[n - 3] & 0xFF) | (frame[n - 2] & 0xFF) << 8);
    }

    /** Total frame length for the frame's length field. */
    public static int getFrameLength(byte lenField) {
        return (lenField & 0xFF) + 12;
    }

    public boolean isValid() {
        return mValid;
    }

    public byte getCommand() {
        return mFrame[8];
    }

    /** 0 for OK, else the device's error code. */
    public byte getResponseStatus() {
        return mFrame[10];
    }

    public UMB_ResponseData getResponseData() {
        return new UMB_ResponseData();
    }

    /** Reads n bytes as text that ends at the first zero byte. */
    static String readString(ByteBuffer buffer, int n) {
        byte[] text = new byte[n];
        buffer.get(text);
        int end = 0;
        while (end < n && text[end] != 0) {
            end++;
        }
        return new String(text, 0, end, StandardCharsets.ISO_8859_1);
    }

    /** Channel information as the device describes the channel. */
    public static class UMB_ChannelInfo {
        public final UInt16 Channel;
        public final String Name;
        public final String UnitName;
        public final byte ChannelType;
        public final byte DataType;
        public final L2PUMB_DataValue MinValue, MaxValue;

        private UMB_ChannelInfo(ByteBuffer data) {
            Channel = new UInt16(data.getShort());
            Name = readString(data, 20);
            UnitName = readString(data, 15);
            ChannelType = data.get();
            DataType = data.get();
            MinValue = L2PUMB_DataValue.read(data, DataType);
            MaxValue = L2PUMB_DataValue.read(data, DataType);
        }
    }

    /**
     * The data of the response; each getter returns null when the response does not carry that
     * data (invalid frame, another command or info code, or a status other than 0).
     */
    public class UMB_ResponseData {

        /** Bytes from offset to the end of the payload, little-endian, starting at index 0. */
        private ByteBuffer from(int offset) {
            return ByteBuffer.wrap(mFrame, offset, (mFrame[6] & 0xFF) + 8 - offset).slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        /** Data after the status and, for sub >= 0, after the echoed info/sub byte that must equal sub. */
        private ByteBuffer body(int command, int sub) {
            if (!mValid || mFrame[8] != (byte) command || mFrame[10] != 0
                    || (sub >= 0 && ((mFrame[6] & 0xFF) < 4 || mFrame[11] != (byte) sub))) {
                return null;
            }
            return from(sub < 0 ? 11 : 12);
        }

        private byte[] toArray(ByteBuffer buffer) {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return data;
        }

        public String getDeviceName() {
            ByteBuffer data = body(0x2D, 0x10);
            return data == null ? null : readString(data, data.remaining());
        }

        public Integer getHWVersion() {
            ByteBuffer data = body(0x2D, 0x12);
            return data == null ? null : data.get(0) & 0xFF;
        }

        public Integer getSWVersion() {
            ByteBuffer data = body(0x2D, 0x12);
            return data == null ? null : data.get(1) & 0xFF;
        }

        public Integer getBLVersion() {
            ByteBuffer data = body(0x2D, 0x40);
            return data == null ? null : data.get(0) & 0xFF;
        }

        public UMB_ExtDeviceInfo getExtDeviceInfo() {
            ByteBuffer data = body(0x2D, 0x13);
            return data == null ? null : new UMB_ExtDeviceInfo(toArray(data));
        }

        public ArrayList<UInt16> getChannelList() {
            ByteBuffer data = body(0x2D, 0x16);
            if (data == null) {
                return null;
            }
            ArrayList<UInt16> channels = new ArrayList<>();
            for (int n = data.get() & 0xFF; n > 0; n--) {
                channels.add(new UInt16(data.getShort()));
            }
            return channels;
        }

        public UMB_ChannelInfo getChannelInfo() {
            ByteBuffer data = body(0x2D, 0x30);
            return data == null ? null : new UMB_ChannelInfo(data);
        }

        /** The configuration bytes that a read-configuration response carries. */
        public byte[] getConfigValue() {
            ByteBuffer data = body(0x10, -1);
            if (data == null) {
                return null;
            }
            byte[] value = new byte[data.get(2) & 0xFF];
            data.position(3);
            data.get(value);
            return value;
        }

        /**
         * Values of a one-channel (0x23) or several-channel (0x2F) response. A failed one-channel
         * read gives one entry with the error status (its channel null when not echoed).
         */
        public ArrayList<L2PUMB_ChannelValue> getChannelValues() {
            if (!mValid) {
                return null;
            }
            ArrayList<L2PUMB_ChannelValue> values = new ArrayList<>();
            if (mFrame[8] == 0x23) {
                ByteBuffer data = from(11);
                byte status = mFrame[10];
                UInt16 channel = data.remaining() >= 2 ? new UInt16(data.getShort()) : null;
                values.add(new L2PUMB_ChannelValue(status, channel, status == 0 ? L2PUMB_DataValue.read(data, data.get()) : null));
                return values;
            }
            ByteBuffer data = body(0x2F, -1);
            if (data == null) {
                return null;
            }
            for (int n = data.get() & 0xFF; n > 0; n--) {
                int next = data.position() + 1 + (data.get() & 0xFF);
                byte status = data.get();
                UInt16 channel = new UInt16(data.getShort());
                values.add(new L2PUMB_ChannelValue(status, channel, status == 0 ? L2PUMB_DataValue.read(data, data.get()) : null));
                data.position(next);
            }
            return values;
        }

        /** Answer to a monitor command (0x88). */
        public String getText() {
            ByteBuffer data = body(0x88, -1);
            return data == null ? null : readString(data, data.remaining());
        }

        /** Payload after the status, and after the echoed info/sub byte for 0x2D, 0x81 and 0x82. */
        public byte[] getData() {
            if (!mValid) {
                return null;
            }
            byte command = mFrame[8];
            boolean hasSub = command == 0x2D || command == (byte) 0x81 || command == (byte) 0x82;
            ByteBuffer data = body(command, hasSub ? mFrame[11] & 0xFF : -1);
            return data == null ? null : toArray(data);
        }

        public ArrayList<UMB_MARWIS_AdjProfile> getAdjProfiles() {
            ByteBuffer data = body(0x81, 0x10);
            if (data == null) {
                return null;
            }
            ArrayList<UMB_MARWIS_AdjProfile> profiles = new ArrayList<>();
            for (int n = data.get() & 0xFF; n > 0; n--) {
                int id = data.get() & 0xFF;
                int flags = data.get();
                profiles.add(new UMB_MARWIS_AdjProfile(id, readString(data, 16), (flags & 1) != 0, (flags & 2) != 0));
            }
            return profiles;
        }

        public UMB_MARWIS_AdjProfileStatus getAdjProfileStatus() {
            ByteBuffer data = body(0x81, 0x12);
            return data == null ? null : new UMB_MARWIS_AdjProfileStatus(data.get(0) & 0xFF, data.get(1) & 0xFF);
        }
    }
}
