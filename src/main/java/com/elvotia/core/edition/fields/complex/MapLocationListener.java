/*
 * Turns on the map's my-location layer and its button once a last location is known. A permission
 * denial does nothing here.
 */
package com.elvotia.core.edition.fields.complex;

import android.location.Location;

import com.elvotia.core.common.location.DALocationListener;

import org.jetbrains.annotations.Nullable;

class MapLocationListener implements DALocationListener {

    final GeoLocationMapActivity activity;

    MapLocationListener(GeoLocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationDenied(boolean permanently) {
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onLastLocationProvided(@Nullable Location lastLocation) {
        // A null location means none is known, so the layer and its button are left as they were.
        if (lastLocation != null) {
            activity.map.setMyLocationEnabled(true);
            activity.map.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }
}
