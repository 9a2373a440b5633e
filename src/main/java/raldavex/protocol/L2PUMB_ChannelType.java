package raldavex.protocol;

import java.util.Arrays;
import java.util.List;

/**
 * The UMB channel types (actual, minimum, maximum, ...) with their names.
 */
public class L2PUMB_ChannelType {

    /** One channel type: its UMB code and name. */
    public static class ChannelTypeCollection {
        public final byte ChannelType;
        public final String Name;

        private ChannelTypeCollection(int channelType, String name) {
            ChannelType = (byte) channelType;
            Name = name;
        }
    }

    public static final List<ChannelTypeCollection> Values = Arrays.asList(
            new ChannelTypeCollection(16, "Actual"),
            new ChannelTypeCollection(17, "Minimum"),
            new ChannelTypeCollection(18, "Maximum"),
            new ChannelTypeCollection(19, "Average"),
            new ChannelTypeCollection(20, "Sum"),
            new ChannelTypeCollection(21, "Vector average"));
}
