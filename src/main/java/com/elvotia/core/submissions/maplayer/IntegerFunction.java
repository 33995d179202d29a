/*
 * A raw Function whose apply casts its input to Integer and returns it, so null passes through
 * unchanged.
 */
package com.elvotia.core.submissions.maplayer;

import android.arch.core.util.Function;

final class IntegerFunction<I, O> implements Function {

  public static final IntegerFunction INSTANCE = new IntegerFunction<>();

  @Override public Object apply(Object input) {return (Integer) input;}
}
