/*
 * Orders list items by ascending id, comparing ids by their natural order; a single shared
 * INSTANCE serves all sorts.
 */
package com.elvotia.core.edition.fields.complex.list;

import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.ListItem;

import java.util.Comparator;

public final class ListItemIdComparator implements Comparator {
   public static final ListItemIdComparator INSTANCE = new ListItemIdComparator();

   @Override
   public final int compare(Object first, Object second) {
      // Raw comparator: a non-ListItem argument throws ClassCastException, and a null id throws
      // when compared.
      AbstractModel firstItem = (ListItem)first;
      AbstractModel secondItem = (ListItem)second;
      return firstItem.getId().compareTo(secondItem.getId());
   }

   private ListItemIdComparator() {
   }
}
