/*
 * Defers a search for a fragment: invoke runs the filter on the watcher's fragment with the
 * captured text converted to a string at call time.
 */
package com.elvotia.core.edition.fields.complex.list;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FragmentSearchCallback implements Function0 {
   public final SingleListFragment.FragmentSearchTextWatcher watcher;
   public final CharSequence text;

   @Override
   public final Object invoke() {
      // The text is read when the callback runs, so edits made between construction and invoke are
      // included.
      SingleListFragment.applyFilter(this.watcher.fragment, this.text.toString());
      return Unit.INSTANCE;
   }

   public FragmentSearchCallback(SingleListFragment.FragmentSearchTextWatcher watcher, CharSequence text) {
      this.watcher = watcher;
      this.text = text;
   }
}
