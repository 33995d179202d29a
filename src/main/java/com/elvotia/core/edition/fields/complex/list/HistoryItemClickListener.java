package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

public final class HistoryItemClickListener implements View.OnClickListener {
   public final SingleListHistoryFieldView.HistoryItemHolder holder;
   public final Long itemId;

   @Override
   public final void onClick(View v) {
      // Picking a history entry sets the field's value to the item id as a string and notifies the
      // field listeners; a null itemId throws.
      this.holder.fieldView.setValue(this.itemId.toString());
      this.holder.fieldView.notifyFieldValueChanged();
   }

   public HistoryItemClickListener(SingleListHistoryFieldView.HistoryItemHolder holder, Long itemId) {
      this.holder = holder;
      this.itemId = itemId;
   }
}
