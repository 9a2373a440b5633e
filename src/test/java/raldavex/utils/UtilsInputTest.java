/*
 * Robolectric tests of two input helpers. OneShotItemClickListener passes a click on to
 * onItemClicked only if it is not within the time window of an earlier click.
 * EditTextPreferenceShowSummary's change check refuses text that is not a number within
 * setMinMax's bounds, and its summary shows the stored text.
 */
package raldavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Input guards of the helpers: the one-shot click window and the preference's allowed range.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsInputTest {

    @Test
    public void oneShotItemClickListenerDropsSecondClickWithinWindow() {
        List<Integer> clicked = new ArrayList<>();
        OneShotItemClickListener listener = new OneShotItemClickListener(1000) {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        };
        listener.onItemClick(null, null, 1, 1);
        SystemClock.sleep(10); // Robolectric's clock: advances without waiting
        // Click 2 comes 10 ms after click 1, inside the 1000 ms window; click 3 comes 1510 ms
        // after click 1, outside it.
        listener.onItemClick(null, null, 2, 2);
        SystemClock.sleep(1500);
        listener.onItemClick(null, null, 3, 3);

        assertEquals(List.of(1, 3), clicked);
    }

    @Test
    public void editTextPreferenceRefusesInputOutsideMinMax() {
        Context context = RuntimeEnvironment.getApplication();
        EditTextPreferenceShowSummary pref = new EditTextPreferenceShowSummary(context, null);
        pref.setMinMax(100, 1000);

        // Both bounds are inclusive: 100 and 1000 pass while 99 and 1001 do not, and non-numeric
        // text is refused.
        assertFalse(pref.callChangeListener("99"));
        assertFalse(pref.callChangeListener("1001"));
        assertFalse(pref.callChangeListener("abc"));
        assertTrue(pref.callChangeListener("100"));
        assertTrue(pref.callChangeListener("1000"));

        // setText bypasses the change check; the summary then shows the stored text.
        pref.setText("500");
        assertEquals("500", pref.getSummary().toString());
    }
}
