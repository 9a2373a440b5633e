package raldavex.protocol.umb;

import java.io.Serializable;

import raldavex.protocol.datatypes.UInt16;

/**
 * A UMB device address: class ID in the high byte's upper nibble, device ID below.
 */
public class UMB_Address implements Serializable {

    private final UInt16 mAddress;

    public UMB_Address(UInt16 address) {
        mAddress = address;
    }

    public int getAddress() {
        return mAddress.intValue();
    }

    /** Class ID of an address, e.g. 0xA001 (MARWIS) gives 160 and 0xC001 (CHSIM) gives 0xC0. */
    public static int extractClassID(int address) {
        return (address >> 8) & 0xF0;
    }
}
