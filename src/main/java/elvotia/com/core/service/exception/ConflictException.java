/*
 * Signals a service conflict; the code-and-JSON constructor uses the request code as the message
 * and keeps the raw response, otherwise null.
 */
package elvotia.com.core.service.exception;

public class ConflictException extends ServiceException {

    private String response;

    public ConflictException(String message) {
        super(message);
    }

    public ConflictException(int reqCode, String jsonResponse) {
        super(String.valueOf(reqCode));
        this.response = jsonResponse;
    }

    public String getResponse() {
        return response;
    }
}
