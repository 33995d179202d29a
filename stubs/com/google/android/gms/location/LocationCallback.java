// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationCallback of
// play-services-location): receives the updates that a FusedLocationProviderClient hands on.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
