/*
 * Service exception with a fixed error code string, built either from a message or from a wrapped
 * cause whose message then wins.
 */
package elvotia.com.core.service.exception;

public class InternalErrorException extends ServiceException {
    public static final String INVALID_USER_EXCEPTION_CODE = "InternalErrorException";

    public InternalErrorException(Exception ex) {
        super(ex);
    }

    public InternalErrorException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return INVALID_USER_EXCEPTION_CODE;
    }
}
