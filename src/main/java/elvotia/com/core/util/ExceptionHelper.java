/*
 * Gives null-safe exception messages and the current call stack as text, returning an empty string
 * when either is unavailable.
 */
package elvotia.com.core.util;

import android.util.Log;

public class ExceptionHelper {

    public static String getMessage(Throwable e) {
        if (e != null && e.getMessage() != null) {
            return e.getMessage();
        }
        return "";
    }

    public static String buildStackTrace() {
        String message = "";
        try {
            // A fresh exception captures the caller's stack.
            message = Log.getStackTraceString(new Exception());
        } catch (Exception e) {
        }
        return message;
    }
}
