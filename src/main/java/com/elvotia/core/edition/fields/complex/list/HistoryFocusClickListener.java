/*
 * Gives a history field focus on click and opens its list picker when a result handler exists,
 * logging rather than failing if focusing throws.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

import timber.log.Timber;

class HistoryFocusClickListener implements View.OnClickListener {

    final SingleListHistoryFieldView view;

    HistoryFocusClickListener(SingleListHistoryFieldView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        try {
            view.valueView.requestFocus();
            // Touch-mode focus is turned on only long enough for requestFocusFromTouch to take
            // effect, then switched back off.
            view.valueView.setFocusableInTouchMode(true);
            view.valueView.requestFocusFromTouch();
            view.valueView.setFocusableInTouchMode(false);
        } catch (Exception e) {
            Timber.i(e);
        }
        // Without a handler there is nowhere to deliver the picked result, so the picker is not
        // opened.
        if (view.activityResultHandler != null) {
            SingleListHistoryFieldView.openListPicker(view);
        }
        // Focus is requested once more after the picker call, outside the try.
        view.valueView.requestFocusFromTouch();
    }

}
