/*
 * Dialog click handler that turns the seek bar position into a brush size, saves it in settings as
 * the default, and applies it as the stroke width of the current drawing view.
 */
package com.elvotia.core.edition.fields.image;

import android.content.DialogInterface;
import android.widget.SeekBar;

import com.elvotia.core.settings.Settings;

class BrushSizeDialogListener implements DialogInterface.OnClickListener {
    final DrawingActivity activity;
    final SeekBar brushSizeBar;

    BrushSizeDialogListener(DrawingActivity activity, SeekBar brushSizeBar) {
        this.activity = activity;
        this.brushSizeBar = brushSizeBar;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Progress p maps to p + BRUSH_SIZE_SEEKBAR_OFFSET, so the bar's lowest position, progress
        // 0, yields exactly the offset.
        final int newBrushSize = brushSizeBar.getProgress() + DrawingActivity.BRUSH_SIZE_SEEKBAR_OFFSET;

        Settings.getInstance().setBrushSize(newBrushSize);
        activity.drawingView.setStrokeWidth(newBrushSize);
    }
}
