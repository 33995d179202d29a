/*
 * Callback interface that receives a field wrapper together with a label object and a value
 * object.
 */
package elvotia.com.core.ui.fieldview;

public interface SFWrapperOnChangeListener {
    void onValueChanged(StructureFieldWrapper structureFieldWrapper, Object futureLabel, Object futureValue);
}
