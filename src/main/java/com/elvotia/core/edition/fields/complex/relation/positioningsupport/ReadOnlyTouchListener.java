package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pass-through touch listener - all touch listeners pass through.
 *
 */
public final class ReadOnlyTouchListener implements View.OnTouchListener {

	public static final ReadOnlyTouchListener INSTANCE = new ReadOnlyTouchListener();

	/**
	 * Private constructor
	 */
	private ReadOnlyTouchListener() {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Always returns false, so the touch is not consumed and the view still handles it.
		return false;
	}
}
