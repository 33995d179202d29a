/*
 * Callback fired with a field wrapper and its newly changed value.
 */
package elvotia.com.core.ui.fieldview;

public interface StructureFieldWrapperListener {
    void onValueChanged(StructureFieldWrapper fieldWrapper, Object value);
}
