package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.location.Location;

import com.elvotia.core.common.location.DALocationListener;
import com.elvotia.core.data.model.Document;

import org.jetbrains.annotations.Nullable;

/**
 * Fills in coordinates from the last known location for each of the activity's documents that has
 * none yet. Documents that already have coordinates keep them.
 */
class DocumentLocationListener implements DALocationListener {
	final GridDetailsListActivity activity;

	DocumentLocationListener(GridDetailsListActivity activity) {
		this.activity = activity;
	}

	/**
	 * A denied request does nothing, so the documents stay without coordinates.
	 */
	@Override
	public void onLocationDenied(boolean isFirstRequest) {

	}

	@Override
	public void onLastLocationProvided(@Nullable Location location) {
		// A null location leaves every document unchanged.
		if (location != null) {
			for (Document document : activity.documents) {
				if (!document.hasCoordinates()) {
					document.setLatitude(location.getLatitude());
					document.setLongitude(location.getLongitude());
				}
			}
		}
	}
}
