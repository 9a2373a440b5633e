package raldavex.protocol.datatypes;

import java.io.Serializable;

/**
 * Unsigned 16 bit number (UMB channel numbers and addresses); the value is kept in 0..65535.
 */
public final class UInt16 implements Serializable {

    private final int mValue;

    public UInt16(int value) {
        mValue = value & 0xFFFF;
    }

    public int intValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt16 && ((UInt16) o).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return mValue;
    }
}
