package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import com.elvotia.core.data.model.Support;
import com.qozix.tileview.hotspots.HotSpot;

/**
 * Tap listener for a {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.MarkerHost}.
 *
 */
public final class MarkerTapListener implements HotSpot.HotSpotTapListener {

	/**
	 * Reference to the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.MarkerHost} owning this tap listener.
	 */
	public final PositioningSupportFragment.MarkerHost owner;

	/**
	 * Marker associated with this instance of the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.MarkerHost} class.
	 */
	public final SupportMarker marker;

	/**
	 * Constructor for a MarkerTapListener.
	 * @param owner the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportFragment.MarkerHost} to associate with this listener
	 * @param marker the {@link com.elvotia.core.edition.fields.complex.relation.positioningsupport.SupportMarker} to associate with this listener
	 */
	public MarkerTapListener(final PositioningSupportFragment.MarkerHost owner, final SupportMarker marker) {
		// Both references are fixed for the listener's lifetime. Each tap reaches the owning
		// fragment's tile view and listener through owner.
		this.owner = owner;
		this.marker = marker;
	}

	@Override
	public void onHotSpotTap(HotSpot hotSpot, int x, int y) {

		// The marker is removed first, so the re-add below moves it to the tapped point instead of
		// adding it a second time.
		this.owner.fragment.tileView.removeMarker(this.marker);
		// Dividing the tap by map size and current scale gives a fraction of the map. For example,
		// x=300, mapWidth=1200 and scale=0.5 give 0.5. The -0.5f, -1.0f anchors centre the marker
		// horizontally with its bottom edge on the point.
		this.owner.fragment.tileView.addMarker(this.marker, (double)x / owner.fragment.mapWidth / owner.fragment.tileView.getScale(), (double)y / owner.fragment.mapHeight / owner.fragment.tileView.getScale(), -0.5f, -1.0f);
		// The listener gets the same fractions that placed the marker, paired with the level
		// currently selected in levelSelector.
		this.owner.fragment.listener.onPositioning((double)x / owner.fragment.mapWidth / owner.fragment.tileView.getScale(), (double)y / owner.fragment.mapHeight / owner.fragment.tileView.getScale(), (Support) this.owner.fragment.levelSelector.getSelectedItem());
	}
}
