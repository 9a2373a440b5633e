package raldavex.utils;

import android.content.Context;

import raldavex.app.marwisapp.R;

/**
 * Small helpers shared by the screens: version texts and channel icons by name.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * A device or firmware version number as text: the plain decimal number, e.g. 39 gives "39".
     * parseVersionString reads it back.
     */
    public static String getVersionString(int version) {
        return Integer.toString(version);
    }

    /**
     * The number of a text made by getVersionString (leading and trailing blanks allowed), or -1
     * when the text holds none.
     */
    public static int parseVersionString(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The id of the app's drawable with the given name (e.g. "ic_ch_temperature"), or
     * R.drawable.ic_ch_unknown for an empty or unknown name.
     */
    public static int getAndroidDrawableID(Context context, String name) {
        if (context == null || name == null || name.isEmpty()) {
            return R.drawable.ic_ch_unknown;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.ic_ch_unknown;
    }
}
