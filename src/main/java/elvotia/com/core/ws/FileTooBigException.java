/*
 * Signals that the server refused an upload with HTTP 413.
 */
package elvotia.com.core.ws;

public class FileTooBigException extends Exception {

    public FileTooBigException() {
        super();
    }
}
