package raldavex.protocol.umb.marwis;

/**
 * One MARWIS adjustment profile as the device lists it.
 */
public class UMB_MARWIS_AdjProfile {

    public final int ProfileID;
    public final String ProfileName;
    public final boolean isValid;
    public final boolean isOverwritable;

    public UMB_MARWIS_AdjProfile(int profileID, String profileName, boolean valid, boolean overwritable) {
        ProfileID = profileID;
        ProfileName = profileName;
        isValid = valid;
        isOverwritable = overwritable;
    }

    /** "id: name", as the profile list shows it. */
    public String getShowName() {
        return ProfileID + ": " + ProfileName;
    }
}
