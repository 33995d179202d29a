/*
 * Base service exception whose getMessage prefers the wrapped cause's message over its own, so
 * wrapping exceptions surface the underlying text.
 */
package elvotia.com.core.service.exception;

import android.text.TextUtils;

public class ServiceException extends Exception {

    public ServiceException(Throwable e) {
        super(e);
    }

    public ServiceException(Exception ex) {
        super(ex);
    }

    public ServiceException(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        if (this.getCause() != null) {
            String message = this.getCause().getMessage();
            // TextUtils.isEmpty treats null and "" alike, so a cause without a message still
            // yields text via toString.
            if (TextUtils.isEmpty(message)) {
                return this.getCause().toString();
            }
            return message;
        } else {
            return super.getMessage();
        }
    }
}
