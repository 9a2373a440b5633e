/*
 * Immutable value key: two ids are equal when station, device and channel all match, and hashCode
 * mixes the same three fields.
 */
package raldavex.measure;

/**
 * Identifies a measurement channel by station, UMB device address and channel number.
 */
public class MeasChannelID {

    public final int Station;
    public final int Device;
    public final int Channel;

    public MeasChannelID(int station, int device, int channel) {
        Station = station;
        Device = device;
        Channel = channel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MeasChannelID)) return false;
        MeasChannelID other = (MeasChannelID) o;
        return Station == other.Station && Device == other.Device && Channel == other.Channel;
    }

    @Override
    public int hashCode() {
        // For example 1/2/3 hashes to (1*31+2)*31+3 = 1026; equal ids always hash alike.
        return (Station * 31 + Device) * 31 + Channel;
    }

    @Override
    public String toString() {
        return Station + "/" + Device + "/" + Channel;
    }
}
