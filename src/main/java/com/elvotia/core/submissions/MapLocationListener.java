/*
 * Enables the my-location layer on the fragment's map once the location service reports a last
 * known location; a denial is ignored.
 */
package com.elvotia.core.submissions;

import android.annotation.SuppressLint;
import android.location.Location;
import android.support.annotation.Nullable;

import com.elvotia.core.common.location.DALocationListener;

class MapLocationListener implements DALocationListener {

    final UserDocumentsMapFragment fragment;

    MapLocationListener(UserDocumentsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLocationDenied(boolean doNotAskAgain) {
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLastLocationProvided(@Nullable Location location) {
        // A null location leaves the map unchanged.
        if (location != null) {
            fragment.map.setMyLocationEnabled(true);
        }
    }
}
