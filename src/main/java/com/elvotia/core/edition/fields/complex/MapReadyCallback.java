/*
 * Sets up the map activity once its Google map is ready. It logs an analytics event, stores the
 * map on the activity and restores a camera position saved in the bundle. It then asks for the
 * last device location through MapLocationListener and finally builds the overlays and the layer
 * panel.
 */
package com.elvotia.core.edition.fields.complex;

import android.os.Bundle;

import com.elvotia.core.services.DCAnalyticsManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Sets up the map of a {@link GeoLocationMapActivity} once it is ready.
 */
class MapReadyCallback implements OnMapReadyCallback {

    private final GeoLocationMapActivity activity;

    private final Bundle savedState;

    MapReadyCallback(GeoLocationMapActivity activity, Bundle savedState) {
        super();

        this.activity = activity;
        this.savedState = savedState;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        DCAnalyticsManager.INSTANCE
                .sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", MapReadyCallback.class.getName());
        // GoogleMap is completely initialized,
        activity.map = googleMap;
        // restore the saved camera position
        CameraPosition restoredCameraPosition = null;
        if (savedState != null) {
            restoredCameraPosition = savedState.getParcelable("current_camera_position");
            if (restoredCameraPosition != null) {
                activity.map.animateCamera(CameraUpdateFactory.newCameraPosition(restoredCameraPosition));
            }
        }
        activity.onLastLocation(new MapLocationListener(activity));
        // The flag is true only when nothing was restored, whether because there was no saved
        // state or because the state held no camera position.
        GeoLocationMapActivity.initializeMapOverlays(activity, restoredCameraPosition == null);
        GeoLocationMapActivity.setupLayerPanel(activity);
    }
}
