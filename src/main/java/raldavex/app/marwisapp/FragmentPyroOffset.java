/*
 * Shows a live temperature reading from a MARWIS device reached through a bound Bluetooth service,
 * and lets the user step, save or reset the device's pyro offset. It can appear as a dialog or as
 * an embedded view. Binding in onCreate leads to onServiceConnected, which finds the device on the
 * connected station and starts a task that polls the selected unit's channel about once a second.
 * Each button click disables the controls and runs its offset command on a new thread. The
 * controls come back only when the poll next delivers a reading with status 0.
 */
package raldavex.app.marwisapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import raldavex.device.BluetoothService;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.utils.SyncToast;

public class FragmentPyroOffset extends DialogFragment {
	private static final String TAG = "FragmentPyroOffset";
	public static FragmentPyroOffset newInstance() {
		return new FragmentPyroOffset();
	}
	
	/**
	 * Returns at once if the service, station or device is missing. The channel is read from
	 * mSelectedPyroUnit on every pass, so a spinner change takes effect on the next query without
	 * restarting the task.
	 */
	private class UpdateTempTask extends AsyncTask<Void, UMB_Response, Void> {		
		@Override
		protected Void doInBackground(Void... params) {
			if (mBTServiceConnection.getService() == null || mBTServiceConnection.getService().getCurConnStation() == null || mMarwisDevice == null) {
				return null;
			}
			boolean running = true;
			while (running && isCancelled() == false) {
				UMB_Request req = UMB_Request.Gen_ReadChannelDataRequest(mMarwisDevice.UMBDeviceAddr, mMarwisDevice.BTStation.UMBStationAddr, mPyroTempUnits[mSelectedPyroUnit].channel);
				UMB_Response resp = mBTServiceConnection.getService().UMBQuery(req);
				// A null response, or one without channel values, is dropped. The controls then
				// keep their current enabled or disabled state, and the one-second sleep still
				// follows.
				if (resp != null && resp.getResponseData().getChannelValues().size() > 0) {
					publishProgress(resp);
				}
				try {
					// cancel(true) interrupts this sleep, which ends the loop. The isCancelled
					// check catches a cancel that arrives while a query is in progress.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					running = false;
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(UMB_Response... values) {
			// Starts as true, and only a first channel value with Status 0 clears it. A nonzero
			// status therefore shows the progress overlay and disables the buttons, while the
			// previous temperature text stays on screen.
			boolean processing = true;
			if (values != null && values.length == 1 ) {
				ArrayList<L2PUMB_ChannelValue> channelvalues = values[0].getResponseData().getChannelValues();
				if (channelvalues != null && channelvalues.size() != 0 && channelvalues.get(0).Status == 0) {
					Float Temp = channelvalues.get(0).DataValue.getFloatValue();
					// Uses two decimals in the default locale, so 3.14159 shows as "3.14", or
					// "3,14" in a locale that uses a comma.
					mPyroTemp.setText(String.format(Locale.getDefault(),"%.2f", Temp));
					processing = false;
				}
			}
			Processing(processing);
		}
	}
	private UpdateTempTask mUpdateTask;
	/**
	 * The connection holds the fragment only weakly, and onServiceConnected does nothing if the
	 * fragment has already been collected.
	 */
	private final MyBluetoothServiceConnection mBTServiceConnection = new MyBluetoothServiceConnection(this);

	private static final class MyBluetoothServiceConnection implements ServiceConnection {
		BluetoothService mService;
		boolean mIsBound = false;
		private final WeakReference<FragmentPyroOffset> mFragment;

		MyBluetoothServiceConnection(FragmentPyroOffset f) {
			mFragment = new WeakReference<>(f);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final FragmentPyroOffset f = mFragment.get();
			if (f == null)
				return;
			mService = ((BluetoothService.BTConnServiceBinder)service).getService();
			// no connected station means no device; the error toast below covers that case
			f.mMarwisDevice = f.mBTServiceConnection.getService().getCurConnStation() != null
				? f.mBTServiceConnection.getService().getCurConnStation()
					.findDevice(BluetoothStationDevice_MARWIS.class)
				: null;
			if (f.mMarwisDevice != null) {
				f.StartPyroUpdate();
			} else {
				SyncToast.showToast( f.getActivity().getApplicationContext(), 
					f.getString(R.string.error), Toast.LENGTH_LONG);
			}
			// Set only after the device lookup. This happens even when no device was found.
			mIsBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIsBound = false;
		}
		BluetoothService getService() {
			return mService;
		}
	}

	/**
	 * Null until the service connects and its current station has a MARWIS device. Every button
	 * action checks it and does nothing while it is null.
	 */
	private BluetoothStationDevice_MARWIS mMarwisDevice;
	/**
	 * Taken in onCreate; the command threads tell a failure through it, also after the dialog
	 * has been closed and the fragment has no activity any more.
	 */
	private Context mAppContext;
	/**
	 * An index into mPyroTempUnits, taken from the spinner position. The spinner adapter is built
	 * from that same array, so position 0 is °C and position 1 is °F.
	 */
	private int mSelectedPyroUnit = 0;
	private static final PyroUnits[] mPyroTempUnits = new PyroUnits[] {
		new PyroUnits("\u00B0C", BluetoothStationDevice_MARWIS.MARWIS_CH_RoadTemp_C),
		new PyroUnits("\u00B0F", BluetoothStationDevice_MARWIS.MARWIS_CH_RoadTemp_F)
	};
	private static class PyroUnits {
		final String name;
		final UInt16 channel;

		PyroUnits(String name, UInt16 channel) {
			this.name = name;
			this.channel = channel;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows each item by its toString, so this text becomes the spinner
			// label.
			return name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext = getActivity().getApplicationContext();
		// BIND_AUTO_CREATE creates the service if it isn't running. The binding is released by the
		// unbindService call in onDestroy.
		getActivity().bindService(new Intent(getActivity(), BluetoothService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy() {
		getActivity().unbindService(mBTServiceConnection);
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_device_pyro_offset, null);
		configureDialogView(layout);
		return new AlertDialog.Builder(getActivity())
			.setView(layout)
			.setTitle(R.string.title_dialog_pyro_offset)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(R.string.cancel, null)
			.create();
	}

	private FrameLayout mProgressBarHolder;
	private Button mResetButton, mSaveButton, mMinusButton, mMinusMinusButton, mPlusButton, mPlusPlusButton;
	/**
	 * Shows the overlay and disables all six buttons while a command or a wait for a valid reading
	 * is pending. Only onProgressUpdate calls this with false, so a command thread never
	 * re-enables the controls itself.
	 */
	private void Processing(boolean set) {
		if (set == true) {
			mProgressBarHolder.setVisibility(View.VISIBLE);
			mMinusButton.setEnabled(false);
			mMinusMinusButton.setEnabled(false);
			mPlusButton.setEnabled(false);
			mPlusPlusButton.setEnabled(false);
			mSaveButton.setEnabled(false);
			mResetButton.setEnabled(false);
		} else {
			mProgressBarHolder.setVisibility(View.GONE);
			mMinusButton.setEnabled(true);
			mMinusMinusButton.setEnabled(true);
			mPlusButton.setEnabled(true);
			mPlusPlusButton.setEnabled(true);
			mSaveButton.setEnabled(true);
			mResetButton.setEnabled(true);
		}
	}

	private void doSaveClick() {
		if (mMarwisDevice != null) {
			Processing(true);
			// The command runs off the main thread. The outcome is visible only as a toast on
			// failure, or when the buttons return after the next good reading.
			new Thread(() -> {
				if (mMarwisDevice.getDeviceConfig().PyroOffset.save() == false) {
					SyncToast.showToast(mAppContext,
						mAppContext.getString(R.string.msg_umbrequest_failed), Toast.LENGTH_SHORT);
				}
			}).start();
		}
	}
	private void doResetClick() {
		if (mMarwisDevice != null) {
			Processing(true);
			new Thread(() -> {
				if (mMarwisDevice.getDeviceConfig().PyroOffset.reset() == false) {
					SyncToast.showToast(mAppContext,
						mAppContext.getString(R.string.msg_umbrequest_failed), Toast.LENGTH_SHORT);
				}
			}).start();
		}
	}

	private TextView mPyroTemp;
	private View configureDialogView(ViewGroup view) {
		mPyroTemp = view.findViewById(R.id.pyro_temp);
		Spinner spinnerUnit = view.findViewById(R.id.pyro_temp_unit);
		ArrayAdapter<PyroUnits> spinnerArrayAdapter = new ArrayAdapter<>(
				getActivity(), android.R.layout.simple_list_item_1, mPyroTempUnits);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUnit.setAdapter(spinnerArrayAdapter);
		spinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				// The running poll picks up the new index on its next query. The text already
				// shown keeps the old unit until then.
				mSelectedPyroUnit = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mProgressBarHolder = view.findViewById(R.id.progressBarHolder);

		mResetButton = view.findViewById(R.id.button_reset);
		// The plus, minus and double-step buttons below follow the same pattern as save and reset.
		// Each one calls a different PyroOffset method.
		mResetButton.setOnClickListener(v -> doResetClick());

		mSaveButton = view.findViewById(R.id.button_save);
		mSaveButton.setOnClickListener(v -> doSaveClick());

		mMinusButton = view.findViewById(R.id.pyro_minus);
		mMinusButton.setOnClickListener(v -> {
			if (mMarwisDevice != null) {
				Processing(true);
				new Thread(() -> {
					if (mMarwisDevice.getDeviceConfig().PyroOffset.minus() == false) {
						SyncToast.showToast(mAppContext,
							mAppContext.getString(R.string.msg_umbrequest_failed), Toast.LENGTH_SHORT);
					}
				}).start();
			}
		});

		mMinusMinusButton = view.findViewById(R.id.pyro_minusminus);
		mMinusMinusButton.setOnClickListener(v -> {
			if (mMarwisDevice != null) {
				Processing(true);
				new Thread(() -> {
					if (mMarwisDevice.getDeviceConfig().PyroOffset.minusMinus() == false) {
						SyncToast.showToast(mAppContext,
							mAppContext.getString(R.string.msg_umbrequest_failed), Toast.LENGTH_SHORT);
					}
				}).start();
			}
		});

		mPlusButton = view.findViewById(R.id.pyro_plus);
		mPlusButton.setOnClickListener(v -> {
			if (mMarwisDevice != null) {
				Processing(true);
				new Thread(() -> {
					if (mMarwisDevice.getDeviceConfig().PyroOffset.plus() == false) {
						SyncToast.showToast(mAppContext,
							mAppContext.getString(R.string.msg_umbrequest_failed), Toast.LENGTH_SHORT);
					}
				}).start();
			}
		});

		mPlusPlusButton = view.findViewById(R.id.pyro_plusplus);
		mPlusPlusButton.setOnClickListener(v -> {
			if (mMarwisDevice != null) {
				Processing(true);
				new Thread(() -> {
					if (mMarwisDevice.getDeviceConfig().PyroOffset.plusPlus() == false) {
						SyncToast.showToast(mAppContext,
							mAppContext.getString(R.string.msg_umbrequest_failed), Toast.LENGTH_SHORT);
					}
				}).start();
			}
		});

		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// As a dialog, the view comes from onCreateDialog, and the base class returns none here.
		// Embedded, the same layout is inflated into the container and wired the same way.
		if (getShowsDialog()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_device_pyro_offset, container, false);
			configureDialogView(view);
			return view;
		}
	}
	
	private void StartPyroUpdate() {
		// Cancelling any earlier task first keeps a single loop polling and updating the views.
		if (mUpdateTask != null)
			mUpdateTask.cancel(true);
		mUpdateTask = new UpdateTempTask();
		mUpdateTask.execute();
	}
	
	@Override
	public void onDetach() {
		// Stops the poll so that onProgressUpdate no longer touches views once the fragment has
		// left its activity.
		if (mUpdateTask != null)
			mUpdateTask.cancel(true);
		super.onDetach();
	}
}
