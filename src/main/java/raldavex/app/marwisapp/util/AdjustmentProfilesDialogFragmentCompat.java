/*
 * Shows a preference dialog that lists adjustment profiles as checkable rows, lets the user pick
 * one, and commits the pick to the owning AdjustmentProfilesPreference. When the dialog view is
 * bound, the current profile id and the profile list are read from the preference. From then on,
 * mProfileId holds the pending pick: row clicks change it, and it is written back only when the
 * dialog closes with a positive result. Each row also carries an icon that opens the adjustment
 * activity for profiles that can be overwritten, using the hosting activity read from the
 * preference.
 */
package raldavex.app.marwisapp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import raldavex.app.marwisapp.ActivityCalAdjustmentProfile;
import raldavex.app.marwisapp.ActivityDevice;
import raldavex.app.marwisapp.R;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfile;

public class AdjustmentProfilesDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    /**
     * Pending selection shared by the row renderer and the click listeners. It is copied from the
     * preference on bind and written back on a positive close; changing it persists nothing by
     * itself.
     */
    private int mProfileId;
    /**
     * Stays null until onBindDialogView finds the preference. Row clicks call notifyDataSetChanged
     * on it.
     */
    private AdjProfileListAdapter mListAdapter = null;

    /**
     * Creates a new instance of {@link AdjustmentProfilesDialogFragmentCompat} for the preference with the given
     * {@code key}.
     *
     * @param key The key of the preference
     * @return A new instance of {@link AdjustmentProfilesDialogFragmentCompat}
     */
    public static AdjustmentProfilesDialogFragmentCompat newInstance(String key) {
        final AdjustmentProfilesDialogFragmentCompat fragment = new AdjustmentProfilesDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        // getPreference() in the base class finds the preference through this argument, so the
        // value must be the preference's own key.
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        ListView lv = view.findViewById(R.id.adjustmentProfilesListView);

        // The layout comes from AdjustmentProfilesPreference.getDialogLayoutResource. Failing here
        // makes a layout without this list obvious instead of showing an empty dialog.
        if (null == lv) {
            throw new IllegalStateException(
                    "Dialog view must contain a ListView with id 'adjustmentProfilesListView'");
        }

        AdjustmentProfilesPreference pref = (AdjustmentProfilesPreference)this.getPreference();
        // Without a preference no adapter is set and the list stays empty.
        if (pref != null) {
            mProfileId = pref.getProfileId();
            // The adapter wraps the list the preference holds, so rows show whatever
            // putAdjProfiles stored last.
            ArrayList<UMB_MARWIS_AdjProfile> aps = pref.getAdjProfiles();
            mListAdapter = new AdjProfileListAdapter(getContext(),
                    R.layout.listitem_adjustment_profiles,
                    R.id.adjprofile_list_name, aps, pref);
            lv.setAdapter(mListAdapter);
        }

    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof AdjustmentProfilesPreference) {
                AdjustmentProfilesPreference customPreference = (AdjustmentProfilesPreference) preference;
                // A change listener that returns false vetoes the pick. In that case setProfileId
                // is not called, so nothing is persisted and the summary stays unchanged.
                if (customPreference.callChangeListener(mProfileId)) {
                    customPreference.setProfileId(mProfileId);
                }
            }
        }
    }

    /**
     * Renders one row per profile: a checkable name and an adjustment icon. Each bind attaches new
     * listeners tied to that row's ProfileID, so a recycled row acts on the profile it now shows.
     */
    class AdjProfileListAdapter extends ArrayAdapter<UMB_MARWIS_AdjProfile> {

        final AdjustmentProfilesPreference mPreference;

        AdjProfileListAdapter(Context ctx, int theLayoutId, int theTextViewId,
                              List<UMB_MARWIS_AdjProfile> theValues, AdjustmentProfilesPreference pref) {
            super(ctx, theLayoutId, theTextViewId, theValues);
            mPreference = pref;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            View v;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.listitem_adjustment_profiles, parent, false);
            } else {
                v = convertView;
            }

            UMB_MARWIS_AdjProfile aps = getItem(position);

            if (aps != null) {

                CheckedTextView chk = v.findViewById(R.id.adjprofile_list_name);
                ImageView iv = v.findViewById(R.id.adjprofile_list_imageview);

                chk.setText(aps.getShowName());

                // The check mark is derived from the pending pick, not the persisted value, so a
                // click moves it before the dialog is confirmed.
                if (mProfileId == aps.ProfileID) {
                    chk.setChecked(true);
                } else {
                    chk.setChecked(false);
                }

                // Invalid profiles are grayed but stay clickable; MyOnClickListener ignores clicks
                // on them.
                if (aps.isValid) {
                    chk.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    chk.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                }

                chk.setClickable(true);
                chk.setOnClickListener(new MyOnClickListener(aps.ProfileID, mPreference));

                // Adjustment key button
                if (aps.isOverwritable) {
                    iv.setClickable(true);
                    iv.setOnClickListener(new MyStartAdjustmentListener(
                            aps.ProfileID, aps.ProfileName, mPreference));
                    // Alpha 255 draws the icon fully opaque; 128 draws it at half opacity for
                    // profiles that cannot be adjusted.
                    iv.setImageAlpha(255);
                } else {
                    iv.setClickable(false);
                    iv.setImageAlpha(128);
                }
            }

            return v;
        }

        /**
         * Opens the adjustment activity for one profile. The activity is read from the preference
         * when the listener is created, that is, when the row is rendered.
         */
        class MyStartAdjustmentListener implements View.OnClickListener {

            final int mProfilID;
            final String mCurProfilName;
            final AppCompatActivity mActivity;
            final AdjustmentProfilesPreference mPreference;

            MyStartAdjustmentListener(int theID, String theName, AdjustmentProfilesPreference pref) {
                mProfilID = theID;
                mCurProfilName = theName;
                mPreference = pref;
                mActivity = mPreference.getActivity();
            }

            @Override
            public void onClick(View v) {

                // The profile is looked up again by id at click time, so the overwritable check
                // uses the current list entry rather than the one seen when the row was drawn.
                UMB_MARWIS_AdjProfile aps = mPreference.getAdjProfile(mProfilID);

                if (aps.isOverwritable) {

                    Intent startAdjustmentIntent = new Intent(AdjProfileListAdapter.this.getContext(), ActivityCalAdjustmentProfile.class);
                    // The extras carry the profile name captured at render time together with the
                    // id.
                    Bundle b = ActivityCalAdjustmentProfile.prepareIntentExtras(mCurProfilName, mProfilID);
                    startAdjustmentIntent.putExtras(b);

                    // Start the activity to prepare user adjustment ...
                    if (mActivity != null) {
                        // Started only from ActivityDevice, with its reload request code, so the
                        // result is delivered to that activity.
                        if (mActivity instanceof ActivityDevice) {
                            mActivity.startActivityForResult(startAdjustmentIntent, ActivityDevice.REQUEST_RELOAD_SETTINGS);
                        }
                    }
                }
            }
        }

        /**
         * Moves the pending pick to this row's profile.
         */
        class MyOnClickListener implements View.OnClickListener {

            final int mProfilID;
            final AdjustmentProfilesPreference mPreference;

            MyOnClickListener(int theID, AdjustmentProfilesPreference pref) {
                mProfilID = theID;
                mPreference = pref;
            }


            @Override
            public void onClick(View v) {

                UMB_MARWIS_AdjProfile aps = mPreference.getAdjProfile(mProfilID);

                // Only valid profiles can be picked. notifyDataSetChanged then redraws every row,
                // so the check mark moves to rows whose ProfileID equals the new pick.
                if (aps.isValid) {
                    mProfileId = mProfilID;
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
