package com.elvotia.core.edition.fields.complex;

/**
 * Copies the edited street number into the model.
 */
class StreetNumberWatcher extends LocationFieldView.FieldTextWatcher {

    /**
     * The field view.
     */
    private final LocationFieldView fieldView;

    StreetNumberWatcher(LocationFieldView fieldView) {
        // fieldView.super() supplies the enclosing instance the inner FieldTextWatcher needs,
        // which is the same view whose model is written.
        fieldView.super();

        this.fieldView = fieldView;
    }

    @Override
    public void setFieldValue(String newVal) {
        fieldView.model.setStreetNumber(newVal);
    }
}
