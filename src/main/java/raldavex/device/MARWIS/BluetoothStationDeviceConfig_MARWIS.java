package raldavex.device.MARWIS;

import android.content.Context;

import java.util.ArrayList;

import raldavex.app.marwisapp.R;
import raldavex.device.BluetoothStation;
import raldavex.device.BluetoothStationDevice;
import raldavex.device.BluetoothStationDeviceConfig;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_ConfigurationParm;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfile;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfileStatus;

/**
 * Configuration of a MARWIS device: the parameters of its configuration memory (read by the base
 * class while the object is built), its adjustment profiles with their calibration, and the
 * pyrometer offset commands of firmware before 39.
 */
public final class BluetoothStationDeviceConfig_MARWIS extends BluetoothStationDeviceConfig {

    private static final String TAG = "MARWISDeviceConfig";

    // UMB data types of the parameters; strings use 0
    private static final byte STRING = 0x00;
    private static final byte UCHAR = 0x10;
    private static final byte USHORT = 0x12;
    private static final byte ULONG = 0x14;
    private static final byte FLOAT = 0x16;

    /**
     * A measuring schema of the road condition sensor. In FBZ_Schema_Preset (firmware before 39)
     * the Id equals the list position, which is what those devices store; from firmware 39 the
     * device stores the Id of an entry of FBZ_Schema_Preset_V2.
     */
    public static class FBZ_Schema {
        public final int Id;
        public final String Name;

        public FBZ_Schema(int id, String name) {
            Id = id;
            Name = name;
        }

        public static String[] getEntriesArray(FBZ_Schema[] schemas) {
            String[] entries = new String[schemas.length];
            for (int i = 0; i < schemas.length; i++) {
                entries[i] = schemas[i].Name;
            }
            return entries;
        }

        public static String[] getEntryValuesArray(FBZ_Schema[] schemas) {
            String[] values = new String[schemas.length];
            for (int i = 0; i < schemas.length; i++) {
                values[i] = Integer.toString(schemas[i].Id);
            }
            return values;
        }
    }

    public static final FBZ_Schema[] FBZ_Schema_Preset = {
            new FBZ_Schema(0, "Standard"),
            new FBZ_Schema(1, "Fast"),
            new FBZ_Schema(2, "Winter service"),
    };

    public static final FBZ_Schema[] FBZ_Schema_Preset_V2 = {
            new FBZ_Schema(1, "Standard"),
            new FBZ_Schema(2, "Fast"),
            new FBZ_Schema(5, "Winter service"),
            new FBZ_Schema(9, "High sensitivity"),
    };

    /**
     * A road surface setting of the water film height measurement; the Id is the list position
     * the device stores.
     */
    public static class WFH_SurfaceCfg {
        public final int Id;
        public final String Name;

        public WFH_SurfaceCfg(int id, String name) {
            Id = id;
            Name = name;
        }

        public static String[] getEntriesArray(WFH_SurfaceCfg[] cfgs) {
            String[] entries = new String[cfgs.length];
            for (int i = 0; i < cfgs.length; i++) {
                entries[i] = cfgs[i].Name;
            }
            return entries;
        }

        public static String[] getEntryValuesArray(WFH_SurfaceCfg[] cfgs) {
            String[] values = new String[cfgs.length];
            for (int i = 0; i < cfgs.length; i++) {
                values[i] = Integer.toString(cfgs[i].Id);
            }
            return values;
        }
    }

    /** One entry per name of R.array.wfh_surface_names, its Id the position. */
    public static WFH_SurfaceCfg[] getWFHSurfaceCfg_Preset(Context context) {
        String[] names = context.getResources().getStringArray(R.array.wfh_surface_names);
        WFH_SurfaceCfg[] cfgs = new WFH_SurfaceCfg[names.length];
        for (int i = 0; i < names.length; i++) {
            cfgs[i] = new WFH_SurfaceCfg(i, names[i]);
        }
        return cfgs;
    }

    /** The configuration memory map; a new array each call, since the parameters hold values. */
    private static UMB_ConfigurationParm[] newConfigParms() {
        return new UMB_ConfigurationParm[]{
                new UMB_ConfigurationParm("DEVICE_DESCRIPTION", 0x0010, STRING, 40, false),
                new UMB_ConfigurationParm("FBZ_MEAS_INTERVAL", 0x0040, ULONG, 4, false),
                new UMB_ConfigurationParm("NUM_VAL_FOR_AVG", 0x0044, UCHAR, 1, false),
                new UMB_ConfigurationParm("LED_STATUS", 0x0045, UCHAR, 1, false),
                new UMB_ConfigurationParm("BT_CONFIGURED", 0x0046, UCHAR, 1, false),
                new UMB_ConfigurationParm("BT_GW_ENABLED", 0x0047, UCHAR, 1, false),
                new UMB_ConfigurationParm("WFH_DAMP_THRESHOLD", 0x0048, USHORT, 2, false),
                new UMB_ConfigurationParm("WFH_WET_THRESHOLD", 0x004A, USHORT, 2, false),
                new UMB_ConfigurationParm("NIR_SUPPRESSION", 0x004C, UCHAR, 1, false),
                new UMB_ConfigurationParm("FBZ_MEAS_SCHEMA", 0x004D, UCHAR, 1, false),
                new UMB_ConfigurationParm("WFH_SURFACE_CFG", 0x004E, UCHAR, 1, false),
                new UMB_ConfigurationParm("NIR_CALC_BITMASK", 0x004F, UCHAR, 1, false),
                new UMB_ConfigurationParm("NIR_ADJ_PROFILE", 0x0050, UCHAR, 1, false),
                new UMB_ConfigurationParm("PYRO_EMISSIVITY_OFFSET", 0x0054, FLOAT, 4, false),
                new UMB_ConfigurationParm("NIR_MIN_LED_TEMP", 0x0058, FLOAT, 4, true),
                new UMB_ConfigurationParm("NIR_MAX_LED_TEMP", 0x005C, FLOAT, 4, true),
                new UMB_ConfigurationParm("NIR_MIN_BDY_TEMP", 0x0060, FLOAT, 4, true),
                new UMB_ConfigurationParm("NIR_MAX_BDY_TEMP", 0x0064, FLOAT, 4, true),
        };
    }

    private ArrayList<UMB_MARWIS_AdjProfile> mAdjProfiles = new ArrayList<>();
    private volatile boolean mAdjProfilesOutdated = true;

    /** The pyrometer offset commands (firmware before 39). */
    public final PyroOffsetControl PyroOffset = new PyroOffsetControl();

    private BluetoothStationDeviceConfig_MARWIS(BluetoothStationDevice device) {
        super(device, newConfigParms());
    }

    /** Reads the device's identity and configuration; blocks until every query is answered. */
    public static BluetoothStationDeviceConfig_MARWIS newInstance(BluetoothStationDevice device) {
        return new BluetoothStationDeviceConfig_MARWIS(device);
    }

    /** True until the profile list was read, and again once a calibration was started. */
    public boolean isAdjProfilesOutdated() {
        return mAdjProfilesOutdated;
    }

    /** Reads the adjustment profile list from the device; the old list stays on failure. */
    public boolean queryAdjProfiles() {
        UMB_Response resp = query(UMB_Request.Gen_MARWIS_ReadAdjProfiles(BTStationDevice.UMBDeviceAddr, stationAddr()));
        ArrayList<UMB_MARWIS_AdjProfile> profiles = (resp != null) ? resp.getResponseData().getAdjProfiles() : null;
        if (profiles == null) {
            return false;
        }
        mAdjProfiles = profiles;
        mAdjProfilesOutdated = false;
        return true;
    }

    /** The last list read, empty before the first successful query. */
    public ArrayList<UMB_MARWIS_AdjProfile> getAdjProfiles() {
        return mAdjProfiles;
    }

    /** Starts the calibration of profile id under the new name, running for the given seconds. */
    public boolean calibrateAdjProfile(int id, String name, int seconds) {
        mAdjProfilesOutdated = true;
        return query(UMB_Request.Gen_MARWIS_CalibrateAdjProfile(BTStationDevice.UMBDeviceAddr, stationAddr(), id, name, seconds)) != null;
    }

    /** The calibration status, null when the device does not answer. */
    public UMB_MARWIS_AdjProfileStatus calibrateAdjProfileStatus() {
        UMB_Response resp = query(UMB_Request.Gen_MARWIS_ReadAdjProfileStatus(BTStationDevice.UMBDeviceAddr, stationAddr()));
        return (resp != null) ? resp.getResponseData().getAdjProfileStatus() : null;
    }

    private UMB_Address stationAddr() {
        BluetoothStation station = BTStationDevice.BTStation;
        return (station != null) ? station.UMBStationAddr : null;
    }

    /** Sends the request; returns the response only when it is valid with status 0. */
    private UMB_Response query(UMB_Request req) {
        BluetoothStation station = BTStationDevice.BTStation;
        if (station == null) {
            return null;
        }
        UMB_Response resp = station.UMBQuery(req);
        return (resp != null && resp.isValid() && resp.getResponseStatus() == 0) ? resp : null;
    }

    /** Pyrometer offset commands (UMB 0x82); each returns whether the device accepted it. */
    public final class PyroOffsetControl {
        private boolean send(int sub) {
            return query(UMB_Request.Gen_MARWIS_PyroOffset(BTStationDevice.UMBDeviceAddr, stationAddr(), (byte) sub)) != null;
        }

        /** -0.1 K */
        public boolean minus() {
            return send(0x10);
        }

        /** -1.0 K */
        public boolean minusMinus() {
            return send(0x11);
        }

        /** +0.1 K */
        public boolean plus() {
            return send(0x12);
        }

        /** +1.0 K */
        public boolean plusPlus() {
            return send(0x13);
        }

        /** Stores the current offset in the device. */
        public boolean save() {
            return send(0x14);
        }

        /** Sets the offset back to 0. */
        public boolean reset() {
            return send(0x15);
        }
    }
}
