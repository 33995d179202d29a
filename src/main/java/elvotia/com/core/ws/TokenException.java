/*
 * Signals an HTTP 400 or 401 reply to the web service client.
 */
package elvotia.com.core.ws;

public class TokenException extends Exception {
    public TokenException() {}
}
