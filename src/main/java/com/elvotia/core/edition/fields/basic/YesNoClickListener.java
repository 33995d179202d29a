/*
 * Lets a click on the already selected yes or no option clear the group, using the userChecked
 * flag that onRadioChanged sets.
 */
package com.elvotia.core.edition.fields.basic;

import android.view.View;

class YesNoClickListener implements View.OnClickListener {
  final BooleanFieldView view;

  YesNoClickListener(BooleanFieldView view) {
    this.view = view;
  }

  @Override
  public void onClick(View view) {
    if (!this.view.userChecked) {
      this.view.getRadioGroup().clearCheck();
    }
    else {
      this.view.userChecked = false;
    }
  }
}
