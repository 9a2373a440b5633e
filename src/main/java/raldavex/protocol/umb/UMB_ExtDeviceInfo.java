package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extended device information (device info 0x13): serial number and article/description text.
 */
public class UMB_ExtDeviceInfo {

    public final long SerialNumber;
    public final String Info;

    /** data = serial number (uint32 LE) followed by the text. */
    public UMB_ExtDeviceInfo(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        SerialNumber = buffer.getInt() & 0xFFFFFFFFL;
        Info = UMB_Response.readString(buffer, buffer.remaining());
    }
}
