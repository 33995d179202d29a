package com.elvotia.core.edition.fields.complex;

/**
 * Copies the edited full address into the model.
 */
class AddressWatcher extends LocationFieldView.FieldTextWatcher {

    /**
     * The field view.
     */
    private final LocationFieldView fieldView;

    AddressWatcher(LocationFieldView fieldView) {
        // The inner FieldTextWatcher needs an enclosing instance, supplied here as the same
        // fieldView.
        fieldView.super();

        this.fieldView = fieldView;
    }

    @Override
    public void setFieldValue(String newVal) {
        fieldView.model.setAddress(newVal);
    }
}
