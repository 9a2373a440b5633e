package raldavex.measure;

import java.util.ArrayList;
import java.util.Date;

/**
 * The values of one station taken at one time, with time and location in Meta.
 */
public class MeasValueSet {

    public int Station;
    public ArrayList<MeasValue> MeasValues = new ArrayList<>();
    public MetaInfo Meta;

    /**
     * Time and location of a value set; LocationValid tells whether the location fields hold a fix.
     */
    public static class MetaInfo {
        public Date Timestamp;
        public double Latitude;
        public double Longitude;
        public double Altitude;
        public double Course;
        public double Speed;
        public double LocAccuracy;
        public boolean LocationValid;
    }

    public MeasValueSet(int station, MetaInfo meta) {
        Station = station;
        Meta = meta;
    }

    /**
     * Returns the first value of the given channel, or null if the set has none.
     */
    public MeasValue findByChannelID(MeasChannelID id) {
        for (MeasValue v : MeasValues) {
            if (v.MeasChannel_ID.equals(id)) {
                return v;
            }
        }
        return null;
    }
}
