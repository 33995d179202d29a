package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pass-through touch listener - all touch listeners pass through.
 *
 */
public final class PassThroughTouchListener implements View.OnTouchListener {

	public static final PassThroughTouchListener INSTANCE = new PassThroughTouchListener();

	/**
	 * Private constructor
	 */
	private PassThroughTouchListener() {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Never consumes the event, so the view's own touch handling still runs.
		return false;
	}
}
