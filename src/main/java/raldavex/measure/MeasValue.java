package raldavex.measure;

/**
 * One measured value of a channel with its UMB status (0 = valid).
 */
public class MeasValue {

    public MeasChannelID MeasChannel_ID;
    public double Value;
    public byte ValueStatus;

    public MeasValue(MeasChannelID id, double value, byte status) {
        MeasChannel_ID = id;
        Value = value;
        ValueStatus = status;
    }
}
