/*
 * Shows the app's settings screen from an XML preference resource and adds behaviour to two
 * entries. Tapping the firmware entry opens a dialog that asks a background download service for
 * firmware file information. Tapping the version entry five times toggles an expert-mode flag in
 * the default shared preferences. The dialog registers a local broadcast receiver in onCreate,
 * posts the service start one second later and arms an eight-second timeout; a matching broadcast
 * cancels the timeout and fills in the firmware details. The dialog is retained across
 * configuration changes, and its onDestroy stops the service and unregisters the receiver.
 */
package raldavex.app.marwisapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import raldavex.utils.SyncToast;
import raldavex.utils.Utils;
import raldavex.utils.fwupdate.FirmwareFileInformation;
import raldavex.utils.fwupdate.ServiceFirmwareDownload;

public class ActivityPreferences extends AppCompatActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adds the fragment only when the content container is empty, so a fragment the framework
		// restored after a configuration change is kept rather than replaced by a fresh one.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			AppPreferencesFragment pref = new AppPreferencesFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, pref).commit();
		}

	}

	public static class AppPreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
		/**
		 * Counts taps on the version entry; it goes back to zero after each toggle and lives only
		 * as long as this fragment instance.
		 */
		private int mVersionClickCount = 0;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Writes the XML defaults only for keys that have no stored value yet, so values the
			// user already chose are left untouched.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_app, true);
	        addPreferencesFromResource(R.xml.preferences_app);
	        
			getPreferenceScreen().setIconSpaceReserved(false);

			// we need to know when the user selects the FW check
			Preference pref_fw = findPreference("pref_fwupdate_curversioninfo");
			if (pref_fw != null)
				pref_fw.setOnPreferenceClickListener(this);
			// The summary falls back to "0.0" when the package lookup fails.
			Preference pref_version = findPreference("pref_info_version");
			if (pref_version != null) {
				String version = "0.0";
				try {
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				pref_version.setSummary(version);
				pref_version.setOnPreferenceClickListener(this);
			}
		}

		/**
		 * Returns false for both entries, so the default click handling still runs after this.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// the firmware check entry starts the firmware check dialog
			if (preference.getKey().equals("pref_fwupdate_curversioninfo")) {

				CheckFWUpdateDialog fragCheckFW = new CheckFWUpdateDialog();
				fragCheckFW.show(getFragmentManager(), getResources().getString(R.string.title_dialog_firmware_check));

			}

			// did the user click on the version field 5 times?
			if (preference.getKey().equals("pref_info_version")) {
				mVersionClickCount++;
				// Taps one to four only count. The fifth reads the stored flag, for example false,
				// and stores its inverse, true, showing "ENABLED". The counter then resets, so
				// five more taps are needed to flip the flag back.
				if (mVersionClickCount >= 5) {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					String key = "pref_expert_mode";
					boolean state = !prefs.getBoolean(key, false);
					if (!state)
						SyncToast.showToast(getActivity().getApplicationContext(), "Expert mode DISABLED!", Toast.LENGTH_LONG);
					else
						SyncToast.showToast(getActivity().getApplicationContext(), "Expert mode ENABLED!", Toast.LENGTH_LONG);
					prefs.edit().putBoolean(key, state).apply();
					mVersionClickCount = 0;

				}
			}

			return false;
		}

	}

	public static class CheckFWUpdateDialog extends DialogFragment {
		LocalBroadcastManager mBCManager;
		/**
		 * Runs only if no firmware broadcast cancelled it first. It shows the timeout message and
		 * hides both the progress bar and the details; the null checks cover the case where
		 * onCreateDialog has not yet created the views.
		 */
		private final Runnable mTimeoutCallback = new Runnable() {
			@Override
			public void run() {
				setMsg(R.string.msg_fwinfo_timeout);
				if (mProgress != null)
					mProgress.setVisibility(View.GONE);
				if (mFWContainer != null)
					mFWContainer.setVisibility(View.GONE);
			}
		};
		TextView mMsg;
		ProgressBar mProgress;
		ViewGroup mFWContainer;
		TextView mFWVersion, mFWBuildTime;
		Handler mTimeoutHandler;
		private FirmwareFileInformation mFirmwareInfo;
		/**
		 * Created together with the fragment and holding it only weakly, so the receiver's
		 * registration with the broadcast manager does not keep the fragment alive.
		 */
		private final MyBroadcastReceiver mMyBroadcastReceiver = new MyBroadcastReceiver(this);

		private static final class MyBroadcastReceiver extends BroadcastReceiver {
			private final WeakReference<CheckFWUpdateDialog> mFragment;

			public MyBroadcastReceiver(CheckFWUpdateDialog frag) {
				mFragment = new WeakReference<CheckFWUpdateDialog>(frag);
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				// get reference to parent class
				CheckFWUpdateDialog dialog = mFragment.get();
				// get action
				String action = intent.getAction();
				// Ignores any intent whose action is not firmware-available, as well as intents
				// without extras.
				if ((action == null) || (!action.equals("raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE")))
					return;
				// get extra from intent
				Bundle b = intent.getExtras();
				if (b == null)
					return;

				// cancel timeout handler
				dialog.mTimeoutHandler.removeCallbacks(dialog.mTimeoutCallback);
				// update the firmware information
				dialog.mFirmwareInfo = (FirmwareFileInformation) b.get("raldavex.utils.fwupdate.intent.extra.FW_FILEINFO");
				// When the file info extra is absent, the timeout has already been removed, so the
				// progress bar stays visible and the message is unchanged.
				if (dialog.mFirmwareInfo != null) {
					// is the firmware acknowledged as up to date or is a new one available?
					if (b.getBoolean("raldavex.utils.fwupdate.intent.extra.FW_ACKNOWLEDGED")) {
						dialog.setMsg(R.string.msg_fwinfo_uptodate);
					} else {
						dialog.setMsg(R.string.msg_fwinfo_available);
					}
					// Fill GUI
					if (dialog.mFWBuildTime != null)
						dialog.mFWBuildTime.setText(dialog.mFirmwareInfo.SWBuildTime);
					if (dialog.mFWVersion != null)
						dialog.mFWVersion.setText(Utils.getVersionString(dialog.mFirmwareInfo.SWVersion));
					// show more information
					if (dialog.mFWContainer != null)
						dialog.mFWContainer.setVisibility(View.VISIBLE);
					if (dialog.mProgress != null)
						dialog.mProgress.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// retain the instance across configuration changes
			setRetainInstance(true);
			super.onCreate(savedInstanceState);

			// The receiver is registered before the service is started, so a broadcast sent by the
			// service cannot arrive unheard.
			mBCManager = LocalBroadcastManager.getInstance(getActivity());

			// create intent filter
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE");
			// register receiver
			mBCManager.registerReceiver(mMyBroadcastReceiver, iFilter);

			// Starts the download service only while no firmware information is held.
			if (mFirmwareInfo == null) {
				Runnable next = () -> {
					// The activity may be gone by the time the one-second delay ends; in that case
					// no service is started.
					Activity acti = getActivity();
					if (acti == null)
						return;

					// Passes the default list URL from resources and a fixed list name as extras
					// for the download service.
					Intent firmwareDwIntent = new Intent(acti, ServiceFirmwareDownload.class);
					firmwareDwIntent.putExtra("raldavex.utils.fwupdate.intent.extra.FW_DEFAULT_URL", getString(R.string.pref_fwupdate_url_default));
					firmwareDwIntent.putExtra("raldavex.utils.fwupdate.intent.extra.FW_BASE_LIST_NAME", "MARWISFirmwareFileList");
					acti.startService(firmwareDwIntent);
				};
				new Handler().postDelayed(next, 1000);
			}

			// create new Handler to execute timeout code
			mTimeoutHandler = new Handler();
			// run it after 8 seconds when we are not able to read firmware info
			mTimeoutHandler.postDelayed(mTimeoutCallback, 8000);
		}

		@Override
		public void onDestroyView() {
			// Clearing the dismiss message keeps the retained dialog from being dismissed when its
			// view is torn down during a configuration change.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public void onDestroy() {
			// stop service
			Intent intent = new Intent(getActivity(), ServiceFirmwareDownload.class);
			// Stops the service whether or not the check finished, so no download outlives the
			// dialog.
			getActivity().stopService(intent);
			// deregister from receive
			mBCManager.unregisterReceiver(mMyBroadcastReceiver);

			super.onDestroy();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_checkfw, (ViewGroup) getView());

			mMsg = dialogLayout.findViewById(R.id.fwinfo_message);
			mProgress = dialogLayout.findViewById(R.id.fwinfo_progress);
			mFWVersion = dialogLayout.findViewById(R.id.fwinfo_version_text);
			mFWBuildTime = dialogLayout.findViewById(R.id.fwinfo_buildtime_text);
			mFWContainer = dialogLayout.findViewById(R.id.fwinfo_container);

			// Picks the initial state from whether information is already held: the progress bar
			// while waiting, or the details container once data exists.
			if (mFirmwareInfo == null) {
				mProgress.setVisibility(View.VISIBLE);
				mFWContainer.setVisibility(View.GONE);
			} else {
				mProgress.setVisibility(View.GONE);
				mFWContainer.setVisibility(View.VISIBLE);

			}
			mMsg.setVisibility(View.VISIBLE);

			builder.setTitle(R.string.title_dialog_firmware_check);
			builder.setView(dialogLayout);
			// A null listener means OK simply dismisses the dialog.
			builder.setPositiveButton("OK", null);
			// Create the AlertDialog object and return it
			return builder.create();
		}

		/**
		 * Calls made before the dialog's views exist are ignored.
		 */
		void setMsg(int resId) {
			if (mMsg != null)
				mMsg.setText(resId);
		}

	}

}
