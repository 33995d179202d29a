/*
 * Shared, stateless touch listener that ignores every touch and returns false, so the event stays
 * unconsumed and the view's own handling still runs.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.MotionEvent;
import android.view.View;

/**
 * No touch listener - do nothing.
 *
 */
public final class NoOpTouchListener implements View.OnTouchListener {

	public static final NoOpTouchListener INSTANCE = new NoOpTouchListener();

	/**
	 * Private constructor
	 */
	private NoOpTouchListener() {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return false;
	}
}
