/*
 * Opens an autocomplete field's full suggestion list on click, even when nothing has been typed to
 * trigger filtering.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.view.View;
import android.widget.AutoCompleteTextView;

public final class DropDownClickListener implements View.OnClickListener {
    public DropDownClickListener(AutoCompleteTextView dropDownView) {
        this.dropDownView = dropDownView;
    }

    public final AutoCompleteTextView dropDownView;

    @Override
    public final void onClick(View view) {
        dropDownView.showDropDown();
    }

}
