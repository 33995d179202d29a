/*
 * Checked exception with no message or fields; the remote API methods declare it.
 */
package com.elvotia.core.api.exception;

public class AccessErrorException extends Exception {
}
