/*
 * Turns an exception into a user-facing message, preferring network-specific strings from the app
 * resources over the raw exception text.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.text.TextUtils;

import elvotia.com.core.R;

import java.net.SocketException;
import java.net.UnknownHostException;

public class ExceptionMessageConverter {

    public static String getHumanReadableMessage(Context ctx, Throwable e) {
        Throwable cause = e;
        // Walks to the innermost cause so that a wrapped network error is still recognized.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof UnknownHostException) {
            return ctx.getResources().getString(R.string.error_unknown_host, getExceptionMessage(cause));
        } else if (cause instanceof SocketException) {
            return ctx.getResources().getString(R.string.error_socket);
        } else if (!NetworkHelper.isConnected(ctx)) {
            return ctx.getResources().getString(R.string.error_socket);
        }
        // The fallback uses the outer exception's message, not the root cause's.
        return getExceptionMessage(e);
    }

    public static String getExceptionMessage(Throwable e) {
        // Tries the localized message first, then the plain message, then toString.
        String msg = e.getLocalizedMessage();
        if (TextUtils.isEmpty(msg)) {
            msg = e.getMessage();
            if (TextUtils.isEmpty(msg)) {
                msg = e.toString();
            }
        }
        return msg;
    }
}
