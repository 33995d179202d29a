/*
 * Dialog button listener that dismisses the dialog it belongs to, regardless of which button
 * fired.
 */
package com.elvotia.core.edition.fields;

import android.content.DialogInterface;

class WrapperDismissListener implements DialogInterface.OnClickListener {

  WrapperDismissListener(StructureFieldWrapper wrapper) {
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialogInterface.dismiss();
  }
}
