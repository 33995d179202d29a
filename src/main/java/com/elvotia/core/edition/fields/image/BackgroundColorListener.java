/*
 * Applies a color picked in the color picker as the drawing background. It stores the color on the
 * activity and in settings, redraws the menu icon when that item exists, and repaints the drawing
 * view's background.
 */
package com.elvotia.core.edition.fields.image;

import com.elvotia.core.settings.Settings;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

class BackgroundColorListener implements ColorPickerDialog.OnColorChangedListener {
    final DrawingActivity activity;

    BackgroundColorListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorChanged(int color) {
        activity.backgroundColor = color;
        Settings.getInstance().setLastBackgroundColor(color);

        // The menu item may be null; the icon update is then skipped, but the color is still
        // stored and painted.
        if (activity.useBackgroundColorItem != null) {
            activity.useBackgroundColorItem.setIcon(activity.createBrushIcon(activity.backgroundColor));
        }
        activity.drawingView.fillBackground();
    }
}
