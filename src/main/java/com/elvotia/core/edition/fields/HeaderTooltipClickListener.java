/*
 * Shows the field's tooltip text in an alert dialog when the attached view is clicked. The dialog
 * uses the app alert theme, a help icon tinted with the app icon colour at action-bar size, the
 * tooltip title and one OK button whose TooltipDismissListener closes it.
 */
package com.elvotia.core.edition.fields;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elvotia.core.R;
import com.elvotia.core.data.model.StructureField;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

public final class HeaderTooltipClickListener implements View.OnClickListener {

  public final StructureFieldWrapper wrapper;

  public HeaderTooltipClickListener(StructureFieldWrapper wrapper) {
    this.wrapper = wrapper;
  }

  @Override
  public void onClick(View view) {

    StructureField structureField = wrapper.structureField;
    new AlertDialog.Builder(wrapper.context, R.style.AppThemeAlertDialog).setMessage(structureField.getTooltip()).setIcon(
        new IconDrawable(wrapper.context, MaterialIcons.md_help).colorRes(R.color.app_icon_color).actionBarSize()).setTitle(
        R.string.tooltip).setNeutralButton(
        wrapper.context.getResources().getString(R.string.ok), new TooltipDismissListener(wrapper)).create().show();
  }
}
