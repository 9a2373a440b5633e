package raldavex.protocol;

import java.util.Arrays;
import java.util.List;

/**
 * The UMB data-type codes with their names and value sizes.
 */
public class L2PUMB_DataType {

    /** One data type: its UMB code and name. */
    public static class DataTypeCollection {
        public final byte DataType;
        public final String Name;

        private DataTypeCollection(int dataType, String name) {
            DataType = (byte) dataType;
            Name = name;
        }

        @Override
        public String toString() {
            return Name;
        }
    }

    public static final List<DataTypeCollection> Values = Arrays.asList(
            new DataTypeCollection(0x10, "UCHAR"),
            new DataTypeCollection(0x11, "SCHAR"),
            new DataTypeCollection(0x12, "USHORT"),
            new DataTypeCollection(0x13, "SSHORT"),
            new DataTypeCollection(0x14, "ULONG"),
            new DataTypeCollection(0x15, "SLONG"),
            new DataTypeCollection(0x16, "FLOAT"),
            new DataTypeCollection(0x17, "DOUBLE"));

    /** Name of the data type, or "UNKNOWN" for a code that is not a UMB data type. */
    public static String GetName(byte dataType) {
        for (DataTypeCollection type : Values) {
            if (type.DataType == dataType) {
                return type.Name;
            }
        }
        return "UNKNOWN";
    }
}
