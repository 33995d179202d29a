// Stand-in for Fabric (io.fabric.sdk.android): records the kits it is given; there is no remote service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;
    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        // A new instance replaces the old one on every call and no kit is started here, whereas
        // Fabric keeps its first instance and starts its kits once.
        singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits);
        Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public Context getContext() {
        return context;
    }

    public Kit[] getKits() {
        return kits;
    }
}
