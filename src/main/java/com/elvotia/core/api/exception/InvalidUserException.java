/*
 * Service failure for an invalid user, built from a cause or a message; getErrorCode always
 * returns its fixed code constant.
 */
package com.elvotia.core.api.exception;

public class InvalidUserException extends ServiceException {


    public static final String INVALID_USER_EXCEPTION_CODE = "InvalidUserException";

    public InvalidUserException(Exception e) {
        super(e);
    }

    public InvalidUserException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return INVALID_USER_EXCEPTION_CODE;
    }


}
