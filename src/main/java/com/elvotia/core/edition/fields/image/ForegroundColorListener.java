/*
 * Applies a color picked in the color picker as the brush color. It stores the color on the
 * activity and in settings and, when the menu item exists, redraws that item's icon in the new
 * color.
 */
package com.elvotia.core.edition.fields.image;

import com.elvotia.core.settings.Settings;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

class ForegroundColorListener implements ColorPickerDialog.OnColorChangedListener {
    final DrawingActivity activity;

    ForegroundColorListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorChanged(int color) {
        // Unlike the background listener, nothing is repainted here.
        activity.brushColor = color;
        Settings.getInstance().setLastBrushColor(color);

        if (activity.changeColorItem != null) {
            activity.changeColorItem.setIcon(activity.createBrushIcon(activity.brushColor));
        }
    }
}
