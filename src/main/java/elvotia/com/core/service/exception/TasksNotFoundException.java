/*
 * Checked exception carrying only a message, outside the ServiceException hierarchy.
 */
package elvotia.com.core.service.exception;

public class TasksNotFoundException extends Exception {
    public TasksNotFoundException(String message) {
        super(message);
    }
}
