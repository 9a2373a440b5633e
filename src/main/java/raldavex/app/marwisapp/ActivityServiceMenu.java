/*
 * Builds a service screen with four jobs: exporting the database, running a garbage-collection
 * dialog, deleting the databases and then exiting the process, and a console that sends typed
 * commands to the MARWIS device. The console reaches the device through the bound Bluetooth
 * service and appends each reply to a scrolling log. onCreate opens the measurement database and
 * binds the Bluetooth service, and the service connection enables the submit button once the
 * binder arrives. onDestroy unbinds and closes the database. Two static helpers copy the
 * measurement database file between the app's private database folder and the external Download
 * folder in 1 KB chunks.
 */
package raldavex.app.marwisapp;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import raldavex.device.BluetoothService;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.measure.DBMeasurement;
import raldavex.utils.SyncToast;

public class ActivityServiceMenu extends AppCompatActivity {
    private static final String TAG = "ActivityServiceMenu";
    private final MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);
	private DBMeasurement mDBMeasurement;
	private BluetoothStationDevice_MARWIS mMarwisDevice;
	private Button mSubmit_Button;
	private EditText mMonitorCmd_EditText;
	private TextView mMonitorResponse_TextView;
    private ScrollView mMonitorResponse_ScrollView;
	private Button mImportDB_Button;

    /**
     * Fills the two count fields from the measurement database and does nothing while the database
     * is unset.
     */
    private void updateGUIData() {
        if (mDBMeasurement != null) {
            TextView db_num_values = findViewById(R.id.db_num_values);
            if (db_num_values != null)
                db_num_values.setText(String.format(Locale.getDefault(), "%d", mDBMeasurement.getNumberofOldestUpdateMeasValueSet()));
            TextView db_num_values_overall = findViewById(R.id.db_num_values_overall);
            if (db_num_values_overall != null)
            	db_num_values_overall.setText(String.format(Locale.getDefault(), "%d", mDBMeasurement.getNumberOfMeasValueSet()));
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The database is opened before the layout is built and before updateGUIData reads counts
		// from it.
		mDBMeasurement = DBMeasurement.getInstance(this);
		mDBMeasurement.open();
		
		setContentView(R.layout.activity_servicemenu);
		
		// get fields
		mSubmit_Button = findViewById(R.id.umb_monitor_submit_cmd);
		mMonitorCmd_EditText = findViewById(R.id.umb_monitor_cmd);
		mMonitorResponse_TextView = findViewById(R.id.umb_monitor_response_cmd);
        mMonitorResponse_ScrollView = findViewById(R.id.umb_monitor_response_cmd_scroll);

		// buttons for database export, garbage collection and drop
		Button exportDB_Button = findViewById(R.id.db_export);
		Button startGC_Button = findViewById(R.id.db_start_gc);
		Button dropDB_Button = findViewById(R.id.db_drop);
		
		exportDB_Button.setOnClickListener(view -> {
			 try {
				 backupDatabase();
				 SyncToast.showToast(getApplicationContext(), getResources().getString(R.string.msg_database_exported), Toast.LENGTH_LONG);
			 } catch (IOException e) {
				 e.printStackTrace();
				 SyncToast.showToast(getApplicationContext(), getResources().getString(R.string.msg_database_error), Toast.LENGTH_LONG);
			 }
		 });
		
		startGC_Button.setOnClickListener(view -> {
            // Looks the dialog up by its tag, so a second tap while it is still showing, or after
            // a rotation, does not open another.
            FragmentGCDialog fragGC = (FragmentGCDialog)getSupportFragmentManager().findFragmentByTag("dialog_gc_running");
            if(fragGC == null) {
	            FragmentGCDialog fragment=new FragmentGCDialog();
	            fragment.setRetainInstance(true);
	            fragment.setShowsDialog(true);
	            fragment.show(getSupportFragmentManager(),"dialog_gc_running");
            }
            updateGUIData();
        });
		 
		dropDB_Button.setOnClickListener(view -> {
			// Closes the connection before deleting the files. Ending the whole process afterwards
			// discards every in-memory reference to the deleted databases.
			mDBMeasurement.close();
			deleteDatabase("Measurement.db");
			deleteDatabase("RoadCondition.db");

			SyncToast.showToast(getApplicationContext(), getResources().getString(R.string.msg_database_deleted), Toast.LENGTH_LONG);
			// The second is waited off the UI thread, so the toast can show meanwhile.
			new Thread(() -> {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Runtime.getRuntime().exit(0);
			}).start();

        });
		
		mSubmit_Button.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMonitorCmd_EditText.getWindowToken(), 0);

            // Depends on the service being connected; the button is enabled only in
            // onServiceConnected. The device call is made directly on the UI thread.
            BluetoothService bs = mBTServiceConnection.getService();
            mMarwisDevice = bs.getCurConnStation().findDevice(BluetoothStationDevice_MARWIS.class);
            String response = mMarwisDevice.umbMonitorCmd(mMonitorCmd_EditText.getText().toString());
            // Each exchange appends a blank line, then the command, a colon and the reply; for
            // example, an empty log with command "?" becomes "\r\n\r\n?:\r\n" followed by the
            // reply.
            mMonitorResponse_TextView.setText(mMonitorResponse_TextView.getText().toString() + "\r\n\r\n" + mMonitorCmd_EditText.getText().toString() + ":\r\n" + response);
            // Posted so the scroll runs after the new text has been laid out; otherwise it would
            // stop short of the last line.
            mMonitorResponse_ScrollView.post(() -> mMonitorResponse_ScrollView.fullScroll(ScrollView.FOCUS_DOWN));


        });
		
		mMonitorResponse_TextView.setText("");
		// Removing the key listener keeps the keyboard from editing the response log.
		mMonitorResponse_TextView.setKeyListener(null);
        mMonitorCmd_EditText.setText("?");
		
		updateGUIData();

        // BIND_AUTO_CREATE creates the service if it is not running; onDestroy undoes this
        // binding.
        bindService(new Intent(this, BluetoothService.class), mBTServiceConnection, BIND_AUTO_CREATE);
	}

    @Override
	protected void onDestroy() {
        unbindService(mBTServiceConnection);
        mDBMeasurement.close();
		super.onDestroy();
	}

    /**
     * Holds the activity weakly. mService stays null until the first connection, so getService
     * returns null before then.
     */
    private static final class MyServiceConnection implements ServiceConnection {
        private final WeakReference<ActivityServiceMenu> mActivity;
        boolean mIsBound = false;
        private BluetoothService mService;

        MyServiceConnection(ActivityServiceMenu activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ActivityServiceMenu activity = mActivity.get();
            // If the activity is already gone, the service is neither stored nor marked bound.
            if (activity == null)
                return;

            // connected to the service, cast IBinder and get the service object.
            BluetoothService.BTConnServiceBinder binder = (BluetoothService.BTConnServiceBinder) service;
            mService = binder.getService();
            mIsBound = true;

            activity.mSubmit_Button.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mIsBound = false;
        }

        BluetoothService getService() {
            return mService;
        }
    }
	
/**
 * Copies the private database file to Download/Measurement.db on external storage, overwriting any
 * earlier export. An IOException from opening, reading or writing reaches the caller, which shows
 * the error toast.
 */
@SuppressLint("SdCardPath") private static void backupDatabase() throws IOException
	 {
		 //Open your local db as the input stream
	     String inFileName = "/data/data/raldavex.app.marwisapp/databases/Measurement.db";
	     File dbFile = new File(inFileName);
	     // Open the backup file as the output stream
	     String outFileName = Environment.getExternalStorageDirectory() + "/Download/Measurement.db";
	     // The streams are closed also where opening or a write fails
	     try (FileInputStream fis = new FileInputStream(dbFile);
	          OutputStream output = new FileOutputStream(outFileName)) {
	         // Transfer bytes from the input file to the output file
	         byte[] buffer = new byte[1024];
	         int length;
	         // read returns -1 at end of file, which ends the loop.
	         while ((length = fis.read(buffer)) > 0)
	         {
	    	     output.write(buffer, 0, length);
	         }
	         output.flush();
	     }
	 }
	
	 /**
	  * Copies in the opposite direction from backupDatabase, so the exported file overwrites the
	  * app's local measurement database.
	  */
	 @SuppressWarnings("unused")
	 @SuppressLint("SdCardPath") public static void importDatabase() throws IOException
	 {
		 //Open the backup file as the input stream
		 String inFileName = Environment.getExternalStorageDirectory() + "/Download/Measurement.db";
		 File dbFile = new File(inFileName);
	     // Open the local db as the output stream
	     String outFileName = "/data/data/raldavex.app.marwisapp/databases/Measurement.db";
	     // The streams are closed also where opening or a write fails
	     try (FileInputStream fis = new FileInputStream(dbFile);
	          OutputStream output = new FileOutputStream(outFileName)) {
	         // Transfer bytes from the input file to the output file
	         byte[] buffer = new byte[1024];
	         int length;
	         while ((length = fis.read(buffer)) > 0)
	         {
	    	     output.write(buffer, 0, length);
	         }
	         output.flush();
	     }
	 }
}
