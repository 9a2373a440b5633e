package raldavex.utils;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that passes a click on to onItemClicked only if the last passed click
 * lies at least the given milliseconds back; clicks in between are dropped (no double dialogs).
 */
public abstract class OneShotItemClickListener implements AdapterView.OnItemClickListener {
    private final long mIntervalMs;
    private long mLastClickTime = -1;

    public OneShotItemClickListener(long intervalMs) {
        mIntervalMs = intervalMs;
    }

    public abstract void onItemClicked(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.uptimeMillis();
        if (mLastClickTime >= 0 && now - mLastClickTime < mIntervalMs) {
            return;
        }
        mLastClickTime = now;
        onItemClicked(parent, view, position, id);
    }
}
