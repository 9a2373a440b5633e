package raldavex.app.marwisapp;

import android.app.Dialog;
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

import java.util.Locale;

import raldavex.measure.DBMeasurement;

/**
 * Modal dialog that runs garbage collection of measurement value sets in a background task and
 * shows how many have been processed.
 */
public class FragmentGCDialog extends DialogFragment {
    private final static String TAG     = "FragmentGCDialog";
    private int mProfileID;
    private String mProfileName;

    // Members
    private boolean mSuccess = false;

    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private Button  mPositiveButton;
    private Button  mCancelButton;

    private GCBackgroundTask mGCTask     = null;
    private DBMeasurement mDBMeasurement = null;
    private int mNumGCValues = 0;

    public FragmentGCDialog() {
        super();

        // The retained instance survives activity recreation. The dialog cannot be cancelled, and
        // the back key is swallowed below.
        setRetainInstance(true);
        if(getDialog()!=null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database is opened here and closed in onDestroy, or in onCancelled where the worker
        // still ran then. The count is taken once and serves as the total in the "done/total" text.
        mDBMeasurement = DBMeasurement.getInstance(getActivity());
        mDBMeasurement.open();
        mNumGCValues = mDBMeasurement.getNumberOfMeasValueSet();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) only asks the worker thread to stop. While it still runs, the database is
        // closed in onCancelled, once the worker has ended.
        if( mGCTask != null)
            mGCTask.cancel(true);
        if( mGCTask == null || mGCTask.getStatus() == AsyncTask.Status.FINISHED)
            mDBMeasurement.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_gc_running, (ViewGroup) getView());
        mProgressBar    = v.findViewById(R.id.gc_dialog_progressbar);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setIndeterminate(false);
        mStatusText     = v.findViewById(R.id.gc_dialog_status);
        mStatusText.setText(String.format(Locale.getDefault(), "%d/%d", 0, mNumGCValues));

        builder.setView(v)
                // Add action buttons
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            // OK finishes the hosting activity only when mSuccess was set by
                            // setFinished.
                            if (mSuccess)
                                getActivity().finish();
                        })
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> {
                            if(mGCTask != null)
                                mGCTask.cancel(true);
                            if (mSuccess)
                                getActivity().finish();
                        });
        // Swallow the back key so the dialog cannot be dismissed while running
        builder.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            });

        // Create the AlertDialog object and return it
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's buttons only exist once the dialog is shown, which is why they are looked
        // up in onStart. OK stays disabled until setFinished runs.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            mPositiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            mPositiveButton.setEnabled(false);
            mCancelButton   = d.getButton(Dialog.BUTTON_NEGATIVE);
            mCancelButton.setEnabled(true);
        }

        // Create parameter task and start it. The retained dialog starts again after rotation or
        // return to the app; then the task runs on, or its finished state is shown again.
        if (mGCTask == null) {
            mProgressBar.setIndeterminate(true);

            mGCTask  = new GCBackgroundTask(this, mProfileID, mProfileName);

            mGCTask.execute(0);
        } else if (mGCTask.getStatus() == AsyncTask.Status.FINISHED)
            setFinished(mSuccess);
    }

    private void setFinished(boolean success) {
        mPositiveButton.setEnabled(true);
        mCancelButton.setEnabled(false);
        mProgressBar.setProgress(100);
        mSuccess = success;
    }

    // Uses AsyncTask to run the garbage collection of measurement values away from the main UI thread
    // and to report its progress to the dialog
    private class GCBackgroundTask extends AsyncTask<Integer, Integer, Integer> {
        private final FragmentGCDialog mStatusDialog; // Window to be updated to show the progress

        GCBackgroundTask(FragmentGCDialog dialog, int id, String name) {
            mProfileID = id;
            mProfileName = name;
            mStatusDialog = dialog;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int progressCounter;

            do {
                // Remaining work is the total count minus the count of the oldest update. The loop
                // runs until nothing remains or the task is cancelled.
                progressCounter = mDBMeasurement.getNumberOfMeasValueSet() - mDBMeasurement.getNumberofOldestUpdateMeasValueSet();
                if (progressCounter > 0)
                    mDBMeasurement.gcMeasValues(false, false);

                // Progress is the initial total minus what remains. For example, a total of 500
                // with 120 remaining displays "380/500". The final pass with 0 remaining shows the
                // full total.
                publishProgress( mNumGCValues - progressCounter );
            } while (progressCounter > 0 && !isCancelled());

            // Returns 0 after a normal finish, or the remaining count if the task was cancelled.
            return progressCounter;
        }

        // NOTE: This will be called by (and therefore inside) the UI thread!
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // This runs on the UI thread. The views may belong to a dialog that is being
            // recreated, so failures are only logged.
            try {
                mProgressBar.setIndeterminate(true);
                mStatusText.setText(String.format(Locale.getDefault(), "%d/%d", progress[0], mNumGCValues));
            } catch(Exception e) {
                Log.e(TAG, "Exception in onProgressUpdate(). This might happen when the activity is beeing recreated (e.g. on rotation)");
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                mStatusText.setText(getResources().getText(R.string.finished));
            } catch(Exception e) {
                Log.e(TAG, "Exception in onPostExecute(). This might happen when the activity is beeing recreated (e.g. on rotation)");
                e.printStackTrace();
            }

            // The bar is set to a fixed full state, whatever result came back.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(100);

            mStatusDialog.setFinished(result == 0);
        }

        @Override
        protected void onCancelled(Integer result) {
            // The worker has ended. Where the dialog was destroyed meanwhile, its database is
            // closed here.
            if (getActivity() == null)
                mDBMeasurement.close();
        }


    }
}
