/*
 * Defers a search so it can run later as a Kotlin function: invoke filters the watcher's activity
 * by the text, read as a string only at that moment.
 */
package com.elvotia.core.edition.fields.complex.list;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivitySearchCallback implements Function0 {
   public final SingleListActivity.SearchTextWatcher watcher;
   public final CharSequence text;

   @Override
   public final Object invoke() {
      // toString runs when invoked, not at construction, so an editable text that changed
      // meanwhile gives its latest content.
      SingleListActivity.applyFilter(this.watcher.activity, this.text.toString());
      // Kotlin's Function0 must return a value, so Unit stands in for none.
      return Unit.INSTANCE;
   }

   public ActivitySearchCallback(SingleListActivity.SearchTextWatcher watcher, CharSequence text) {
      this.watcher = watcher;
      this.text = text;
   }
}
