/*
 * Service exception for an invalid user, built from a message or a wrapped cause, and always
 * reporting the same fixed error code string.
 */
package elvotia.com.core.service.exception;

public class InvalidUserException extends ServiceException {
    public static final String INVALID_USER_EXCEPTION_CODE = "InvalidUserException";
    
    public InvalidUserException(Exception ex) {
        super(ex);
    }

    public InvalidUserException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return INVALID_USER_EXCEPTION_CODE;
    }
}
