/*
 * Starts the system vibrator for a fixed duration, or for an on/off pattern repeated from index
 * repeat. Any exception, such as a missing vibrator service or permission, is silently ignored.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrateHelper {

    public static void vibrate(Context context, long milliseconds) {
        // Vibrate
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
        } catch (Exception e) { }
    }

    public static void vibrate(Context context, long[] pattern, int repeat) {
        // Vibrate
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, repeat);
        } catch (Exception e) { }
    }

}
