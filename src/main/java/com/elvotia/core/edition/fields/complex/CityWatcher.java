package com.elvotia.core.edition.fields.complex;

/**
 * Copies the edited city into the model.
 */
class CityWatcher extends LocationFieldView.FieldTextWatcher {

    /**
     * The field view.
     */
    private final LocationFieldView fieldView;

    CityWatcher(LocationFieldView fieldView) {
        // FieldTextWatcher is an inner class, so it needs this enclosing instance through
        // fieldView.super().
        fieldView.super();

        this.fieldView = fieldView;
    }

    @Override
    public void setFieldValue(String newVal) {
        fieldView.model.setCity(newVal);
    }
}
