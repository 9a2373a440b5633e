/*
 * Keeps the message and indeterminate flag in fields so the setters work before and after the
 * dialog exists: each stores the value and, while the view is live, pushes it to the widget.
 * onCreateDialog first restores both fields from saved state, then builds the widgets from them.
 * onDestroyView drops the widget references, so later setters only update the fields.
 */
package raldavex.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A progress dialog as a DialogFragment: an AlertDialog holding a spinning ProgressBar and a
 * message, both built in code. Set the message and mode before show(FragmentManager).
 */
public class RaldavexProgressDialog extends DialogFragment {
    /**
     * Also used as the fragment tag by show(FragmentManager).
     */
    private static final String TAG = "RaldavexProgressDialog";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_INDETERMINATE = "indeterminate";

    /**
     * Defaults used when show runs without the setters being called.
     */
    private CharSequence mMessage = "";
    private boolean mIndeterminate = true;
    private TextView mMessageView;
    private ProgressBar mProgressBar;

    public void setMessage(CharSequence message) {
        mMessage = message;
        // Null until onCreateDialog has built the view, and again after onDestroyView.
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (mProgressBar != null) {
            mProgressBar.setIndeterminate(indeterminate);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    /**
     * Dismisses even after the activity saved its state (the callers dismiss from broadcasts).
     */
    @Override
    public void dismiss() {
        // Once state is saved, this removal is not recorded, so a recreated activity may show the
        // dialog again.
        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current field value is the fallback when the key is absent.
            mMessage = savedInstanceState.getCharSequence(KEY_MESSAGE, mMessage);
            mIndeterminate = savedInstanceState.getBoolean(KEY_INDETERMINATE, mIndeterminate);
        }
        // 16 dp in pixels; e.g. density 2 gives 32.
        int pad = (int) (16 * requireContext().getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        mProgressBar = new ProgressBar(requireContext());
        mProgressBar.setIndeterminate(mIndeterminate);
        layout.addView(mProgressBar);

        mMessageView = new TextView(requireContext());
        mMessageView.setPadding(pad, 0, 0, 0);
        mMessageView.setText(mMessage);
        layout.addView(mMessageView);

        // The dialog carries only the custom layout, with no title or buttons.
        return new AlertDialog.Builder(requireContext()).setView(layout).create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(KEY_MESSAGE, mMessage);
        outState.putBoolean(KEY_INDETERMINATE, mIndeterminate);
    }

    @Override
    public void onDestroyView() {
        mMessageView = null;
        mProgressBar = null;
        super.onDestroyView();
    }
}
