package raldavex.utils;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.EditTextPreference;

import raldavex.app.marwisapp.R;

/**
 * An EditTextPreference that shows its text as summary. After setMinMax only whole numbers in
 * that range are accepted from the dialog; anything else is refused with a toast.
 */
public class EditTextPreferenceShowSummary extends EditTextPreference {
    private boolean mHasRange = false;
    private int mMin;
    private int mMax;

    public EditTextPreferenceShowSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Limits user input to min..max (inclusive) and switches the dialog's field to number input.
     * Values set through setText are not checked.
     */
    public void setMinMax(int min, int max) {
        mHasRange = true;
        mMin = min;
        mMax = max;
        setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)));
    }

    /**
     * The dialog stores a new text only when this returns true.
     */
    @Override
    public boolean callChangeListener(Object newValue) {
        if (mHasRange && !isInRange(newValue)) {
            SyncToast.showToast(getContext(),
                    getContext().getString(R.string.msg_value_out_of_range, mMin, mMax), Toast.LENGTH_LONG);
            return false;
        }
        return super.callChangeListener(newValue);
    }

    private boolean isInRange(Object value) {
        try {
            long v = Long.parseLong(String.valueOf(value).trim());
            return v >= mMin && v <= mMax;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public CharSequence getSummary() {
        String text = getText();
        return TextUtils.isEmpty(text) ? super.getSummary() : text;
    }
}
