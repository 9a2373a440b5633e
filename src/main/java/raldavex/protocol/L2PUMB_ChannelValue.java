package raldavex.protocol;

import raldavex.protocol.datatypes.UInt16;

/**
 * The online value of one channel as a device answered it; DataValue is null when Status is not 0.
 */
public class L2PUMB_ChannelValue {

    public final byte Status;
    public final UInt16 Channel;
    public final L2PUMB_DataValue DataValue;

    public L2PUMB_ChannelValue(byte status, UInt16 channel, L2PUMB_DataValue dataValue) {
        Status = status;
        Channel = channel;
        DataValue = dataValue;
    }
}
