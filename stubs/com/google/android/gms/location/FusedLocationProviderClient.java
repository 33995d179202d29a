// Stand-in for Google Play services' location API (com.google.android.gms.location.FusedLocationProviderClient of
// play-services-location): fuses the platform's GPS and network providers. The last location is the newer of their
// last known locations; updates are the platform's updates of those providers, handed on to the LocationCallback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the GPS and network providers; null when neither has one. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) continue;
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        return Tasks.forResult(last);
    }

    /**
     * Asks the platform for updates every request interval: of GPS and network for high accuracy, of network
     * otherwise. Updates come on the looper (null: the calling thread's), none sooner than the fastest interval.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final long fastest = request.getFastestInterval();
        LocationListener listener = new LocationListener() {
            private long delivered = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (delivered >= 0 && now - delivered < fastest) return;
                delivered = now;
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        for (String provider : PROVIDERS) {
            if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY && provider.equals(LocationManager.GPS_PROVIDER)) continue;
            if (!locationManager.getAllProviders().contains(provider)) continue;
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                    looper != null ? looper : Looper.myLooper());
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
