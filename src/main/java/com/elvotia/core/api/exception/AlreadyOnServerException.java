/*
 * Service failure for content already on the server. The status-code constructor uses the code as
 * the message and keeps the reply body for getResponse; otherwise getResponse returns null.
 */
package com.elvotia.core.api.exception;

public class AlreadyOnServerException extends ServiceException {

    private String response = null;

    public AlreadyOnServerException(String message) {
        super(message);
    }

    public String getResponse() {
        return response;
    }

    public AlreadyOnServerException(final int statusCode, final String s) {
        super(String.valueOf(statusCode));
        this.response = s;
    }
}
