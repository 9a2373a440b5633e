package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import raldavex.protocol.L2PUMB_DataValue;

/**
 * A named parameter in a device's configuration memory: address, size, data type (0 for text),
 * read-only flag, its raw value and whether the app changed it.
 */
public class UMB_ConfigurationParm {

    public final String Name;
    public final int Address;
    public final boolean ReadOnly;

    private final byte mDataType;
    private final int mSize;
    private ByteBuffer mValue;
    private boolean mModified;

    public UMB_ConfigurationParm(String name, int address, byte dataType, int size, boolean readOnly) {
        Name = name;
        Address = address;
        ReadOnly = readOnly;
        mDataType = dataType;
        mSize = size;
        setDataValue(new byte[size]);
    }

    public int getDataSize() {
        return mSize;
    }

    /** Takes the raw bytes as read from the device (cut or zero-padded to the size); null is ignored. */
    public void setDataValue(byte[] raw) {
        if (raw != null) {
            mValue = ByteBuffer.wrap(Arrays.copyOf(raw, mSize)).order(ByteOrder.LITTLE_ENDIAN);
            mModified = false;
        }
    }

    /** The raw value, little-endian; array() holds exactly getDataSize() bytes. */
    public ByteBuffer getDataValue() {
        return mValue;
    }

    /** Text up to the first zero byte, integers as integers, FLOAT and DOUBLE as Java prints them. */
    public String getValueString() {
        if (mDataType == 0) {
            return UMB_Response.readString(ByteBuffer.wrap(mValue.array()), mSize);
        }
        L2PUMB_DataValue value = L2PUMB_DataValue.read(ByteBuffer.wrap(mValue.array()).order(ByteOrder.LITTLE_ENDIAN), mDataType);
        switch (mDataType) {
            case 0x16: return Float.toString(value.getFloatValue());
            case 0x17: return Double.toString(value.getDoubleValue());
            default: return Long.toString((long) value.getDoubleValue());
        }
    }

    /** Sets the value from its text form and marks it modified; a bad number throws NumberFormatException. */
    public void setValueString(String text) {
        if (mDataType == 0) {
            mValue = ByteBuffer.wrap(Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), mSize)).order(ByteOrder.LITTLE_ENDIAN);
        } else {
            String number = text.trim();
            double value = mDataType == 0x16 ? Float.parseFloat(number)
                    : mDataType == 0x17 ? Double.parseDouble(number) : Long.parseLong(number);
            ByteBuffer buffer = ByteBuffer.allocate(mSize).order(ByteOrder.LITTLE_ENDIAN);
            new L2PUMB_DataValue(mDataType, value).write(buffer);
            mValue = buffer;
        }
        mModified = true;
    }

    public boolean isModified() {
        return mModified;
    }
}
