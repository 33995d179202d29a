package elvotia.com.core.action;

import android.content.Context;

/**
 * Represents an action performed in a given context with optional
 * parameters.
 */
public interface IAction {

	/**
	 * Perform the action on the given context using optional parameters
	 *
	 * @param context
	 *            context in which the action is performed
	 * @param params
	 *            optional parameters of the action
	 */
	void perform(Context context, Object... params);
}
