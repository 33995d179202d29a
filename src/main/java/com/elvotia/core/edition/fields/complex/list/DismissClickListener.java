/*
 * Closes the dialog a button belongs to; the private constructor makes every caller share the one
 * INSTANCE.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
   public static final DismissClickListener INSTANCE = new DismissClickListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   private DismissClickListener() {
   }
}
