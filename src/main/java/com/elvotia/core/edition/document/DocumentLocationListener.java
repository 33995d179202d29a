/*
 * Passes the device's last known location to the document activity's controller as a latitude and
 * longitude pair; a denied location request does nothing, so the controller keeps whatever
 * location it already had.
 */
package com.elvotia.core.edition.document;

import android.location.Location;

import com.elvotia.core.common.location.DALocationListener;

import org.jetbrains.annotations.Nullable;

class DocumentLocationListener implements DALocationListener {

    private final DocumentActivity activity;

    DocumentLocationListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLastLocationProvided(@Nullable Location location) {
        // When no location is known yet, the call is skipped, so existing coordinates are not
        // cleared.
        if (location != null)
            activity.controller.setLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onLocationDenied(boolean uncheck) {
    }

}
