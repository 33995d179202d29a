/*
 * Base exception for service failures, built from a cause or a message. When there is a cause,
 * getMessage reports the cause's message instead of its own, or the cause's toString when that
 * message is null or empty.
 */
package com.elvotia.core.api.exception;

import android.text.TextUtils;

public class ServiceException extends Exception {

    public ServiceException(Exception e) {
        super(e);
    }

    @Override
    public String getMessage() {
        if (getCause() == null) {
            return super.getMessage();
        } else {
            String message = getCause().getMessage();
            if (TextUtils.isEmpty(message)){
                message = getCause().toString();
            }
            return message;
        }
    }

    public ServiceException(String message) {
        super(message);
    }
}
