/*
 * Handles a popup menu choice for one relation row, holding the relation and document chosen when
 * the menu was built and passing them with the clicked item to the field view. Returning true
 * marks the click as consumed.
 */
package com.elvotia.core.edition.fields.complex.relation;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;

public final class RelationMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
   public final RelationshipFieldView fieldView;
   public final DocumentRelation relation;
   public final Document document;

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      this.fieldView.onPopupMenuItemClick(this.relation, this.document, item);
      return true;
   }

   public RelationMenuItemClickListener(RelationshipFieldView fieldView, DocumentRelation relation, Document document) {
      this.fieldView = fieldView;
      this.relation = relation;
      this.document = document;
   }
}
