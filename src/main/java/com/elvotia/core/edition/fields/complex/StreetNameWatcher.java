package com.elvotia.core.edition.fields.complex;

/**
 * Copies the edited street name into the model.
 */
class StreetNameWatcher extends LocationFieldView.FieldTextWatcher {

    /**
     * The field view.
     */
    private final LocationFieldView fieldView;

    StreetNameWatcher(LocationFieldView fieldView) {
        // The qualified super call gives the inner watcher its enclosing instance, the same field
        // view edited here.
        fieldView.super();

        this.fieldView = fieldView;
    }

    @Override
    public void setFieldValue(String newVal) {
        fieldView.model.setStreetName(newVal);
    }
}
