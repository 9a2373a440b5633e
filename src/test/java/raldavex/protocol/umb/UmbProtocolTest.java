/*
 * Plain JUnit tests of the UMB frame classes, with no Android runtime. The response helper builds
 * a device-to-app frame field by field in little-endian order. It appends a CRC from the same
 * CheckSumCalculator the code under test uses, so each parsing test only chooses the command byte
 * and the payload. parse also requires the frame to validate before it returns the response data.
 */
package raldavex.protocol.umb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.datatypes.CheckSumCalculator;
import raldavex.protocol.datatypes.UInt16;

/**
 * UMB frames: CRC, request building, response parsing and validation, configuration values.
 */
public class UmbProtocolTest {

    /**
     * 0xA001 is the sending device and 0xF001 the app, matching the address fields that response
     * writes.
     */
    private static final UMB_Address MARWIS = new UMB_Address(new UInt16(0xA001));
    private static final UMB_Address APP = new UMB_Address(new UInt16(0xF001));

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * CRC-16 over the first count bytes, fed one byte at a time from a start value of 0xFFFF.
     */
    private static int crc(byte[] bytes, int count) {
        CheckSumCalculator calc = new CheckSumCalculator();
        int crc = 0xFFFF;
        for (int i = 0; i < count; i++) {
            crc = calc.UpdCRC16(bytes[i], crc);
        }
        return crc;
    }

    /** Frame from the MARWIS to the app with the payload (status first) and a correct CRC. */
    private static byte[] response(int command, byte[] payload) {
        // Byte 0x01, 0x10, to-address 0xF001, from-address 0xA001, a length byte, 0x02, command,
        // 0x10, payload, 0x03, CRC, and 0x04 at the end: 14 bytes around the payload. The length
        // byte counts the command, the 0x10 after it and the payload, so a 5-byte payload gives 7
        // and a 19-byte frame.
        ByteBuffer f = le(payload.length + 14).put((byte) 1).put((byte) 0x10).putShort((short) 0xF001)
                .putShort((short) 0xA001).put((byte) (payload.length + 2)).put((byte) 2).put((byte) command)
                .put((byte) 0x10).put(payload).put((byte) 3);
        // The CRC covers every byte before it, through the 0x03, and is written low byte first.
        return f.putShort((short) crc(f.array(), f.position())).put((byte) 4).array();
    }

    private static UMB_Response.UMB_ResponseData parse(int command, ByteBuffer payload) {
        UMB_Response resp = new UMB_Response(response(command, payload.array()));
        assertTrue(resp.isValid());
        return resp.getResponseData();
    }

    @Test
    public void crcOfCheckString() {
        // CRC of the nine ASCII digits 1 to 9.
        assertEquals(0x6F91, crc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
    }

    @Test
    public void requestFrameIsBuiltByteForByte() {
        byte[] frame = UMB_Request.Gen_ReadChannelDataRequest(MARWIS, APP, new UInt16(100)).getFrame();
        // Channel 100 appears as 0x64 0x00. The length byte 4 counts the command, the 0x10 and the
        // two channel bytes, and the frame ends with the CRC 0xBE 0xF8, low byte first.
        assertArrayEquals(new byte[]{0x01, 0x10, 0x01, (byte) 0xA0, 0x01, (byte) 0xF0, 0x04, 0x02, 0x23, 0x10,
                0x64, 0x00, 0x03, (byte) 0xBE, (byte) 0xF8, 0x04}, frame);
    }

    @Test
    public void parsesMultiChannelValues() {
        // Status 0 and count 2, then one entry per channel: a length byte, status, channel and, if
        // present, type and value. The first entry's length is 8 (1+2+1+4, with type 0x16 and a
        // float). The second's is 3 (status and channel only), which parses to a null DataValue.
        ByteBuffer p = le(15).put((byte) 0).put((byte) 2)
                .put((byte) 8).put((byte) 0).putShort((short) 100).put((byte) 0x16).putFloat(12.5f)
                .put((byte) 3).put((byte) 0x28).putShort((short) 105);
        ArrayList<L2PUMB_ChannelValue> values = parse(0x2F, p).getChannelValues();
        assertEquals(2, values.size());
        assertEquals(0, values.get(0).Status);
        assertEquals(new UInt16(100), values.get(0).Channel);
        assertEquals(12.5f, values.get(0).DataValue.getFloatValue(), 0f);
        assertEquals(0x28, values.get(1).Status);
        assertEquals(new UInt16(105), values.get(1).Channel);
        assertNull(values.get(1).DataValue);
    }

    @Test
    public void parsesChannelInfo() {
        // Status, a 0x30 byte, channel, a 20-byte name and a 15-byte unit, both zero-padded, then
        // channel type, data type and two floats: 1+1+2+20+15+1+1+4+4 = 49 bytes. The padding must
        // not appear in the parsed strings.
        ByteBuffer p = le(49).put((byte) 0).put((byte) 0x30).putShort((short) 100)
                .put(Arrays.copyOf("Road temperature".getBytes(StandardCharsets.ISO_8859_1), 20))
                .put(Arrays.copyOf("\u00B0C".getBytes(StandardCharsets.ISO_8859_1), 15))
                .put((byte) 16).put((byte) 0x16).putFloat(-40f).putFloat(80f);
        UMB_Response.UMB_ChannelInfo info = parse(0x2D, p).getChannelInfo();
        assertEquals("Road temperature", info.Name);
        assertEquals("\u00B0C", info.UnitName);
        assertEquals(16, info.ChannelType);
        assertEquals(0x16, info.DataType);
        assertEquals(-40f, info.MinValue.getFloatValue(), 0f);
        assertEquals(80f, info.MaxValue.getFloatValue(), 0f);
    }

    @Test
    public void parsesConfigurationRead() {
        // Status, address 0x0120, length 2 and the value 300; getConfigValue returns only the two
        // value bytes, 0x2C 0x01.
        ByteBuffer p = le(6).put((byte) 0).putShort((short) 0x0120).put((byte) 2).putShort((short) 300);
        assertArrayEquals(new byte[]{0x2C, 0x01}, parse(0x10, p).getConfigValue());
    }

    @Test
    public void parsesDeviceNameAndNothingElse() {
        // Same 0x2D command as the channel-info test, but with 0x10 after the status it reads as a
        // device name, and the software version stays null.
        ByteBuffer p = le(10).put((byte) 0).put((byte) 0x10).put("MARWIS".getBytes(StandardCharsets.US_ASCII));
        UMB_Response.UMB_ResponseData data = parse(0x2D, p);
        assertEquals("MARWIS", data.getDeviceName());
        assertNull(data.getSWVersion());
    }

    @Test
    public void brokenCrcAndWrongLengthAreInvalid() {
        byte[] frame = response(0x26, new byte[]{0, 0, 0, 0, 0});
        // Flips one bit of the CRC's low byte, three bytes from the end.
        frame[frame.length - 3] ^= 0x01;
        assertFalse(new UMB_Response(frame).isValid());

        frame = response(0x26, new byte[]{0, 0, 0, 0, 0});
        // Raises the length byte by one and writes a matching CRC, so only the length mismatch can
        // make the frame invalid.
        frame[6]++;
        int crc = crc(frame, frame.length - 3);
        frame[frame.length - 3] = (byte) crc;
        frame[frame.length - 2] = (byte) (crc >> 8);
        assertFalse(new UMB_Response(frame).isValid());
    }

    @Test
    public void configurationValueStrings() {
        // Type 0x16 with 4 bytes holds a little-endian float. setValueString parses and re-encodes
        // the value and marks the parameter modified; setDataValue leaves it unmodified.
        UMB_ConfigurationParm interval = new UMB_ConfigurationParm("interval", 0x100, (byte) 0x16, 4, false);
        interval.setDataValue(le(4).putFloat(1.5f).array());
        assertEquals("1.5", interval.getValueString());
        assertFalse(interval.isModified());
        interval.setValueString("2.25");
        assertTrue(interval.isModified());
        assertArrayEquals(le(4).putFloat(2.25f).array(), interval.getDataValue().array());

        UMB_ConfigurationParm name = new UMB_ConfigurationParm("name", 0x200, (byte) 0, 8, false);
        // Type 0 with 8 bytes stores the seven characters, and the eighth byte is 0.
        name.setValueString("Truck 7");
        assertArrayEquals(new byte[]{'T', 'r', 'u', 'c', 'k', ' ', '7', 0}, name.getDataValue().array());
        assertEquals("Truck 7", name.getValueString());
    }
}
