/*
 * Turns gaining focus into a click on the same view; losing focus does nothing, and one INSTANCE
 * is shared.
 */
package com.elvotia.core.edition.fields.complex.relation;

import android.view.View;

public final class FocusClickListener implements View.OnFocusChangeListener {
   public static final FocusClickListener INSTANCE = new FocusClickListener();

   @Override
   public final void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
         v.performClick();
      }
   }

   private FocusClickListener() {
   }
}
