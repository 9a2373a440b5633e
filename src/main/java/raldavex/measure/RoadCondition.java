package raldavex.measure;

/**
 * A road condition code reported by MARWIS and its readable name.
 */
public class RoadCondition {

    private final String mName;

    public RoadCondition(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
