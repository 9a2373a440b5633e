/*
 * Runs an Android service that takes queued measurement value sets from the local measurement
 * database and pushes them over a TCP socket to the host and port set in shared preferences.
 * Network connect and disconnect callbacks and preference changes start or stop a single
 * background SVPushThread, with mServiceLock guarding the swap. The thread opens the socket, sends
 * a sensor configuration frame when the station changes or the channel list was reported changed,
 * then sends each value set through SVQuery and deletes it from the queue once accepted. Upload
 * counts and timings go into SVStatistics, which getStatusMsg reads for display to clients bound
 * through the binder.
 */
package raldavex.app.marwisapp.cloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

import raldavex.app.marwisapp.R;
import raldavex.app.marwisapp.cloud.protocol.SV_Request;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.measure.UploadMeasValueSet;
import raldavex.utils.NetworkStateReceiver;

public class ServicePushSmartView extends Service implements NetworkStateReceiver.INetworkChanged,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "SVPushService";
	/**
	 * Receive buffer for SVQuery: 128 bytes, static and so shared by every instance, and zeroed
	 * before each request is written.
	 */
	private static final byte[] mByInBuf = new byte[128];
	/**
	 * Static, so at most one push thread is referenced at a time; it is only replaced or cleared
	 * inside startSVThread and stopSVThread under mServiceLock.
	 */
	private static SVPushThread mSVPushThread = null;
	private boolean mDBIntegrityOK;
	private boolean mSVEnabled;
	private String mSWVersion;
	private int mSVTransIntervalMs;
	/**
	 * Seconds, kept within 1..10 by readSharedPreference and multiplied by 1000 for the socket
	 * read timeout and the SVQuery wait budget.
	 */
	private int mSVCommTimeout;
	private String mSVUrl = "";
	private int mSVPort = 0;
	/**
	 * Stays -1 when the profile preference is missing; it is only reported inside the station info
	 * string.
	 */
	private int mCurAdjProfile = -1;


	private final Object mServiceLock = new Object();

	private LocalBroadcastManager mLocalBroadcastManager = null;
	private DBMeasurement mDBMeasurement;
	private SharedPreferences mSharedPref;
	private final NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver(this);
	private ConnectivityManager.NetworkCallback mNetworkCallback = null;
	/**
	 * Seconds, read from the cominterval preference; used both as the connect timeout and as the
	 * idle sleep while the upload queue is empty.
	 */
	private int mSVConnectTimeout;

	/**
	 * Written by the push thread through handleSVConnect and handleSVDisconnect, read by
	 * getStatusMsg.
	 */
	private boolean mConnected;
	/**
	 * Volatile because the local broadcast receiver sets it while the push thread reads and clears
	 * it.
	 */
	private volatile boolean mTrigChannelUpdate = false; // Flag for signalling channel update Intent
	private String mAppVersionInfo = "";

	private final ServicePushSmartViewBinder mBinder = new ServicePushSmartViewBinder();
	private final MyLocalBroadcastReceiver mLocalBroadcastReceiver = new MyLocalBroadcastReceiver(this);

	/**
	 * Rates are recomputed only once more than 5 s have passed since the last evaluation.
	 */
	private final SVStatistics mStats = new SVStatistics(5);
	/**
	 * Action broadcast by the network callback on API 24+, so the same receiver serves both the
	 * callback path and the legacy connectivity broadcast.
	 */
	private static final String MY_CONNECTIVITY_CHANGE = "raldavex.marwisapp.cloud.connectivity.change";


    public static final String INTENT_SV_CONNECT = "raldavex.app.marwisapp.intent.action.INTENT_SV_CONNECT";
    public static final String INTENT_SV_DISCONNECT = "raldavex.app.marwisapp.intent.action.INTENT_SV_DISCONNECT";

	@Override
	public void onCreate() {
		super.onCreate();

		// Open database interface
		mDBMeasurement = DBMeasurement.getInstance(this);
		mDBMeasurement.open();
		// Initial integrity result; the push thread refreshes it every CHECK_DB_INTEGRITY_INTERVAL
		// uploads and getStatusMsg shows it.
		mDBIntegrityOK = mDBMeasurement.checkIntegrity();

		try {
			// versionName goes into the station info; if the lookup fails, mAppVersionInfo keeps
			// its empty default.
			final PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			mAppVersionInfo = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Register for configuration changes
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Settings are read before any listener or receiver is registered, so a start triggered by
		// a network or preference event sees valid fields; this read also raises no preference
		// callback because the listener is not yet registered.
		readSharedPreference();
		mSharedPref.registerOnSharedPreferenceChangeListener(this);

		// Local broadcasts for database content changes
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter channelListFilter = new IntentFilter();
		channelListFilter.addAction("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED");
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, channelListFilter);

		// Register NetworkStateMonitor
		IntentFilter filter = new IntentFilter();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// Emulate connectivity broadcasts via a network callback
			createChangeConnectivityMonitor();
			filter.addAction(MY_CONNECTIVITY_CHANGE);
		} else {
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		// onCreate does not start the push thread itself; it starts only from handleNetworkConnect
		// or from a preference change that enables pushing.
		registerReceiver(mNetworkStateReceiver, filter);

	}


	@Override
	public void onDestroy() {
		// Stop any running thread
		stopSVThread();
		// Emulate network disconnect event
		handleNetworkDisconnect();

		// Pending garbage collection of measurement values runs before the database is closed,
		// since the thread that would otherwise do it has been stopped.
		if (mDBMeasurement.gcCheck()) {
			// Upload any outstanding values and then clean after restart
			mDBMeasurement.gcMeasValues(false,false);
		}
		// Close database connection
		mDBMeasurement.close();

		// Unregister from anything
		mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
		mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
		unregisterReceiver(mNetworkStateReceiver);
		// Only non-null when the API 24+ path registered a callback in
		// createChangeConnectivityMonitor.
		if (mNetworkCallback != null)
			((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// wasEnabled holds the enabled flag from before the reread. Port or URL keys always
		// restart or stop the thread; any other key does so only when the enabled flag flipped.
		boolean wasEnabled = mSVEnabled;
		readSharedPreference();

		boolean connectionChanged = false;
		// Keys are compared with the resource entry names that readSharedPreference uses as
		// preference keys. Example: changing the URL restarts the thread even if the enabled flag
		// is unchanged, while changing the comm timeout does not restart it; the running thread
		// reads the service fields directly, so the new value applies from its next openSocket or
		// SVQuery.
		if (
			!key.equals(getResources().getResourceEntryName(R.string.pref_smartview_port_default)) &&
			!key.equals(getResources().getResourceEntryName(R.string.pref_smartview_url)) &&
			!key.equals(getResources().getResourceEntryName(R.string.pref_smartview_port))
		) {
			if (wasEnabled != mSVEnabled)
				connectionChanged = true;
		} else {
			connectionChanged = true;
		}

		// startSVThread and stopSVThread lock the same monitor again; Java monitors are reentrant,
		// so the nested locking cannot deadlock here.
		synchronized (mServiceLock) {
			if (connectionChanged)  {
				// Push port, URL or enabled state has changed, restart socket thread
				if (mSVEnabled) {
					startSVThread();
				} else {
					stopSVThread();
				}
			}
		}
	}


	/**
	 * Every onAvailable and onLost sends the same MY_CONNECTIVITY_CHANGE intent, which
	 * mNetworkStateReceiver receives. The callback is stored in mNetworkCallback inside the call
	 * so onDestroy can unregister it.
	 */
	private void createChangeConnectivityMonitor() {
		final Intent intent = new Intent(MY_CONNECTIVITY_CHANGE);
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			connectivityManager.registerNetworkCallback(
					new NetworkRequest.Builder().build(),
					mNetworkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							sendBroadcast(intent);
						}
						@Override
						public void onLost(Network network) {
							sendBroadcast(intent);
						}
					}
			);
		}
	}

	private void readSharedPreference() {
		// Numeric settings are stored as strings; a value Integer.parseInt cannot parse throws
		// NumberFormatException out of this method.
		mSVPort = Integer.parseInt(mSharedPref.getString(
				getResources().getResourceEntryName(R.string.pref_smartview_port),
				getString(R.string.pref_smartview_port_default)
				)
		);
		mSVUrl  = mSharedPref.getString(
				getResources().getResourceEntryName(R.string.pref_smartview_url),
				getString(R.string.pref_smartview_url_default)
		);
		String curAdjProfile = mSharedPref.getString("pref_devset_nir_adjprofile", "-1");
		mCurAdjProfile = Integer.parseInt(curAdjProfile);

		mSVCommTimeout = Integer.parseInt(mSharedPref.getString(
				getResources().getResourceEntryName(R.string.pref_smartview_comtimeout),
				getString(R.string.pref_smartview_comtimeout_default)
				)
		);
		mSVConnectTimeout = Integer.parseInt(mSharedPref.getString(
				getResources().getResourceEntryName(R.string.pref_smartview_cominterval),
				getString(R.string.pref_smartview_cominterval_default)
				)
		);

		mSVTransIntervalMs = Integer.parseInt(mSharedPref.getString(
				getResources().getResourceEntryName(R.string.pref_smartview_transinterval_ms),
				getString(R.string.pref_smartview_transinterval_ms_default)
				)
		);

		mSWVersion = mSharedPref.getString(
				getResources().getResourceEntryName(R.string.pref_devset_swversion),
				"-"
		);

		mSVEnabled = mSharedPref.getBoolean(
				getResources().getResourceEntryName(R.string.pref_smartview_enabled),
				Boolean.parseBoolean(getString(R.string.pref_smartview_enabled_default))
		);

		// Sanity check: Override user input if needed :)
		if (mSVCommTimeout > 10 || mSVCommTimeout < 1) {
			mSVCommTimeout = 5; // Default value
			SharedPreferences.Editor editor  = mSharedPref.edit();
			editor.putString(
					getResources().getResourceEntryName(R.string.pref_smartview_comtimeout),
					Integer.toString(mSVCommTimeout)
			);
			editor.apply();
		}
	}

	/**
	 * Builds e.g. "Android V<app>;  FW V<fw> (<name>-<id>-<priority>-<group> / <queued
	 * count>-<ok|error> / profile:<n>)". An exception in the thread or database section leaves
	 * that section empty rather than failing, and the database section runs a fresh integrity
	 * check each call.
	 */
	private String genStationInfo(final Thread thread) {
		String threadInfo;
		String dbInfo = "";
		// Thread name - ID - Priority - Group Name
		try {
			long threadID = thread.getId();
			threadInfo = thread.getName() + "-" +
					threadID + "-" +
					thread.getPriority() + "-" +
					thread.getThreadGroup().getName();
		} catch (Exception e) {
			e.printStackTrace();
			threadInfo = "";
		}
		// DB upload count - DB integrity
		try {
			if (mDBMeasurement != null) {
				dbInfo = "" + mDBMeasurement.getNumberofOldestUpdateMeasValueSet();
				dbInfo += "-" + (mDBMeasurement.checkIntegrity() ? getResources().getString(android.R.string.ok) : getResources().getString(R.string.error));
			} else {
				dbInfo = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		String profInfo = "profile:" + mCurAdjProfile;
		String androidInfo = "Android V" + mAppVersionInfo + ";  ";
		String appInfo = androidInfo + "FW V" + mSWVersion;
		appInfo += " (" + threadInfo;
		appInfo += " / " + dbInfo;
		appInfo += " / " + profInfo;
		appInfo += ")";
		return appInfo;
	}



	/**
	 * Pushing is refused when any timing value is exactly zero, the URL is empty or the port is
	 * zero; startSVThread then leaves no thread running.
	 */
	private boolean checkSettings() {
		boolean ret = true;

		if (mSVCommTimeout == 0)
			ret = false;
		if (mSVConnectTimeout == 0)
			ret = false;
		if (mSVTransIntervalMs == 0)
			ret = false;
		if (mSVUrl.isEmpty())
			ret = false;
		if (mSVPort == 0)
			ret = false;
		return ret;
	}


	/**
	 * Without a push thread the message is reset to "not connected" whatever mConnected says. The
	 * data rate is bytes/s × 8 / 1024, e.g. 5000 B/s gives 39.06 kBit/s, and the volume is bytes /
	 * 1024. Formatting uses the default locale, so the decimal separator follows the device
	 * settings.
	 */
	public String getStatusMsg() {
		String ret;
		if (mConnected)
			ret = getResources().getString(R.string.status_connected_to);
		else
			ret = getResources().getString(R.string.status_not_connected);

		if (mSVPushThread != null) {
			ret += " \n" + mSVPushThread.getSocketStatus();
		} else {
			ret = getResources().getString(R.string.status_not_connected);
		}

		if (mDBMeasurement != null) {
			ret += "\n" + "Upload value count:" + mDBMeasurement.getNumberofOldestUpdateMeasValueSet();
			ret += "\n" + "Database integrity: " + (mDBIntegrityOK ? getResources().getString(android.R.string.ok) : getResources().getString(R.string.error));
			ret += "\n" + "DataRate: " + String.format(Locale.getDefault(),"%.2f", ((mStats.getCurDatarate()*8)/1024)) + "kBit/s";
			ret += "; " + String.format(Locale.getDefault(),"%.2f",        mStats.getCurSamplerate())               + "/s";
			ret += "; " + String.format(Locale.getDefault(),"%.0f",        mStats.getCurDBQueryAvg())               + "ms";
			ret += "; " + String.format(Locale.getDefault(),"%.0f",        mStats.getCurSVQueryAvg())               + "ms";
			ret += "\n" + "DataVolume: " + String.format(Locale.getDefault(),"%.2f",mStats.getOverallDataCount() / 1024) + "kB";
		}
		return ret;
	}

    /**
     * Called on the push thread; registered local receivers learn of the connection through
     * INTENT_SV_CONNECT.
     */
    private void handleSVConnect() {
        mConnected = true;
		mLocalBroadcastManager.sendBroadcast(new Intent(INTENT_SV_CONNECT));
    }

    private void handleSVDisconnect() {
        mConnected = false;
		mLocalBroadcastManager.sendBroadcast(new Intent(INTENT_SV_DISCONNECT));
    }

	@Override
	public void handleNetworkDisconnect() {
		stopSVThread();
	}

	@Override
	public void handleNetworkConnect() {
		startSVThread();
	}


	/**
	 * Does nothing when pushing is disabled. Any old thread is stopped first, and a new one starts
	 * only if checkSettings passes.
	 */
	private void startSVThread() {
		synchronized (mServiceLock) {
			if (mSVEnabled) {
				stopSVThread();            // Destroy thread if existing
				if (checkSettings()) {
					mSVPushThread = new SVPushThread(this);
					mSVPushThread.start();  // Start new thread
				}
			}
		}
	}

	/**
	 * The reference is dropped without waiting for the thread to end; the overridden interrupt()
	 * clears its run flag and closes its socket, which makes the thread leave its loop on its next
	 * blocking or checked operation.
	 */
	private void stopSVThread() {
		synchronized (mServiceLock) {
			if (mSVPushThread != null) {
				mSVPushThread.interrupt();
				mSVPushThread = null;
			}
		}
	}

	/**
	 * Returns true only when a complete response frame carries status 0, or status 0x11. skipCtr
	 * starts at 0, so the loop body runs once. The timeout in ms is one budget shared by both wait
	 * loops.
	 */
	private boolean SVQuery(Socket socket, SV_Request request, int timeout) throws IOException, InterruptedException {
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();

		// Query Loop
		boolean ret = false;
		int timeoutCtr = timeout;
		int skipCtr = 0;
		int bytesRead;

		while ((skipCtr >= 0) && (!ret)) {
			if (socket.isOutputShutdown() || socket.isInputShutdown()) {
				Log.e(TAG, "Socket In/Out stream shutdown!");
				return false;
			}
			if ((!socket.isConnected()) || socket.isClosed()) {
				Log.e(TAG, "Socket connection lost");
				return false;
			}
			// Leftover input is discarded before sending so the bytes read next belong to this
			// request's response.
			if (is.available() > 0) {
				is.skip(is.available());
			}
			// Send request
			Arrays.fill(mByInBuf, (byte)0);
			os.write(request.RawFrame());
			os.flush();
			// Wait for first 7 bytes of response
			while (is.available() < 7 && timeoutCtr > 0 && (socket.isConnected()) && (!socket.isClosed())) {
				final int d = 100;
				timeoutCtr -= d;
				Thread.sleep(d);
			}
			// Evaluate response
			if (timeoutCtr > 0) {
				bytesRead = is.read(mByInBuf, 0, 7);
			} else {
				Log.e(TAG, "Timeout waiting for response [1] (" + socket.isConnected() + ") ");
				bytesRead = -1;
			}

			if (bytesRead != -1) {
				// Frames whose first byte is not 0x01 or whose byte 6 exceeds 250 leave ret false;
				// with the single pass, SVQuery then returns false.
				if ((mByInBuf[0] == 0x01) && ((mByInBuf[6] & 0xFF) <=250)) {
					int minResponseLength;
					int iData;
					int iStatus;
					// Byte 1 selects the header layout: 0x10 has a one-byte length at index 6,
					// payload from 7 and status at 10; any other value has a two-byte
					// little-endian length at 6..7, command from 8 and status at 10.
					if (mByInBuf[1] == 0x10) {
						minResponseLength = mByInBuf[6] & 0xFF;     // 1 byte length field
						iData = 7;
						iStatus = 10;
					} else {
						is.read(mByInBuf, 7, 1);                    // 2nd length byte, not read yet
						ByteBuffer bb = ByteBuffer.wrap(new byte[]{mByInBuf[6], mByInBuf[7]});
						bb.order(ByteOrder.LITTLE_ENDIAN);
						minResponseLength = bb.getShort() - 1;      // 2 byte length field; index 7 is read
						iData = 8;
						iStatus = 10;
					}
					// Wait for the rest of the frame from index 7, the length field plus 5 bytes, e.g.
					// a length of 4 waits until 9 bytes are available (8 once index 7 is read).
					minResponseLength += 5;
					while (is.available() < minResponseLength && (timeoutCtr > 0) && (socket.isConnected()) && (!socket.isClosed())) {
						final int d = 10;
						timeoutCtr-=d;
						Thread.sleep(d);
					}
					if (timeoutCtr > 0) {
						// Reads what is available, capped to the room left in the 128-byte buffer
						// (121 bytes from index 7, 120 from index 8); the status byte is always
						// taken from index 10.
						bytesRead = is.read(mByInBuf, iData, (Math.min(is.available(), mByInBuf.length - iData)));
						if ((bytesRead != -1) && (mByInBuf[iStatus] == 0)) {
							ret = true;
						} else {
							Log.e(TAG, "Pushing measure data failed! (Status: " + mByInBuf[iStatus] + ")");
							// Status 0x11 also counts as accepted, so the caller deletes the set
							// instead of reconnecting.
							ret = (mByInBuf[iStatus] == 0x11);
						}
					} else {
						Log.e(TAG, "Timeout waiting for response [2] (" + socket.isConnected() + ") ");
						ret = false;
					}
				} else {
					Log.e(TAG, "Sanity check on raw frame failed! Skipping...");
				}
			}
			skipCtr--;
		}
		return ret;
	}

	/**
	 * Returned by onBind so clients in the same process can call getStatusMsg directly.
	 */
	public class ServicePushSmartViewBinder extends Binder {
		public ServicePushSmartView getService() { return ServicePushSmartView.this; }
	}

	/**
	 * Holds the service weakly so a registered receiver does not keep it alive. A channel list
	 * change only raises mTrigChannelUpdate, and the push thread sends a new sensor configuration
	 * before its next upload.
	 */
	private static class MyLocalBroadcastReceiver extends BroadcastReceiver {

		private final WeakReference<ServicePushSmartView> mService;

		public MyLocalBroadcastReceiver(ServicePushSmartView s) {
			mService = new WeakReference<>(s);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ServicePushSmartView service = mService.get();
			if (service == null) return;

			if ("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED".equals(intent.getAction())) {
				service.mTrigChannelUpdate = true;
			}
		}
	}


	/**
	 * Static with a weak service reference, so the thread does not pin the service through an
	 * implicit outer reference.
	 */
	private static class SVPushThread extends Thread {

		/**
		 * Counted in uploaded value sets, not milliseconds.
		 */
		static final int CHECK_DB_INTEGRITY_INTERVAL = 1000;
		private Socket mSocket = null;
		private boolean mRunning = true;
		private final WeakReference<ServicePushSmartView> mService;

		SVPushThread(final ServicePushSmartView s) {
			mService = new WeakReference<>(s);
		}

		/**
		 * Any previous socket is closed first. Timeouts are configured in seconds and converted to
		 * ms, and a failed host lookup or connect throws an IOException that run catches, pausing
		 * 1 s before retrying.
		 */
		private void openSocket() throws IOException {
			final ServicePushSmartView service = mService.get();  // Weak reference
			closeSocket();
			mSocket = new Socket();
			mSocket.setSoTimeout(service.mSVCommTimeout * 1000);
			mSocket.setKeepAlive(true);
			mSocket.setTcpNoDelay(true);
			mSocket.connect(new InetSocketAddress(InetAddress.getByName(service.mSVUrl), service.mSVPort), (service.mSVConnectTimeout * 1000));
		}


		private void closeSocket() {
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException ignored) {
				}
			}
			// Cleared so getSocketStatus reports "<n.a.>" once the socket is closed.
			mSocket = null;
		}

		@Override
		public void interrupt() {
			mRunning = false; // Stop loop
			closeSocket();
			super.interrupt();
		}

		@Override
		public void run() {
			UploadMeasValueSet valueSet;
			final ServicePushSmartView service = mService.get();
			// Priority 4 is just below Thread.NORM_PRIORITY (5).
			setPriority(4);
			// 0 forces a sensor configuration before the first upload; the value survives
			// reconnects because it lives outside the outer loop.
			int curStationId = 0;

			// Database statistics
			int updateCnt = 0;
			long dbQueryMs = 0;
			long svQueryMs = 0;

			SV_Request request = null;

			// interrupt() clears mRunning; any exception in a pass is logged, told as a disconnect
			// and followed by a 1 s pause before reconnecting.
			while (mRunning) {
				try {
					openSocket();
					if (mSocket.isConnected()) {
						service.handleSVConnect();

						// Process MeasValueSet from database and send to SmartView
						while (mSocket.isConnected()) {
							boolean bTrigSampledGarbageCollection = false;

							// Read from DB
							dbQueryMs = System.currentTimeMillis();
							valueSet = service.mDBMeasurement.getOldestUploadMeasValueSet();

							if ((valueSet != null) && (valueSet.MeasValues.size() > 0)) {
								dbQueryMs = System.currentTimeMillis() - dbQueryMs;

								// New station upload needed?
								if (
									(curStationId==0                ) ||
									(curStationId!=valueSet.Station ) ||
									(service.mTrigChannelUpdate     )
								) {
									curStationId = valueSet.Station;
									service.mTrigChannelUpdate = false;
									// Sets for station 0 are deleted without any frame sent;
									// curStationId stays 0, so the next set triggers the
									// configuration check again.
									if (curStationId==0) {
										service.mDBMeasurement.delOldestUploadMeasValueSet(valueSet,false);
										continue;
									}
									// Query Loop
									{
										// The configuration lists the station's enabled channels
										// and carries genStationInfo built on this thread.
										request = SV_Request.Gen_SensorConfig(
												MeasChannel.toArrayList(
														service.mDBMeasurement.getMeasChannels(
																curStationId,
																0,
																DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
																DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
																DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL
														)
												),
												curStationId,
												service.genStationInfo(Thread.currentThread())
										);

										boolean accepted = service.SVQuery(mSocket, request, (service.mSVCommTimeout * 1000));
										if (!accepted) {
											throw new IOException("Writing channel configuration for station " + curStationId + " failed");
										}
									}
								}

								// Sets without a valid location are never sent but keep accepted
								// true, so they are still removed from the queue.
								boolean accepted = true;
								//  Location valid? Send data...else just remove the set from the upload queue
								if (valueSet.Meta.LocationValid) {
									// Parse measurement values and generate request
									request = SV_Request.Gen_MeasData(valueSet);

									// Query Loop
									svQueryMs = System.currentTimeMillis();
									accepted = service.SVQuery(mSocket, request, (service.mSVCommTimeout * 1000));
									svQueryMs = System.currentTimeMillis() - svQueryMs;

								}

								if (accepted) {
									if(!service.mDBMeasurement.delOldestUploadMeasValueSet(valueSet, false)) {
										Log.e(TAG, "Could not update uploaded flag!");
									}
								} else {
									throw new IOException("Puhsing MeasValueSet failed");
								}

								// Update statistics
								service.mStats.update(request.RawFrame().length, dbQueryMs, svQueryMs);

								// Maintenance tasks
								updateCnt++;
								// Every 50th upload checks whether garbage collection is due; it
								// then runs after this set has been handled.
								if (((updateCnt % 50)==0) && service.mDBMeasurement.gcCheck()) {
									// Clean up database (upload and delete data after restart)
									bTrigSampledGarbageCollection = true;
								}

								if ((updateCnt % CHECK_DB_INTEGRITY_INTERVAL) == 0) {
									service.mDBIntegrityOK = service.mDBMeasurement.checkIntegrity();
								}

							} else {
								// With an empty queue, due garbage collection runs after a 1 s
								// pause; otherwise the thread idles for the connect timeout in
								// seconds before querying again.
								if (service.mDBMeasurement.gcCheck()) {
									// Clean up database upload and delete after upload
									bTrigSampledGarbageCollection = true;
									Thread.sleep(1000);
								} else {
									// We have no data yet. Sleep and wait for DB update
									Thread.sleep(service.mSVConnectTimeout * 1000);
								}
							}
							if (bTrigSampledGarbageCollection) {
								service.mDBMeasurement.gcMeasValues(false, true);
							}
						}
					} else {
						try {
							Thread.sleep(service.mSVConnectTimeout * 1000);
						} catch (InterruptedException e) {
							// No-op
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Socket Exception ("+e+")");
					e.printStackTrace();
					service.handleSVDisconnect();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// No-op
					}
				}
			}
			// Close socket
			closeSocket();
			service.handleSVDisconnect();
		}


		/**
		 * Called from the service's getStatusMsg; shows Socket.toString() of the current socket.
		 */
		String getSocketStatus() {
			return mSocket != null ? mSocket.toString() : "<n.a.>";
		}
	}


	/**
	 * Accumulates upload counts between evaluations and publishes rates and averages per window;
	 * the overall byte count is never reset.
	 */
	private static class SVStatistics {

		private int mReadData = 0;
		private int mReadDataOverall = 0; // Read data in byte
		private int mNumSamples = 0;
		private int mDBQueryTimeMS = 0;
		private int mSVQueryTimeMS = 0;

		private float mCurDatarate = 0f;
		private float mCurSamplerate = 0f;
		private float mCurSVQueryAvg = 0f;
		private float mCurDBQueryAvg = 0f;

		private final long mTargetIntervalMS;
		private long mLastMeasTime;

		/**
		 * Example: 5 s gives a 5000 ms target window.
		 */
		SVStatistics(int uploadIntervalS) {
			mLastMeasTime = System.currentTimeMillis();
			mTargetIntervalMS = uploadIntervalS * 1000;
		}

		void update(final int readData, final long dbQueryMs, final long svQueryMs) {
			mReadData += readData;
			mReadDataOverall += readData;
			mDBQueryTimeMS += dbQueryMs;
			mSVQueryTimeMS += svQueryMs;
			mNumSamples++;
			eval();
		}

		/**
		 * Runs only from update, so published values stay frozen while no uploads happen. Example:
		 * after 5200 ms with 26000 bytes and 13 samples, the data rate is 5000 B/s and the sample
		 * rate is 2.5/s.
		 */
		private void eval() {
			long curTimeDiff = System.currentTimeMillis() - mLastMeasTime;
			if (curTimeDiff > mTargetIntervalMS) {
				mCurDatarate = (float) (mReadData*1000) / curTimeDiff;
				mCurSamplerate = (float) (mNumSamples*1000) / curTimeDiff;
				mCurSVQueryAvg = (float) mSVQueryTimeMS / mNumSamples;
				mCurDBQueryAvg = (float) mDBQueryTimeMS / mNumSamples;
				mReadData = 0;
				mSVQueryTimeMS = 0;
				mDBQueryTimeMS = 0;
				mNumSamples = 0;
				mLastMeasTime = System.currentTimeMillis();
			}
		}

		float getCurDatarate() {
			return mCurDatarate;
		}

		float getCurSamplerate() { return mCurSamplerate; }

		float getCurDBQueryAvg() { return mCurDBQueryAvg; }

		float getCurSVQueryAvg() { return mCurSVQueryAvg; }

		/**
		 * Total bytes since the service was created, returned as float for the kB division in
		 * getStatusMsg.
		 */
		float getOverallDataCount() {
			return mReadDataOverall;
		}

	}
}
