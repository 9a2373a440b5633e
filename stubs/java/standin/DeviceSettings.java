// Stand-in for the MARWIS/CHSIM device's settings side (not the device, not the app): configuration
// memory, reset, status, adjustment profiles, pyrometer offset and monitor text commands.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the UMB commands of a device's settings side from its own state. MarwisStation passes
 * every command it does not answer itself to answer(); the reply is the response payload, status
 * byte first. The memory map below is this device's own table, kept in step with the app's
 * BluetoothStationDeviceConfig_MARWIS / _CHSIM by hand, so a wrong map in the app shows.
 */
public class DeviceSettings {

    public static final int PIN = 0x4D57;
    public static final int ERR_UNKNOWN_CMD = 0x10;
    public static final int ERR_PARAM = 0x11;
    public static final int ERR_PIN = 0x29;

    private static final int STR = 0, UC = 0x10, US = 0x12, UL = 0x14, FL = 0x16;

    // name, address, data type, size
    private static final Object[][] MARWIS_MAP = {
            {"DEVICE_DESCRIPTION", 0x10, STR, 40}, {"FBZ_MEAS_INTERVAL", 0x40, UL, 4},
            {"NUM_VAL_FOR_AVG", 0x44, UC, 1}, {"LED_STATUS", 0x45, UC, 1}, {"BT_CONFIGURED", 0x46, UC, 1},
            {"BT_GW_ENABLED", 0x47, UC, 1}, {"WFH_DAMP_THRESHOLD", 0x48, US, 2},
            {"WFH_WET_THRESHOLD", 0x4A, US, 2}, {"NIR_SUPPRESSION", 0x4C, UC, 1},
            {"FBZ_MEAS_SCHEMA", 0x4D, UC, 1}, {"WFH_SURFACE_CFG", 0x4E, UC, 1},
            {"NIR_CALC_BITMASK", 0x4F, UC, 1}, {"NIR_ADJ_PROFILE", 0x50, UC, 1},
            {"PYRO_EMISSIVITY_OFFSET", 0x54, FL, 4}, {"NIR_MIN_LED_TEMP", 0x58, FL, 4},
            {"NIR_MAX_LED_TEMP", 0x5C, FL, 4}, {"NIR_MIN_BDY_TEMP", 0x60, FL, 4},
            {"NIR_MAX_BDY_TEMP", 0x64, FL, 4},
    };
    private static final Object[][] CHSIM_MAP = {
            {"DEVICE_DESCRIPTION", 0x10, STR, 40}, {"MEAS_INTERVAL", 0x40, UL, 4},
    };

    private final boolean mMarwis;
    private final int mFirmware;
    private final Object[][] mMap;
    private final Map<String, Object> mDefaults = new LinkedHashMap<>();
    private final byte[] mMemory = new byte[0x100];

    private int mDeviceStatus = 0, mMeasureStatus = 0;
    private float mLEDTemp = 25.0f, mBDYTemp = 27.0f;
    private int mPyroTenths = 0, mSavedPyroTenths = 0;

    private static final class Profile {
        final int id;
        String name;
        boolean valid;
        final boolean overwritable;

        Profile(int id, String name, boolean valid, boolean overwritable) {
            this.id = id;
            this.name = name;
            this.valid = valid;
            this.overwritable = overwritable;
        }
    }

    private final List<Profile> mProfiles = new ArrayList<>();
    private Profile mCalProfile;
    private String mCalName;
    private long mCalEndNanos;
    private int mCalStatus = 0; // 0 stopped, 2 running, 3 finished

    private DeviceSettings(boolean marwis, int firmware) {
        mMarwis = marwis;
        mFirmware = firmware;
        mMap = marwis ? MARWIS_MAP : CHSIM_MAP;
        if (marwis) {
            mDefaults.put("DEVICE_DESCRIPTION", "MARWIS stand-in");
            mDefaults.put("FBZ_MEAS_INTERVAL", firmware >= 38 ? 1000 : 30000);
            mDefaults.put("NUM_VAL_FOR_AVG", 10);
            mDefaults.put("LED_STATUS", 1);
            mDefaults.put("BT_CONFIGURED", 1);
            mDefaults.put("BT_GW_ENABLED", 0);
            mDefaults.put("WFH_DAMP_THRESHOLD", 20);
            mDefaults.put("WFH_WET_THRESHOLD", 100);
            mDefaults.put("NIR_SUPPRESSION", 5);
            // before 39 the list position, from 39 the schema Id
            mDefaults.put("FBZ_MEAS_SCHEMA", firmware >= 39 ? 5 : 1);
            mDefaults.put("WFH_SURFACE_CFG", 0);
            mDefaults.put("NIR_CALC_BITMASK", 1);
            mDefaults.put("NIR_ADJ_PROFILE", 1);
            mDefaults.put("PYRO_EMISSIVITY_OFFSET", 0.0f);
            mDefaults.put("NIR_MIN_LED_TEMP", 13.0f);
            mDefaults.put("NIR_MAX_LED_TEMP", 40.0f);
            mDefaults.put("NIR_MIN_BDY_TEMP", 13.0f);
            mDefaults.put("NIR_MAX_BDY_TEMP", 40.0f);
            mProfiles.add(new Profile(1, "Factory", true, false));
            mProfiles.add(new Profile(2, "Asphalt", true, true));
            mProfiles.add(new Profile(3, "Concrete", true, true));
            mProfiles.add(new Profile(4, "", false, true));
        } else {
            mDefaults.put("DEVICE_DESCRIPTION", "CHSIM stand-in");
            mDefaults.put("MEAS_INTERVAL", 10000);
        }
        loadDefaults();
    }

    public static DeviceSettings marwis(int firmwareVersion) {
        return new DeviceSettings(true, firmwareVersion);
    }

    public static DeviceSettings chsim() {
        return new DeviceSettings(false, 10);
    }

    public int getFirmwareVersion() {
        return mFirmware;
    }

    /** Pyrometer offset in K (steps of 0.1 K). */
    public synchronized float getPyroOffset() {
        return mPyroTenths / 10f;
    }

    /** Sets what 0x26 reports. */
    public synchronized void setStatus(int deviceStatus, int measureStatus, float ledTemp, float bdyTemp) {
        mDeviceStatus = deviceStatus;
        mMeasureStatus = measureStatus;
        mLEDTemp = ledTemp;
        mBDYTemp = bdyTemp;
    }

    /** A parameter of the memory as text (integers plain, floats as Float.toString), null if unknown. */
    public synchronized String read(String name) {
        for (Object[] e : mMap) {
            if (e[0].equals(name)) {
                ByteBuffer b = ByteBuffer.wrap(mMemory, (int) e[1], (int) e[3]).order(ByteOrder.LITTLE_ENDIAN);
                switch ((int) e[2]) {
                    case UC: return Integer.toString(b.get() & 0xFF);
                    case US: return Integer.toString(b.getShort() & 0xFFFF);
                    case UL: return Long.toString(b.getInt() & 0xFFFFFFFFL);
                    case FL: return Float.toString(b.getFloat());
                    default:
                        int start = (int) e[1], end = start;
                        while (end < start + (int) e[3] && mMemory[end] != 0) end++;
                        return new String(mMemory, start, end - start, StandardCharsets.ISO_8859_1);
                }
            }
        }
        return null;
    }

    private void loadDefaults() {
        java.util.Arrays.fill(mMemory, (byte) 0);
        for (Object[] e : mMap) {
            Object v = mDefaults.get(e[0]);
            ByteBuffer b = ByteBuffer.wrap(mMemory, (int) e[1], (int) e[3]).order(ByteOrder.LITTLE_ENDIAN);
            switch ((int) e[2]) {
                case UC: b.put((byte) (int) v); break;
                case US: b.putShort((short) (int) v); break;
                case UL: b.putInt((int) v); break;
                case FL: b.putFloat((float) v); break;
                default: b.put(((String) v).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        mPyroTenths = 0;
        mSavedPyroTenths = 0;
    }

    /**
     * The response payload (status byte first) for a command of the settings side, or null when
     * the command is not one of these.
     */
    public synchronized byte[] answer(int cmd, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        try {
            switch (cmd) {
                case 0x10: { // read configuration
                    int addr = in.getShort() & 0xFFFF, size = in.get() & 0xFF;
                    if (addr + size > mMemory.length) return new byte[]{ERR_PARAM};
                    out.write(addr & 0xFF);
                    out.write(addr >> 8);
                    out.write(size);
                    out.write(mMemory, addr, size);
                    break;
                }
                case 0x1C: // write configuration with PIN
                    if ((in.getShort() & 0xFFFF) != PIN) return new byte[]{ERR_PIN};
                    // fall through
                case 0x11: { // write configuration
                    int addr = in.getShort() & 0xFFFF;
                    if (addr + in.remaining() > mMemory.length) return new byte[]{ERR_PARAM};
                    in.get(mMemory, addr, in.remaining());
                    break;
                }
                case 0x25: { // reset
                    int sub = in.get();
                    if (sub == 0x12) loadDefaults();
                    else if (sub != 0x10) return new byte[]{ERR_PARAM};
                    break;
                }
                case 0x26: { // status
                    ByteBuffer b = ByteBuffer.allocate(mMarwis ? 12 : 2).order(ByteOrder.LITTLE_ENDIAN);
                    b.putShort((short) mDeviceStatus);
                    if (mMarwis) b.putShort((short) mMeasureStatus).putFloat(mLEDTemp).putFloat(mBDYTemp);
                    out.write(b.array(), 0, b.capacity());
                    break;
                }
                case 0x81:
                    if (!mMarwis) return null;
                    return adjProfiles(in, out);
                case 0x82: { // pyrometer offset
                    if (!mMarwis) return null;
                    int sub = in.get();
                    switch (sub) {
                        case 0x10: mPyroTenths -= 1; break;
                        case 0x11: mPyroTenths -= 10; break;
                        case 0x12: mPyroTenths += 1; break;
                        case 0x13: mPyroTenths += 10; break;
                        case 0x14: mSavedPyroTenths = mPyroTenths; break;
                        case 0x15: mPyroTenths = 0; break;
                        default: return new byte[]{ERR_PARAM};
                    }
                    out.write(sub);
                    break;
                }
                case 0x88: { // monitor
                    if (!mMarwis) return null;
                    byte[] text = monitor(new String(payload, StandardCharsets.US_ASCII).trim())
                            .getBytes(StandardCharsets.US_ASCII);
                    out.write(text, 0, Math.min(text.length, 240));
                    break;
                }
                default:
                    return null;
            }
        } catch (BufferUnderflowException e) {
            return new byte[]{ERR_PARAM};
        }
        return out.toByteArray();
    }

    private byte[] adjProfiles(ByteBuffer in, ByteArrayOutputStream out) {
        int sub = in.get();
        updateCalibration();
        if (sub == 0x10) {
            out.write(sub);
            out.write(mProfiles.size());
            for (Profile p : mProfiles) {
                out.write(p.id);
                out.write((p.valid ? 1 : 0) | (p.overwritable ? 2 : 0));
                out.write(java.util.Arrays.copyOf(p.name.getBytes(StandardCharsets.US_ASCII), 16), 0, 16);
            }
        } else if (sub == 0x11) {
            int id = in.get() & 0xFF, seconds = in.getShort() & 0xFFFF;
            byte[] name = new byte[16];
            in.get(name);
            Profile target = null;
            for (Profile p : mProfiles) if (p.id == id && p.overwritable) target = p;
            if (target == null || mCalStatus == 2) return new byte[]{ERR_PARAM};
            int len = 0;
            while (len < 16 && name[len] != 0) len++;
            mCalProfile = target;
            mCalName = new String(name, 0, len, StandardCharsets.US_ASCII);
            mCalEndNanos = System.nanoTime() + seconds * 1_000_000_000L;
            mCalStatus = 2;
            out.write(sub);
        } else if (sub == 0x12) {
            out.write(sub);
            out.write(0);
            out.write(mCalStatus);
        } else {
            return new byte[]{ERR_PARAM};
        }
        return out.toByteArray();
    }

    /** A running calibration ends after its seconds of wall time: the profile takes the name. */
    private void updateCalibration() {
        if (mCalStatus == 2 && System.nanoTime() - mCalEndNanos >= 0) {
            mCalProfile.name = mCalName;
            mCalProfile.valid = true;
            mCalStatus = 3;
        }
    }

    private String monitor(String cmd) {
        switch (cmd) {
            case "?":
            case "help":
                return "commands: ?, status, offset, version, get <NAME>";
            case "status":
                return String.format(Locale.ROOT, "device %d, measure %d, LED %.1f C, BDY %.1f C",
                        mDeviceStatus, mMeasureStatus, mLEDTemp, mBDYTemp);
            case "offset":
                return String.format(Locale.ROOT, "pyro offset %.1f K (saved %.1f K)",
                        mPyroTenths / 10f, mSavedPyroTenths / 10f);
            case "version":
                return "firmware " + mFirmware;
            default:
                if (cmd.startsWith("get ")) {
                    String v = read(cmd.substring(4).trim());
                    return v != null ? v : "unknown parameter";
                }
                return "unknown command: " + cmd;
        }
    }
}
