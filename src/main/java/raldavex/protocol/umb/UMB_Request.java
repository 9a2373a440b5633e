/*
 * Builds UMB request frames as byte arrays. Each static Gen_ method packs its command's payload
 * little-endian and passes it to the private constructor, which wraps the payload in the framing
 * bytes, the length field and the CRC. The crc helper and the framing constants are shared with
 * UMB_Response, which checks received frames with the same calculation. getFrame returns the
 * complete bytes and getCommand returns the command byte they carry.
 */
package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import raldavex.protocol.datatypes.CheckSumCalculator;
import raldavex.protocol.datatypes.UInt16;

/**
 * A UMB request frame; one generator per command the app sends.
 */
public class UMB_Request {

    /** PIN the device expects with the write-configuration-with-PIN command. */
    public static final int CONFIG_PIN = 0x4D57;

    /**
     * Package-private so that UMB_Response can check received frames against the same framing
     * bytes.
     */
    static final byte SOH = 0x01, STX = 0x02, ETX = 0x03, EOT = 0x04, VERSION = 0x10;

    private final byte mCommand;
    private final byte[] mFrame;

    private UMB_Request(UMB_Address to, UMB_Address from, int command, byte[] payload) {
        mCommand = (byte) command;
        // The payload is wrapped in 14 fixed bytes: SOH, VERSION, two 2-byte addresses, length,
        // STX, command, VERSION, then after the payload ETX, a 2-byte CRC and EOT. An empty
        // payload therefore gives a 14-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 14).order(ByteOrder.LITTLE_ENDIAN);
        // The length field counts the command byte, the second VERSION byte and the payload, so it
        // is payload + 2. UMB_Response.getFrameLength adds 12 to get back the total frame size.
        frame.put(SOH).put(VERSION).putShort((short) to.getAddress()).putShort((short) from.getAddress())
                .put((byte) (payload.length + 2)).put(STX).put(mCommand).put(VERSION).put(payload).put(ETX);
        // At this point position() equals payload + 11, so the CRC covers SOH through ETX. It is
        // stored low byte first, and EOT ends the frame.
        frame.putShort((short) crc(frame.array(), frame.position())).put(EOT);
        mFrame = frame.array();
    }

    /** CRC of the first count bytes of a frame. */
    static int crc(byte[] frame, int count) {
        CheckSumCalculator calc = new CheckSumCalculator();
        // The start value 0xFFFF is what CheckSumCalculator.UpdCRC16 expects. count lets a caller
        // leave out trailing bytes; UMB_Response passes n - 3 to skip the CRC and EOT.
        int crc = 0xFFFF;
        for (int i = 0; i < count; i++) {
            crc = calc.UpdCRC16(frame[i], crc);
        }
        return crc;
    }

    private static ByteBuffer payload(int size) {
        // array() hands over the whole backing array, so callers size it exactly; any byte not
        // written stays zero.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] getFrame() {
        return mFrame;
    }

    public byte getCommand() {
        return mCommand;
    }

    public static UMB_Request Gen_ReadDeviceName(UMB_Address to, UMB_Address from) {
        // Info code 0x10 is the device name; UMB_Response.getDeviceName requires the same code
        // echoed back.
        return Gen_ReadDeviceInfo(to, from, (byte) 0x10);
    }

    /** Device information (0x2D) with the info code, e.g. 18 versions, 19 extended info, 64 bootloader. */
    public static UMB_Request Gen_ReadDeviceInfo(UMB_Address to, UMB_Address from, byte info) {
        return new UMB_Request(to, from, 0x2D, new byte[]{info});
    }

    public static UMB_Request Gen_ReadChannelList(UMB_Address to, UMB_Address from) {
        return Gen_ReadDeviceInfo(to, from, (byte) 0x16);
    }

    public static UMB_Request Gen_ReadChannelInfo(UMB_Address to, UMB_Address from, UInt16 ch) {
        // Three payload bytes: info code 0x30, then the channel number low byte first.
        return new UMB_Request(to, from, 0x2D, payload(3).put((byte) 0x30).putShort((short) ch.intValue()).array());
    }

    public static UMB_Request Gen_ReadConfiguration(UMB_Address to, UMB_Address from, int address, byte size) {
        // Payload is the configuration address followed by the number of bytes to read.
        return new UMB_Request(to, from, 0x10, payload(3).putShort((short) address).put(size).array());
    }

    public static UMB_Request Gen_WriteConfiguration(UMB_Address to, UMB_Address from, int address, byte[] data) {
        return new UMB_Request(to, from, 0x11, payload(2 + data.length).putShort((short) address).put(data).array());
    }

    public static UMB_Request Gen_WriteConfigurationPIN(UMB_Address to, UMB_Address from, int address, byte[] data) {
        // The PIN goes before the address; otherwise the layout matches Gen_WriteConfiguration,
        // which uses command 0x11.
        return new UMB_Request(to, from, 0x1C, payload(4 + data.length)
                .putShort((short) CONFIG_PIN).putShort((short) address).put(data).array());
    }

    public static UMB_Request Gen_ReadChannelDataRequest(UMB_Address to, UMB_Address from, UInt16 ch) {
        return new UMB_Request(to, from, 0x23, payload(2).putShort((short) ch.intValue()).array());
    }

    /** Online values of several channels; the device takes at most 15 channels a request. */
    public static UMB_Request Gen_ReadMultiChannelDataRequest(UMB_Address to, UMB_Address from, List<UInt16> chs) {
        // One count byte, then two bytes per channel. Three channels give a 7-byte payload and a
        // 21-byte frame.
        ByteBuffer p = payload(1 + 2 * chs.size()).put((byte) chs.size());
        for (UInt16 ch : chs) {
            p.putShort((short) ch.intValue());
        }
        return new UMB_Request(to, from, 0x2F, p.array());
    }

    public static UMB_Request Gen_ReadStatus(UMB_Address to, UMB_Address from) {
        // No payload, so this is the shortest possible frame at 14 bytes.
        return new UMB_Request(to, from, 0x26, new byte[0]);
    }

    public static UMB_Request Gen_Reset(UMB_Address to, UMB_Address from) {
        // Reset and Gen_FactoryDefaults share command 0x25 and differ only in the sub byte, 0x10
        // here versus 0x12.
        return new UMB_Request(to, from, 0x25, new byte[]{0x10});
    }

    public static UMB_Request Gen_FactoryDefaults(UMB_Address to, UMB_Address from) {
        return new UMB_Request(to, from, 0x25, new byte[]{0x12});
    }

    public static UMB_Request Gen_MonitorCmd(UMB_Address to, UMB_Address from, String text) {
        // The text is sent as ISO-8859-1 bytes with no terminating zero; the length field gives
        // its size.
        return new UMB_Request(to, from, 0x88, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static UMB_Request Gen_MARWIS_ReadAdjProfiles(UMB_Address to, UMB_Address from) {
        // Sub 0x10 lists the profiles; UMB_Response.getAdjProfiles accepts only a response echoing
        // 0x10.
        return new UMB_Request(to, from, 0x81, new byte[]{0x10});
    }

    /** Starts calibrating profile id for the given seconds; the name is cut or zero-padded to 16 bytes. */
    public static UMB_Request Gen_MARWIS_CalibrateAdjProfile(UMB_Address to, UMB_Address from, int id, String name, int seconds) {
        // 20 bytes: sub 0x11, the profile id, the seconds as 2 bytes low first, then the 16-byte
        // name.
        return new UMB_Request(to, from, 0x81, payload(20).put((byte) 0x11).put((byte) id).putShort((short) seconds)
                .put(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 16)).array());
    }

    public static UMB_Request Gen_MARWIS_ReadAdjProfileStatus(UMB_Address to, UMB_Address from) {
        // Sub 0x12 matches the echo that UMB_Response.getAdjProfileStatus requires.
        return new UMB_Request(to, from, 0x81, new byte[]{0x12});
    }

    /** Pyrometer offset step: 0x10 -0.1 K, 0x11 -1.0 K, 0x12 +0.1 K, 0x13 +1.0 K, 0x14 save, 0x15 reset. */
    public static UMB_Request Gen_MARWIS_PyroOffset(UMB_Address to, UMB_Address from, byte sub) {
        return new UMB_Request(to, from, 0x82, new byte[]{sub});
    }
}
