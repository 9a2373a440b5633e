/*
 * Dialog preference that stores the selected adjustment profile id. putAdjProfiles must first
 * supply the profile list and hosting activity; the dialog reads both through the getters. A
 * confirmed pick comes back through setProfileId, which persists the id as a string and sets the
 * summary to the profile's display name.
 */
package raldavex.app.marwisapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.DialogPreference;

import java.util.ArrayList;

import raldavex.app.marwisapp.R;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfile;

public class AdjustmentProfilesPreference extends DialogPreference {

    private int mProfileId;

    private AppCompatActivity mActivity = null; //!< Used to start the adjustment activity

    /**
     * Starts empty, so lookups return null and the String setter does nothing until putAdjProfiles
     * is called.
     */
    private ArrayList<UMB_MARWIS_AdjProfile> mAdjProfiles = new ArrayList<>();

    public AdjustmentProfilesPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdjustmentProfilesPreference(Context context) {
        this(context, null);
    }

    public AdjustmentProfilesPreference(Context context, AttributeSet attrs) {
      this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public AdjustmentProfilesPreference(Context context, AttributeSet attrs, int defStyleAttr) {
       this(context, attrs, defStyleAttr, defStyleAttr);
    }


    public int getProfileId()
    {
        return mProfileId;
    }

    public void setProfileId(int theID)
    {
        mProfileId = theID;

        try {
            // The id is persisted as text, so 3 becomes "3"; the String overload parses that form
            // back.
            persistString(String.valueOf(mProfileId));
        } catch (Exception e) {
            Log.e("AdjPref", "Exception in loadInitialValues()");
            e.printStackTrace();
        }

        // Set summary to show current value
        UMB_MARWIS_AdjProfile aps = getAdjProfile(mProfileId);

        // The summary changes only when the id matches a loaded profile.
        if (aps != null) {
          setSummary(aps.getShowName());
        }

    }

    public void setProfileId(String theID)
    {
        // With no profiles loaded the call is ignored and nothing is persisted. An unparsable
        // value falls back to 0, so "x" leads to setProfileId(0).
        if (mAdjProfiles.size() > 0) {
            int pos = 0;

            try {
                pos = Integer.parseInt(theID);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            setProfileId(pos);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, with 0 when the attribute holds no integer.
        return a.getInt(index, 0);
    }

   @Override
    public int getDialogLayoutResource() {
        return R.layout.fragment_adjustment_profiles;
    }

    public UMB_MARWIS_AdjProfile getAdjProfile(int ID) {

        UMB_MARWIS_AdjProfile result = null;

        // Linear scan that does not stop at a hit, so with duplicate ids the last match wins.
        // Returns null when no id matches.
        for (UMB_MARWIS_AdjProfile adjProfile : mAdjProfiles) {
            if (adjProfile.ProfileID == ID) {
                result = adjProfile;
            }
        }

        return result;
    }

    public ArrayList<UMB_MARWIS_AdjProfile> getAdjProfiles() {
        return mAdjProfiles;
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    /**
     * Fill internal structures used by the dialog.
     * The given list of profiles is stored by reference.
     * @param theProfiles to show
     * @param theActivity to use to start adjustment activity
     */
    public void putAdjProfiles(ArrayList<UMB_MARWIS_AdjProfile> theProfiles, AppCompatActivity theActivity)
    {
        mAdjProfiles = theProfiles;
        mActivity = theActivity;
    }
}
