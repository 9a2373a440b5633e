package raldavex.measure;

/**
 * A stored value set read back for upload; DBId is its row in the database.
 */
public class UploadMeasValueSet extends MeasValueSet {

    public long DBId;

    UploadMeasValueSet(long dbId, int station, MetaInfo meta) {
        super(station, meta);
        DBId = dbId;
    }

    /**
     * Number of values with status 0.
     */
    public int getNumValidMeasValues() {
        int n = 0;
        for (MeasValue v : MeasValues) {
            if (v.ValueStatus == 0) {
                n++;
            }
        }
        return n;
    }
}
