/*
 * Lets a caller ask an implementing fragment to refresh its display.
 */
package elvotia.com.core.ui.fragment;

public interface UpdatableFragment {

    void updateDisplay();

}
