/*
 * Service failure built from a cause or a message; getErrorCode always returns the fixed string
 * held in INVALID_USER_EXCEPTION_CODE.
 */
package com.elvotia.core.api.exception;

public class InternalErrorException extends ServiceException {

    public static final String INVALID_USER_EXCEPTION_CODE = "InternalErrorException";

    public InternalErrorException(Exception e) {
        super(e);
    }


    public InternalErrorException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return INVALID_USER_EXCEPTION_CODE;
    }


}
