/*
 * Opens an alert dialog with a help icon when a field label is tapped, showing the wrapped field's
 * tooltip text. Its single neutral button is handled by a WrapperDismissListener built for the
 * same wrapper.
 */
package com.elvotia.core.edition.fields;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elvotia.core.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

public final class TooltipClickListener implements View.OnClickListener
{
    public final StructureFieldWrapper fieldWrapper;

    public TooltipClickListener(StructureFieldWrapper wrapper)
    {
        fieldWrapper=wrapper;
    }

    @Override
    public final void onClick(View view) {
        // Reads the context and tooltip when the click happens, so a structure field replaced on
        // the wrapper later is the one shown.
        new AlertDialog.Builder(fieldWrapper.context, R.style.AppThemeAlertDialog)
                .setMessage(fieldWrapper.structureField.getTooltip())
                .setIcon(new IconDrawable(fieldWrapper.context, MaterialIcons.md_help)
                        .colorRes(R.color.app_icon_color).actionBarSize())
                .setTitle(R.string.tooltip)

                .setNeutralButton(fieldWrapper.context.getResources().getString(R.string.ok), new WrapperDismissListener(fieldWrapper))
                .create().show();
    }
}
