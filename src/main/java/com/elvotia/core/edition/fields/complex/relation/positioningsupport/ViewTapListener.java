package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.View;

import com.elvotia.core.data.model.Support;
import com.qozix.tileview.hotspots.HotSpot;

/**
 * Tap listener for a {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.ViewHost}.
 *
 */
public final class ViewTapListener implements HotSpot.HotSpotTapListener {

	/**
	 * Reference to the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.ViewHost} owning this tap listener.
	 */
	public final PositioningSupportFragment.ViewHost owner;

	/**
	 * View associated with this instance of the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.ViewHost} class.
	 */
	public final View view;

	/**
	 * Constructor for a ViewTapListener.
	 * @param owner the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.ViewHost} to associate with this listener
	 * @param view the {@link android.view.View} to associate with this listener
	 */
	public ViewTapListener(final PositioningSupportFragment.ViewHost owner, final View view) {
		// Both references are fixed for the listener's lifetime. Each tap reaches the owning
		// fragment's tile view and listener through owner.
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void onHotSpotTap(HotSpot hotSpot, int x, int y) {

		// The view is removed first, so the re-add below moves it to the tapped point instead of
		// attaching it twice.
		this.owner.fragment.tileView.removeMarker(this.view);
		// The position is the tap over map size and scale. For example, y=400, mapHeight=800 and
		// scale=2.0 give 0.25. The anchors centre the view horizontally with its bottom on the
		// point.
		this.owner.fragment.tileView.addMarker(this.view, (double)x / owner.fragment.mapWidth / owner.fragment.tileView.getScale(), (double)y / owner.fragment.mapHeight / owner.fragment.tileView.getScale(), -0.5f, -1.0f);
		this.owner.fragment.listener.onPositioning((double)x / owner.fragment.mapWidth / owner.fragment.tileView.getScale(), (double)y / owner.fragment.mapHeight / owner.fragment.tileView.getScale(), (Support) this.owner.fragment.levelSelector.getSelectedItem());
	}
}
