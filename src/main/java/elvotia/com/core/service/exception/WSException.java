/*
 * Checked exception pairing a message with a caller-chosen string error code; the constants below
 * are codes callers can pass and compare against getErrorCode.
 */
package elvotia.com.core.service.exception;

public class WSException extends Exception {

    private final String errorCode;

    public WSException(String code, String msg) {
        super(msg);
        this.errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Codes are strings, so "01" and "1" are different codes.
     */
    public static final String INVALID_REQUEST_CODE = "01";

    public static final String INVALID_PIN_CODE = "02";

    public static final String INVALID_PHONE_CODE = "03";

    public static final String INVALID_SUBMISSION_CODE = "04";

    public static final String ACCOUNT_SUSPENDED_CODE = "11";

    public static final String COMPANY_SUSPENDED_CODE = "12";

    public static final String GENERAL_ERROR_CODE = "101";
}
