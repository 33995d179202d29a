/*
 * Checked exception for formula syntax and evaluation errors, carrying a message or wrapping
 * another exception.
 */
package elvotia.com.core.formula;

public class WrongSyntaxException extends Exception {
    public WrongSyntaxException(String message) {
        super(message);
    }

    public WrongSyntaxException(Exception ex) {
        super(ex);
    }
}
