// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationServices of
// play-services-location): hands out the fused location client, which asks the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
