/*
 * Each click on the assigned-to-me toggle copies its checked state into the dialog fragment's
 * filterByAssignee flag, so the flag always matches the button.
 */
package com.elvotia.core.submissions;

import android.view.View;

final class AssignedToMeClickListener implements View.OnClickListener {
    final MyDocumentsFilterDialogFragment fragment;

    AssignedToMeClickListener(MyDocumentsFilterDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.filterByAssignee = this.fragment.assignedToMeButton.isChecked();
    }
}
