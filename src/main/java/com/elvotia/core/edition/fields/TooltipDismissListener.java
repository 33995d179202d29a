/*
 * Dialog button listener that dismisses the dialog whose button was pressed, whichever button it
 * is.
 */
package com.elvotia.core.edition.fields;

import android.content.DialogInterface;

class TooltipDismissListener implements DialogInterface.OnClickListener {

  TooltipDismissListener(StructureFieldWrapper wrapper) {
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialogInterface.dismiss();
  }
}
