package elvotia.com.core.conditionjs;

import android.text.TextUtils;

import elvotia.com.core.DCExceptionManager;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Runs a JavaScript formula body against the current and previous field values, each passed as
 * JSON text.
 */
public final class FormulaJS {

    private String script;

    /**
     * @param formulaString
     *            body of the formula function
     */
    public FormulaJS(String formulaString) {
        // The formula body must use "return" itself. The newline before the closing brace stops a
        // trailing line comment in the formula from hiding the brace.
        this.script = "function fn(items, previousItems) { var items = JSON.parse(items); var previousItems = JSON.parse(previousItems); " + formulaString
                + "\n }";
    }

    /**
     * This method executes the formula
     *
     * @param values
     *            New field values
     * @param previousValues
     *            Previous field values
     * @return Execution result
     */
    public String getResult(JSONObject values, JSONObject previousValues) {
        String result = "false";
        if (!TextUtils.isEmpty(script)) {
            Object[] args = { values.toString(), previousValues.toString() };
            try {
                final Context cx = Context.enter();
                cx.setOptimizationLevel(-1);
                // Safe standard objects give the script no access to Java classes.
                final ScriptableObject scope = cx.initSafeStandardObjects();

                final Function calcScript = cx.compileFunction(scope, script, "sourcename", 1, null);

                Object value = calcScript.call(cx, scope, scope, args);
                result = toResultString(value);
            } catch (final Exception e) {
                DCExceptionManager.exception(e);
                // A failing formula yields an empty string, not the "false" default.
                result = "";
            } finally {
                Context.exit();
            }
        }
        return result;
    }

    /**
     * Transform the execution result into string.
     *
     * @param value
     *            Script execution result
     * @return javascript execution result for the formula as a String
     */
    private String toResultString(Object value) {
        // for numbers, we format the result
        final String resultString;
        // Numbers are shown with at most five decimals and no trailing zeros, e.g. 2.0 gives "2"
        // and 1/3 gives "0.33333". The decimal separator follows the default locale, and NaN gives
        // "".
        if (value instanceof Double) {
            double dValue = Context.toNumber(value);
            resultString = Double.isNaN(dValue) ? "" : new DecimalFormat("0.#####").format(dValue);
        } else if (value instanceof Undefined) {
            resultString = "";
        } else {
            resultString = Context.toString(value);
        }
        return resultString;
    }

}
