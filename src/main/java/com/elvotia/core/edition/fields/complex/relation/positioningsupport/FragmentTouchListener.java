package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that forwards the event to its {@link PositioningSupportFragment}.
 *
 */
public final class FragmentTouchListener
	implements View.OnTouchListener {

	/** Reference to the owner Fragment. */
	public final PositioningSupportFragment fragment;

	/**
	 * Constructor.
	 *
	 * @param fragment
	 * 		the owner Fragment
	 */
	public FragmentTouchListener(PositioningSupportFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Returning true keeps the attached view from handling any touch itself. The fragment's
	 * onMapTouch gets every event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// forward the event to the Fragment
		this.fragment.onTouch(view, motionEvent);
		// consume the event
		return true;
	}
}
