package raldavex.utils.fwupdate;

import java.io.Serializable;

/**
 * One firmware file of the firmware list: its version number, build time and file name. A list
 * line reads "version;buildtime;filename", e.g. "39;2024-03-12 10:15;MARWIS_V39.bin".
 */
public class FirmwareFileInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int SWVersion;
    public final String SWBuildTime;
    public final String FileName;

    public FirmwareFileInformation(int swVersion, String swBuildTime, String fileName) {
        SWVersion = swVersion;
        SWBuildTime = swBuildTime;
        FileName = fileName;
    }

    /**
     * Reads one list line; returns null for blank lines, "#" comments and malformed lines.
     */
    public static FirmwareFileInformation fromListLine(String line) {
        if (line == null) {
            return null;
        }
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        String[] parts = line.split(";", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new FirmwareFileInformation(Integer.parseInt(parts[0].trim()), parts[1].trim(), parts[2].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
