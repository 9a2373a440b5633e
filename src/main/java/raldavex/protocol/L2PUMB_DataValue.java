package raldavex.protocol;

import java.nio.ByteBuffer;

/**
 * A number typed by a UMB data-type code, read from and written to little-endian buffers.
 */
public class L2PUMB_DataValue {

    public final byte DataType;
    private final double mValue;

    public L2PUMB_DataValue(byte dataType, double value) {
        DataType = dataType;
        mValue = value;
    }

    /**
     * Reads one value of the given type at the buffer's position, which must be little-endian.
     * An unknown type throws IllegalArgumentException.
     */
    public static L2PUMB_DataValue read(ByteBuffer leBuffer, byte dataType) {
        double value;
        switch (dataType) {
            case 0x10: value = leBuffer.get() & 0xFF; break;
            case 0x11: value = leBuffer.get(); break;
            case 0x12: value = leBuffer.getShort() & 0xFFFF; break;
            case 0x13: value = leBuffer.getShort(); break;
            case 0x14: value = leBuffer.getInt() & 0xFFFFFFFFL; break;
            case 0x15: value = leBuffer.getInt(); break;
            case 0x16: value = leBuffer.getFloat(); break;
            case 0x17: value = leBuffer.getDouble(); break;
            default: throw new IllegalArgumentException("UMB data type " + dataType);
        }
        return new L2PUMB_DataValue(dataType, value);
    }

    /** Writes the value in its data type's size; integer types drop the fraction. */
    public void write(ByteBuffer leBuffer) {
        switch (DataType) {
            case 0x10: case 0x11: leBuffer.put((byte) (long) mValue); break;
            case 0x12: case 0x13: leBuffer.putShort((short) (long) mValue); break;
            case 0x14: case 0x15: leBuffer.putInt((int) (long) mValue); break;
            case 0x16: leBuffer.putFloat((float) mValue); break;
            case 0x17: leBuffer.putDouble(mValue); break;
            default: throw new IllegalArgumentException("UMB data type " + DataType);
        }
    }

    public float getFloatValue() {
        return (float) mValue;
    }

    public double getDoubleValue() {
        return mValue;
    }
}
