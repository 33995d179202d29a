/*
 * Checked exception carrying a readable startup failure message.
 */
package elvotia.com.core.startup;

public class StartupException extends Exception {
	public StartupException(String ErrorMessage) {
		super(ErrorMessage);
	}
}
