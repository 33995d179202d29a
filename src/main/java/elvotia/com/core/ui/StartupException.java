/*
 * Checked exception that carries only a detail message.
 */
package elvotia.com.core.ui;

public class StartupException extends Exception {

	public StartupException(String detailMessage) {
		super(detailMessage);
	}

}
