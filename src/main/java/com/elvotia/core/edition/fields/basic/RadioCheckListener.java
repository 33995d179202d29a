/*
 * Forwards every check change of a BooleanFieldView's radio group, from a user tap or from code,
 * to BooleanFieldView.onRadioChanged.
 */
package com.elvotia.core.edition.fields.basic;

import android.widget.RadioGroup;

class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

  final BooleanFieldView view;

  RadioCheckListener(BooleanFieldView view) {
    this.view = view;
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    BooleanFieldView.onRadioChanged(view);
  }
}
