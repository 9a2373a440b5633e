/*
 * Tracks the binding to ServicePushSmartView for one activity, which is held only weakly. On
 * connection the binder is cast to ServicePushSmartView.ServicePushSmartViewBinder, and its
 * service is kept and marked bound; if the activity is already gone, the connection is ignored and
 * isBound stays false.
 */
package raldavex.app.marwisapp.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import raldavex.app.marwisapp.ActivityMarwisApp;

public class SmartViewServiceConnection implements ServiceConnection {
    private ServicePushSmartView mService;
    private boolean mIsBound = false;
    private final WeakReference<ActivityMarwisApp> mActivity;


    /**
     * Do not hold reference to Activity to prevent memory leaks
     */
    public SmartViewServiceConnection(ActivityMarwisApp activity) {
        mActivity = new WeakReference<>(activity);
    }

    public boolean isBound() {
        return mIsBound;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        if (mActivity.get() == null) return;
        mService = ((ServicePushSmartView.ServicePushSmartViewBinder)service).getService();
        mIsBound = true;
    }

    public void onServiceDisconnected(ComponentName className) {
        // mService is left in place, so getService still returns the last instance; isBound is
        // what reports the loss.
        mIsBound = false;
    }

    public ServicePushSmartView getService() {
        return mService;
    }
}
