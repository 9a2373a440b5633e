package raldavex.measure;

/**
 * A measuring station (id and name); shown by its name.
 */
public class MeasStation {

    public int StationID;
    public String Name;

    public MeasStation(int id, String name) {
        StationID = id;
        Name = name;
    }

    @Override
    public String toString() {
        return Name;
    }
}
