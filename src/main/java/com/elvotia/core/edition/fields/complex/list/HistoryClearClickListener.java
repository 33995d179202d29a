/*
 * Clears a history field when clicked, first setting its value to null and then firing both change
 * notifications.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

class HistoryClearClickListener implements View.OnClickListener {

    final SingleListHistoryFieldView view;

    HistoryClearClickListener(SingleListHistoryFieldView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.setValue(null);
        // Notify only after the value is cleared, so listeners read the empty state.
        view.notifyValueChanged();
        view.notifyFieldValueChanged();
    }
}
