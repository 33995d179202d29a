/*
 * Final checked exception with a message; sendSubmission catches it on plain updates and sends a
 * broadcast instead.
 */
package com.elvotia.core.api.exception;

public final class ItemMissingException extends Exception {

    public ItemMissingException(String message) {
        super(message);
    }
}
