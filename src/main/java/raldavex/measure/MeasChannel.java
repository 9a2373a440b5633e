package raldavex.measure;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A configured measurement channel with its display settings and the last value shown for it.
 * setEnabled, setDisplayed and setDisplayOrder mark it modified when they change it; storing it in
 * DBMeasurement clears the mark.
 */
public class MeasChannel {

    public final MeasChannelID MeasChannel_ID;
    public String Name;
    public String Unit;
    public float MinValue;
    public float MaxValue;
    public int ChannelType;
    public int DataType;
    public String IconResource;
    public boolean UserEdit;

    private boolean mEnabled;
    private boolean mDisplayed;
    private int mDisplayOrder;
    private boolean mModified = false;
    private MeasValue mMeasValue = null;

    public MeasChannel(int station, int device, int channel, String name, String unit, float min, float max,
                       int channelType, int dataType, String iconResource, boolean enabled, boolean displayed,
                       int displayOrder, boolean userEdit) {
        MeasChannel_ID = new MeasChannelID(station, device, channel);
        Name = name;
        Unit = unit;
        MinValue = min;
        MaxValue = max;
        ChannelType = channelType;
        DataType = dataType;
        IconResource = iconResource;
        mEnabled = enabled;
        mDisplayed = displayed;
        mDisplayOrder = displayOrder;
        UserEdit = userEdit;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            mModified = true;
        }
    }

    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean displayed) {
        if (mDisplayed != displayed) {
            mDisplayed = displayed;
            mModified = true;
        }
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        if (mDisplayOrder != displayOrder) {
            mDisplayOrder = displayOrder;
            mModified = true;
        }
    }

    public boolean isModified() {
        return mModified;
    }

    /** Called by DBMeasurement once the channel is stored. */
    void clearModified() {
        mModified = false;
    }

    public MeasValue getMeasValue() {
        return mMeasValue;
    }

    public void setMeasValue(MeasValue value) {
        mMeasValue = value;
    }

    /**
     * Copies the array into a new list; null gives an empty list.
     */
    public static ArrayList<MeasChannel> toArrayList(MeasChannel[] channels) {
        return channels == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(channels));
    }
}
