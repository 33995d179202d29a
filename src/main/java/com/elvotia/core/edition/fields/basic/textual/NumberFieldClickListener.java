/*
 * Steps a number field by one, with one listener shared by its increment and decrement buttons.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.view.View;

import com.elvotia.core.R;

public final class NumberFieldClickListener implements View.OnClickListener {

    public final NumberFieldView fieldView;

    public NumberFieldClickListener(NumberFieldView fieldView) {
        this.fieldView = fieldView;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view's id picks the step: +1 for increment, -1 for decrement. Any other id
        // is ignored.
        if (view.getId() == R.id.increment) {
            fieldView.increment(1L);
        } else if (view.getId()  == R.id.decrement) {
            fieldView.increment(-1L);
        }
    }
}
