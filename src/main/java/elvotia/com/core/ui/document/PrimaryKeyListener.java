/*
 * Callback that receives a changed key value as a plain Object.
 */
package elvotia.com.core.ui.document;

public interface PrimaryKeyListener {
    public void onKeyChanged(Object pValue);
}
