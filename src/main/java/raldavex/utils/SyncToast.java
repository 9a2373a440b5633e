package raldavex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast on the main thread, whichever thread calls it.
 */
public final class SyncToast {

    private SyncToast() {
    }

    /**
     * Shows text for duration (Toast.LENGTH_SHORT or LENGTH_LONG). Called on the main thread the
     * toast shows at once, otherwise it is posted to the main looper.
     */
    public static void showToast(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = () -> Toast.makeText(appContext, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
