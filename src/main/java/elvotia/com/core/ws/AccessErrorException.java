package elvotia.com.core.ws;

/**
 * Thrown by ElvotiaHttpClient.send when the server answers HTTP 403.
 */
public class AccessErrorException extends Exception{
    public AccessErrorException() {
    }
}
