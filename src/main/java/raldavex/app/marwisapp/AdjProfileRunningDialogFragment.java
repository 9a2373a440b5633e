/*
 * Runs an adjustment-profile calibration on a connected MARWIS device inside a dialog the user
 * cannot cancel, and shows its progress. onStart starts one AdjustmentBackgroundTask per fragment
 * instance. The task suspends measurement, starts the calibration, then polls its status once a
 * second and publishes a 0-100 percentage, which the dialog's setters clamp and show. When polling
 * stops, onPostExecute sets the activity result from the last status and calls setFinished, which
 * enables OK. OK then finishes the activity only if the run succeeded. The last polled status
 * lives in the task's mAdjStatus, and the UI thread reads it for the status texts.
 */
package raldavex.app.marwisapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import raldavex.device.MARWIS.BluetoothStationDeviceConfig_MARWIS;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.protocol.umb.marwis.UMB_MARWIS_AdjProfileStatus;

public class AdjProfileRunningDialogFragment extends DialogFragment{

	private static final String TAG = "AdjProfileRunning";
	private static final String PROFILE_ID_KEY = "profile_id_key";
	private static final String PROFILE_NAME_KEY = "profile_name_key";
	private static final String DURATION_KEY = "duration_key";
    
	private TextView mStatusText;
	private TextView mStatusAdjText;
	private ProgressBar mProgressBar;
    private Button mPositiveButton;
	private BluetoothStationDevice_MARWIS mMarwisDevice;
    private int mProfileID;
    private String mProfileName;
    private int mDuration_s;
    /**
     * Written only by setFinished and read by the OK handler; while it is false, OK just closes
     * the dialog.
     */
    private boolean mSuccess = false;
	
	/**
	 * Null until onStart first starts a task, then kept, so a later onStart neither restarts the
	 * calibration nor disables OK once the task has ended.
	 */
	private AdjustmentBackgroundTask mAdjTask=null;
	
	/**
	 * The live device is held in a field, not in the arguments, which are written out with the
	 * activity's state; the caller retains the instance. Duration is in seconds and serves as both
	 * the poll count and the progress divisor.
	 */
	public static AdjProfileRunningDialogFragment newInstance(BluetoothStationDevice_MARWIS marwisDevice, int ProfileID, String ProfileName, int duration) {
		AdjProfileRunningDialogFragment f = new AdjProfileRunningDialogFragment();
		f.mMarwisDevice = marwisDevice;
		Bundle args = new Bundle();
		args.putInt(PROFILE_ID_KEY, ProfileID);
		args.putString(PROFILE_NAME_KEY, ProfileName);
		args.putInt(DURATION_KEY, duration);
		f.setArguments(args);
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Only the arguments are read back here; the device field is set only by newInstance, so a
		// fragment re-created by the framework has a null mMarwisDevice.
		mProfileID = getArguments().getInt(PROFILE_ID_KEY);
		mProfileName =getArguments().getString(PROFILE_NAME_KEY);
        mDuration_s = getArguments().getInt(DURATION_KEY);
        
        if(getDialog()!=null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
        // setCancelable(false) is what keeps back presses and outside touches from dismissing the
        // dialog, so the run cannot be abandoned halfway.
        setCancelable(false);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_adjustment_running, (ViewGroup)getView());
        mProgressBar=v.findViewById(R.id.adj_dialog_progressbar);
        // The bar works in percent; setProgress clamps every value to this 0-100 range.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setIndeterminate(false);
        mStatusText=v.findViewById(R.id.adj_dialog_msg);
        mStatusText.setText("");
        mStatusAdjText=v.findViewById(R.id.adj_dialog_status);

        // Add action buttons
        builder.setView(v)
			   .setPositiveButton(android.R.string.ok, (dialog, id) -> {
				   if(mSuccess) {
					   getActivity().finish();
				   }
			   });

        // Returning true for BACK consumes the key, a second guard besides setCancelable(false).
        builder.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        builder.setCancelable(false);
        
        return builder.create();
    }
        
	@Override
	public void onStart() {
		super.onStart();
		// set button disabled until the task has ended; a dialog built again after it ended, or
		// re-created without its device (so without a task), gets OK to close it
        AlertDialog dialog =(AlertDialog) getDialog();
		if(dialog!=null) {
	        mPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	        mPositiveButton.setEnabled(mMarwisDevice==null || (mAdjTask!=null && mAdjTask.getStatus()==AsyncTask.Status.FINISHED));
		}
        
		// The mAdjTask==null test makes this start at most once per instance, although onStart
		// runs on every return to the foreground.
		if(mMarwisDevice!=null && mMarwisDevice.BTStation.isConnected() && mAdjTask==null) {
			// start back ground task
			mAdjTask = new AdjustmentBackgroundTask(this, mMarwisDevice, mProfileID, mProfileName, mDuration_s);
			// The 0 passed here is not read by doInBackground.
			mAdjTask.execute(0);
		}
    }
	
	private void setStatus(String status) {
		mStatusText.setText(status);
	}
	private void setAdjStatus(String status) {
		mStatusAdjText.setText(status);
	}
	private void setProgress(int progress) {
		if(progress>100) {
			progress = 100;
		}
		if(progress<0) {
			progress = 0;
		}
		mProgressBar.setProgress(progress);
	}
	/**
	 * Called once from onPostExecute; it relies on onStart having captured mPositiveButton from a
	 * shown dialog.
	 */
	private void setFinished(boolean success) {
		mPositiveButton.setEnabled(true);
		mProgressBar.setProgress(100);
		mSuccess = success;
	}
	
	/**
	 * A non-static inner class: onPostExecute also calls the outer fragment's getActivity
	 * directly, besides going through mStatusDialog, which refers to the same fragment.
	 */
	private class AdjustmentBackgroundTask extends AsyncTask<Integer, Integer, Integer>
	{
	    private final BluetoothStationDevice_MARWIS mMarwisDevice;
	    private final int mProfileID;
	    private final String mProfileName;
	    private final AdjProfileRunningDialogFragment mStatusDialog;
        private final int mDuration;
        /**
         * Written on the background thread by each poll and read on the UI thread, so the texts
         * show whichever status was polled last.
         */
        private UMB_MARWIS_AdjProfileStatus mAdjStatus;

	    AdjustmentBackgroundTask(AdjProfileRunningDialogFragment statusDialog, BluetoothStationDevice_MARWIS marwisDevice, int ProfileID, String ProfileName, int duration) {
	        mMarwisDevice = marwisDevice;
	        mProfileID = ProfileID;
	        mProfileName = ProfileName;
	        mStatusDialog = statusDialog;
            mDuration = duration;
	    }

	    protected Integer doInBackground(Integer... params) {
	        boolean success = true;
            int remaining = mDuration;
            
            BluetoothStationDeviceConfig_MARWIS cfg = mMarwisDevice.getDeviceConfig();
            
            // Measurement stays suspended for the whole run and is resumed after the loop whatever
            // the outcome; a false result from calibrateAdjProfile skips polling, leaving
            // mAdjStatus null.
            mMarwisDevice.BTStation.suspendMeasurement(true);
			success=cfg.calibrateAdjProfile(mProfileID, mProfileName, mDuration);
            int progress = 0;
            // Each poll that reports status 2 uses up one second. With mDuration 60, the first
            // poll gives remaining 59 and progress 100*1/60 = 1, remaining 30 gives 50, and
            // remaining 0 gives 100. Because the test is >=0, one more poll runs at remaining 0,
            // so up to mDuration+1 running polls occur before the loop stops with the status still
            // 2.
            while(remaining>=0 && success) {
                mAdjStatus = cfg.calibrateAdjProfileStatus();
                // 2: adjustment running
                if(mAdjStatus!=null && mAdjStatus.AdjCalStatus==2) {
                    remaining--;
                    if(remaining>0) {
            	        // Divides only while remaining>0, which requires mDuration>0; a duration
            	        // of 0 goes straight to 100 without dividing.
            	        progress = (100*(mDuration-remaining))/mDuration;
                    } else {
            	        progress = 100;
                    }

					publishProgress(progress);
					try {
						// Paces polling at one second; an interrupt is only logged, and the loop
						// goes on with an earlier next poll.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Adjusment error");
						e.printStackTrace();
					}
                } else {
                	// finished
                	success = false;
                }
            }
            // The profile list is queried again before measurement resumes, whether or not the run
            // succeeded.
            mMarwisDevice.getDeviceConfig().queryAdjProfiles();
            mMarwisDevice.BTStation.suspendMeasurement(false);
            // onPostExecute ignores this code and reads mAdjStatus instead.
            return mAdjStatus==null ? 0: mAdjStatus.AdjCalStatus;
	    }

	     protected void onProgressUpdate(Integer... progress) {
	    	 try {
		    	 // getActivity() is null while the fragment is detached; the exception is caught
		    	 // so the percentage below is still shown.
		    	 mStatusDialog.setStatus(parseCalStatus(mStatusDialog.getActivity().getApplicationContext(), mAdjStatus));
	    	 } catch(Exception e) {
	    		 // This can happen when the activity is recreated (e.g. on screen rotation)
	    		 Log.e(TAG, "Exception in onProgressUpdate(). This might happen when the activity is beeing recreated (e.g. on rotation)");
	    		 e.printStackTrace();
	    	 }
	    	 mStatusDialog.setAdjStatus(progress[0].toString() + "%");
	    	 mStatusDialog.setProgress(progress[0]);
	     }

	     protected void onPostExecute(Integer result) {
	    	 boolean success = false;
	    	 try {
		    	 mStatusDialog.setStatus(parseStatus(mStatusDialog.getActivity().getApplicationContext(), mAdjStatus));
		    	 mStatusDialog.setAdjStatus(parseCalStatus(mStatusDialog.getActivity().getApplicationContext(), mAdjStatus));
		    	 
		    	// Success needs both AdjStatus 0 and calibration status 3, so a loop that stopped
		    	// at status 2 after the polling window gives RESULT_CANCELED; with a null status
		    	// no result is set.
		    	if(mAdjStatus!=null) {
		    		// 3: adjustment finished
		    		success = mAdjStatus.AdjStatus==0 && 
		    				  mAdjStatus.AdjCalStatus==3;
			    	if(success) {
			    		getActivity().setResult(Activity.RESULT_OK);
			    	} else {
			    		getActivity().setResult(Activity.RESULT_CANCELED);
			    	}
		    	}
	    	 } catch(Exception e) {
	    		 // This can happen when the activity is recreated (e.g. on screen rotation)
	    		 Log.e(TAG, "Exception in onPostExecute(). This might happen when the activity is beeing recreated (e.g. on rotation)");
	    		 e.printStackTrace();
	    	 }
	    	 // Runs even after an exception above, so OK always gets enabled; success is then
	    	 // false unless it had already been computed.
	    	 mStatusDialog.setFinished(success);
	    }
	     
	     /**
	      * AdjStatus is a bit set, and bits 1, 2, 4 and 8 each add their own line; e.g. 5 yields
	      * the adj_status_error_temp and adj_status_error_usesig_values lines. A nonzero value
	      * with only other bits set returns an empty string.
	      */
	     private String parseStatus(Context ctx, UMB_MARWIS_AdjProfileStatus calStatus) {
	    	 	String status = "";
	    	 	if(calStatus==null) {
	    	 		status = ctx.getResources().getString(R.string.adj_status_unknown);
	    	 	} else if(calStatus.AdjStatus==0) {
	    	 		status = ctx.getResources().getString(R.string.adj_status_ok) + " \n";
	    	 	} else {
			        if ((calStatus.AdjStatus & 1) != 0)
			        {
		    	 		status += ctx.getResources().getString(R.string.adj_status_error_temp) + " \n";
			        }

			        if ((calStatus.AdjStatus & 2) != 0)
			        {
		    	 		status += ctx.getResources().getString(R.string.adj_status_error_raw_values) + " \n";
			        }

			        if ((calStatus.AdjStatus & 4) != 0)
			        {
		    	 		status += ctx.getResources().getString(R.string.adj_status_error_usesig_values) + " \n";
			        }

			        if ((calStatus.AdjStatus & 8) != 0)
			        {
		    	 		status += ctx.getResources().getString(R.string.adj_status_error_device_not_ready) + " \n";
			        }
	    	 	}
	    		return status;
	     }
	     
		/**
		 * AdjCalStatus 0 to 3 each map to their own string; null and any other code give
		 * adj_cal_status_unknown.
		 */
		private String parseCalStatus(Context ctx, UMB_MARWIS_AdjProfileStatus calStatus) {
			 String status = ctx.getResources().getString(R.string.adj_cal_status_unknown);
			 if(calStatus!=null) {
		         switch (calStatus.AdjCalStatus)
		         {
		         	case 0: status = ctx.getResources().getString(R.string.adj_cal_status_stopped);
		         		break;
		         	case 2: status = ctx.getResources().getString(R.string.adj_cal_status_running);
		         		break;
		         	case 3: status = ctx.getResources().getString(R.string.adj_cal_status_finished);
             			break;
		         	case 1: status = ctx.getResources().getString(R.string.adj_cal_status_error);
		         		break;
		         	default:
	    	 			status = ctx.getResources().getString(R.string.adj_cal_status_unknown);
                        break;
		         }
			 }
			 return status;
		}
	}
}
