/*
 * Evaluates a JavaScript boolean expression with Rhino against a JSON string. The expression
 * becomes the return statement of a function that parses its argument into items, and the
 * function's result is turned into a Java boolean; any exception gives false.
 */
package elvotia.com.core.conditionjs;

import android.util.Log;

import elvotia.com.core.ws.ElvotiaLogger;

import java.util.logging.Level;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ConditionJS {

	private String condition;
	private String values;

	public ConditionJS(String condition, String values) {
		this.condition = condition;
		this.values = values;
	}

	public boolean evalCondition() {

		Object[] functionArgs = { values };

		Context context = Context.enter();
		// Level -1 makes Rhino interpret the script instead of compiling it to bytecode.
		context.setOptimizationLevel(-1);
		String result;
		try {
			Scriptable scope = context.initStandardObjects();

			Log.d("JS", condition);

			String js = "function evalCondition(items){ " + " var items = JSON.parse(items); " + " return " + condition + ";" + "}";

			context.evaluateString(scope, js, "JavaScript", 1, null);

			// get the function
			Object fObj = scope.get("evalCondition", scope);
			if (fObj instanceof Function) {
				Function evalCondition = (Function) fObj;

				Log.d("JS", values);

				// invoke the function
				Object value = evalCondition.call(context, scope, scope, functionArgs);

				result = Context.toString(value);
			} else {
				result = "false";
			}
		} catch (final Exception e) {
			ElvotiaLogger.log(Level.SEVERE, "RemoteCondition exception", e);
			result = "false";
		} finally {
			Context.exit();
		}

		Log.d("tag", "JS result : " + result);

		// Only a result that reads "true" in any letter case gives true, so a number such as 1 or
		// a non-empty string still yields false.
		return Boolean.parseBoolean(result);
	}

}
