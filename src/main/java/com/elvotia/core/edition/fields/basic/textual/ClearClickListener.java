/*
 * Clears a string field's value when its clear control is clicked, by setting the field's value to
 * null.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.view.View;

public final class ClearClickListener implements View.OnClickListener {

    public final StringFieldView fieldView;

    public ClearClickListener(StringFieldView fieldView) {
        this.fieldView = fieldView;
    }


    @Override
    public final void onClick(View view) {
        fieldView.setValue(null);
    }
}
