package com.elvotia.core.submissions.tasks;

import android.Manifest;

import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.edition.document.DocumentHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import permissions.dispatcher.PermissionUtils;

/**
 * Sets up the task detail map once it is ready: a marker on the task document's position, with the
 * camera moved onto it.
 */
final class TaskDetailMapCallback implements OnMapReadyCallback {
    private final TaskDetailDialog dialog;

    TaskDetailMapCallback(TaskDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Bottom padding of 50 pixels moves the map controls and the camera centre up.
        googleMap.setPadding(0, 0, 0, 50);
        // Only with location permission granted, otherwise Google Maps throws
        // SecurityException.
        if (PermissionUtils.hasSelfPermissions(BaseApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION))
            googleMap.setMyLocationEnabled(true);

        LatLng markerPosition = DocumentHelper.getDocumentPosition(dialog.task.getDocument());
        // Without a document position the map keeps its default camera and has no marker.
        if (markerPosition != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
            markerOptions.position(markerPosition);
            googleMap.addMarker(markerOptions);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 17));
        }
    }
}
