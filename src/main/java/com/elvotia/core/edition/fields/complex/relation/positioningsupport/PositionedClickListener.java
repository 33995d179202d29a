/*
 * Turns a click on the view it is attached to into one onPositioned call on the
 * PositioningSupportActivity given at construction.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.View;

public final class PositionedClickListener implements View.OnClickListener {
    public final PositioningSupportActivity activity;

    public PositionedClickListener(PositioningSupportActivity positioningSupportActivity) {
        this.activity = positioningSupportActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onPositioned();
    }
}
