// Stand-in for Google Maps (com.google.android.gms.maps.MapsInitializer): nothing to load for the stand-in map.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0 (ConnectionResult.SUCCESS): the stand-in map needs no service. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
