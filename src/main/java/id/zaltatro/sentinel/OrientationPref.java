/*
 * Keeps the screen orientation choice as an int from 0 to 2 in its own preferences file and turns
 * it into the requested orientation of an activity. cycle advances and saves the value, then calls
 * apply, which reads it back; label gives matching display text. apply and label both treat any
 * value other than 1 or 2 as automatic.
 */
package id.zaltatro.sentinel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * Preferensi orientasi layar.
 *
 * 0 = Otomatis (mengikuti sensor putar)
 * 1 = Lanskap
 * 2 = Potret
 *
 * Disimpan di SharedPreferences terpisah ("sentinel_ui").
 */
final class OrientationPref {
    private static final String PREFS = "sentinel_ui";
    private static final String KEY = "orientation";

    static final int AUTO = 0;
    static final int LANDSCAPE = 1;
    static final int PORTRAIT = 2;

    private OrientationPref() {}

    static int get(Context ctx) {
        // Returns AUTO when nothing has been saved yet.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, AUTO);
    }

    /** Maju ke mode berikutnya (Auto -> Lanskap -> Potret -> Auto), simpan, lalu terapkan. */
    static int cycle(Activity activity) {
        // The modulo wraps the cycle: PORTRAIT 2 gives (2+1)%3 = 0, which is AUTO.
        int next = (get(activity) + 1) % 3;
        // apply() updates the in-memory preferences immediately, so the get inside apply(activity)
        // on the next line already sees the new value.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, next).apply();
        apply(activity);
        return next;
    }

    static void apply(Activity activity) {
        switch (get(activity)) {
            case LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                // FULL_USER follows the sensor in every direction while still respecting the
                // user's rotation lock.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    static String label(Context ctx) {
        switch (get(ctx)) {
            case LANDSCAPE: return "Layar: Lanskap";
            case PORTRAIT: return "Layar: Potret";
            default: return "Layar: Otomatis";
        }
    }
}
