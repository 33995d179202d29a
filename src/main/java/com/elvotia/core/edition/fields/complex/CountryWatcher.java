package com.elvotia.core.edition.fields.complex;

/**
 * Copies the edited country into the model.
 */
class CountryWatcher extends LocationFieldView.FieldTextWatcher {

    /**
     * The field view.
     */
    private final LocationFieldView fieldView;

    CountryWatcher(LocationFieldView fieldView) {
        // fieldView.super() binds the inner FieldTextWatcher to the same view whose model it
        // updates.
        fieldView.super();

        this.fieldView = fieldView;
    }

    @Override
    public void setFieldValue(String newVal) {
        fieldView.model.setCountry(newVal);
    }
}
