/*
 * Exception reporting a fixed error code when an operation has no effect; it extends the
 * ServiceException imported from com.elvotia.core.api.exception.
 */
package elvotia.com.core.service.exception;

import com.elvotia.core.api.exception.ServiceException;

public class NoEffectException extends ServiceException {

    public static final String NO_EFFECT_EXCEPTION_CODE = "NoEffectException";

    public NoEffectException(Exception ex) {
        super(ex);
    }

    public NoEffectException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return NO_EFFECT_EXCEPTION_CODE;
    }
}
