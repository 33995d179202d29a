package com.elvotia.core.edition.fields;

/**
 * Listener to notify a change on a structure field wrapper referenced on a completion
 *
 */
public interface SFWrapperOnChangeListener {
    /**
     * Method called on a change
     *
     */
    void onValueChanged(StructureFieldWrapper structureFieldWrapper, Object oldValue, Object newValue);
}
