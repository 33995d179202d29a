package com.elvotia.core.edition.fields.complex;

/**
 * Copies the edited postal code into the model.
 */
class PostCodeWatcher extends LocationFieldView.FieldTextWatcher {

    /**
     * The field view.
     */
    private final LocationFieldView fieldView;

    PostCodeWatcher(LocationFieldView fieldView) {
        // The enclosing instance for the inner FieldTextWatcher is passed through
        // fieldView.super(), matching fieldView.
        fieldView.super();

        this.fieldView = fieldView;
    }

    @Override
    public void setFieldValue(String newVal) {
        fieldView.model.setPostCode(newVal);
    }
}
