package raldavex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * On each connectivity broadcast it is registered for, asks ConnectivityManager whether a network
 * is up and tells its listener handleNetworkConnect or handleNetworkDisconnect.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Told of each connectivity change, on the thread the broadcast arrives on (the main thread).
     */
    public interface INetworkChanged {
        void handleNetworkConnect();

        void handleNetworkDisconnect();
    }

    private final INetworkChanged mListener;

    public NetworkStateReceiver(INetworkChanged listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null) {
            return;
        }
        if (isNetworkUp(context)) {
            mListener.handleNetworkConnect();
        } else {
            mListener.handleNetworkDisconnect();
        }
    }

    /**
     * Active network info is deprecated on new APIs but still answers on all of them (and under
     * Robolectric), so one path serves all.
     */
    @SuppressWarnings("deprecation")
    private static boolean isNetworkUp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
