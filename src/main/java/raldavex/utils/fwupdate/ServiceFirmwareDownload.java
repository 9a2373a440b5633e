/*
 * Resolves the list URL from a preference, falling back to the intent's default, appends the list
 * name from the intent, and reads the device's firmware version from another preference. Each
 * start command runs the network read and line parsing on its own new thread; the newest entry is
 * compared with the device version and broadcast locally, and that thread calls stopSelf with its
 * own start id. A missing URL or list name stops the service at once without starting a thread.
 */
package raldavex.utils.fwupdate;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import raldavex.app.marwisapp.R;
import raldavex.utils.Utils;

/**
 * Fetches the firmware list from the update URL on a worker thread, takes its newest entry and
 * answers with the local broadcast INTENT_FW_AVAILABLE (FW_FILEINFO, and FW_ACKNOWLEDGED = the
 * device's firmware is not older), then stops itself. A failed fetch sends nothing.
 */
public class ServiceFirmwareDownload extends Service {
    private static final String TAG = "ServiceFirmwareDownload";

    public static final String EXTRA_FW_DEFAULT_URL = "raldavex.utils.fwupdate.intent.extra.FW_DEFAULT_URL";
    public static final String EXTRA_FW_BASE_LIST_NAME = "raldavex.utils.fwupdate.intent.extra.FW_BASE_LIST_NAME";
    public static final String INTENT_FW_AVAILABLE = "raldavex.utils.fwupdate.intent.action.INTENT_FW_AVAILABLE";
    public static final String EXTRA_FW_FILEINFO = "raldavex.utils.fwupdate.intent.extra.FW_FILEINFO";
    public static final String EXTRA_FW_ACKNOWLEDGED = "raldavex.utils.fwupdate.intent.extra.FW_ACKNOWLEDGED";

    /**
     * Used for both connecting and reading.
     */
    private static final int TIMEOUT_MS = 5000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String url = prefs.getString("pref_fwupdate_url", getString(R.string.pref_fwupdate_url_default));
        // The intent's default is only used when the preference is empty or blank.
        if ((url == null || url.trim().isEmpty()) && intent != null) {
            url = intent.getStringExtra(EXTRA_FW_DEFAULT_URL);
        }
        String listName = intent != null ? intent.getStringExtra(EXTRA_FW_BASE_LIST_NAME) : null;
        // An absent or unparsable version gives -1, so any listed version of 0 or more sends
        // FW_ACKNOWLEDGED false.
        int deviceVersion = Utils.parseVersionString(prefs.getString("pref_devset_swversion", null));

        if (url == null || url.trim().isEmpty() || listName == null) {
            // stopSelf with the start id only stops the service when no newer start has arrived
            // since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Joins with exactly one slash; e.g. base/fw and list.txt give base/fw/list.txt, as does
        // base/fw/.
        final String listUrl = url.trim() + (url.trim().endsWith("/") ? "" : "/") + listName;
        new Thread(() -> {
            try {
                FirmwareFileInformation newest = fetchNewest(listUrl);
                if (newest != null) {
                    Intent answer = new Intent(INTENT_FW_AVAILABLE);
                    answer.putExtra(EXTRA_FW_FILEINFO, newest);
                    // True when the device is at or above the newest entry; e.g. device 39 against
                    // 39 gives true, device 38 gives false.
                    answer.putExtra(EXTRA_FW_ACKNOWLEDGED, deviceVersion >= newest.SWVersion);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(answer);
                } else {
                    Log.w(TAG, "No firmware entry in " + listUrl);
                }
            } catch (IOException e) {
                Log.e(TAG, "Reading " + listUrl + " failed: " + e);
            } finally {
                // In finally, so the service stops after success, an empty list or an error alike.
                stopSelf(startId);
            }
        }, TAG).start();
        // Not restarted by the system if killed while the thread runs.
        return START_NOT_STICKY;
    }

    /**
     * The entry with the highest version of the list, or null if it holds none.
     */
    private static FirmwareFileInformation fetchNewest(String listUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(listUrl).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        try {
            // A non-200 answer is turned into an IOException and only logged by the caller.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            FirmwareFileInformation newest = null;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    FirmwareFileInformation info = FirmwareFileInformation.fromListLine(line);
                    // Strictly greater, so among equal versions the first line wins; lines that
                    // fromListLine rejects are skipped.
                    if (info != null && (newest == null || info.SWVersion > newest.SWVersion)) {
                        newest = info;
                    }
                }
            }
            return newest;
        } finally {
            // Disconnects in finally, whether parsing succeeded or threw.
            con.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
