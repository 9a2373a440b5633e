package raldavex.measure;

/**
 * A road condition code reported by MARWIS and its readable name.
 */
public class RoadCondition {

    private final int mCode;
    private final String mName;

    public RoadCondition(int code, String name) {
        mCode = code;
        mName = name;
    }

    public int getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }
}
