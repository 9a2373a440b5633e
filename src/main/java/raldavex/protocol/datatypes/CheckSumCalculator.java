package raldavex.protocol.datatypes;

/**
 * CRC-16 of UMB frames: reflected polynomial 0x8408, the caller starts with 0xFFFF
 * ("123456789" gives 0x6F91).
 */
public class CheckSumCalculator {

    /** Adds one byte to the running CRC and returns the new CRC. */
    public int UpdCRC16(byte b, int crc) {
        crc = (crc ^ (b & 0xFF)) & 0xFFFF;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }
}
