package com.elvotia.core.edition.fields;

/**
 * Listener to notify a change on a structure field wrapper
 *
 */
public interface StructureFieldWrapperListener {

    /**
     * Method called on a change
     *
     * @param wrapper  the structure field linked to the wrapper that stores the changed view
     * @param newValue the new field value
     */
    void onValueChanged(StructureFieldWrapper wrapper, Object newValue);
}
