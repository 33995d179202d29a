/*
 * Crash and event reporting helpers built on the Sentry client; all members are static and the
 * class cannot be instantiated. init registers a capture listener that routes each event builder
 * through enrichEvent, which adds device, storage, battery, location, network and signed-in user
 * details. capture and info build and send events directly, while exception only writes a warning
 * through Timber and sends nothing itself. enrichEvent reads the location from the
 * PictBaseApplication singleton, so reporting through the listener relies on that application's
 * onCreate having assigned its instance.
 */
package elvotia.com.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.joshdholtz.sentry.Sentry;

import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.settings.Settings;

import java.io.File;

import timber.log.Timber;

public final class DCExceptionManager {

    /**
     * Maps ConnectivityManager network type constants to the label sent as the network tag; a type
     * missing from this table makes get return null.
     */
    private static final SparseArray<String> networkTypeNames = new SparseArray<>();
    static {
        networkTypeNames.append(ConnectivityManager.TYPE_BLUETOOTH, "Bluetooth");
        networkTypeNames.append(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        networkTypeNames.append(ConnectivityManager.TYPE_MOBILE, "Mobile");
        networkTypeNames.append(ConnectivityManager.TYPE_MOBILE_DUN, "Dun Mobile");
        // TYPE_VPN is only added on Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkTypeNames.append(ConnectivityManager.TYPE_VPN, "VPN");
        }
        networkTypeNames.append(ConnectivityManager.TYPE_WIFI, "Wifi");
        networkTypeNames.append(ConnectivityManager.TYPE_WIMAX, "Wimax");
    }

    /**
     * Maps android.util.Log priorities to Sentry levels: VERBOSE and DEBUG both map to DEBUG and
     * ASSERT maps to FATAL, so the mapping cannot be reversed one to one.
     */
    private static final SparseArray<Sentry.SentryEventLevel> logLevels = new SparseArray<>();

    static {
        logLevels.append(Log.VERBOSE, Sentry.SentryEventLevel.DEBUG);
        logLevels.append(Log.DEBUG, Sentry.SentryEventLevel.DEBUG);
        logLevels.append(Log.INFO, Sentry.SentryEventLevel.INFO);
        logLevels.append(Log.WARN, Sentry.SentryEventLevel.WARNING);
        logLevels.append(Log.ERROR, Sentry.SentryEventLevel.ERROR);
        logLevels.append(Log.ASSERT, Sentry.SentryEventLevel.FATAL);
    }

    /**
     * Throwing here also stops instantiation through reflection, not just from outside the class.
     */
    private DCExceptionManager() throws InstantiationException {
        throw new InstantiationException("This class is not meant to be instantiated!");
    }

    /**
     * Call once at startup before capture or info; the anonymous listener keeps a reference to app
     * so enrichEvent can query system services and file directories for each event.
     */
    public static void init(final Application app, String sentryDNS) {
        Sentry.init(app, sentryDNS);
        Sentry.setCaptureListener(new Sentry.SentryEventCaptureListener() {
            @Override
            public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
                return enrichEvent(app, builder);
            }
        });
    }

    /**
     * Mutates and returns the same builder; every value is added as a string, and tags and extras
     * are only added when their source lookup returns something.
     */
    private static Sentry.SentryEventBuilder enrichEvent(Application app, Sentry.SentryEventBuilder builder) {
        builder.addTag("androidVersion", Build.VERSION.RELEASE);
        builder.addTag("device", Build.MODEL);
        builder.addExtra("battery", getBatteryLevel(app));
        // Free space is reported in bytes for the partition holding the app's internal files
        // directory.
        builder.addExtra("freeBytesInternal", String.valueOf(new File(app.getFilesDir().getAbsoluteFile().toString()).getFreeSpace()));
        // getExternalFilesDir can return null when shared storage is unavailable, in which case
        // freeBytesExternal is left out.
        File externalFile = app.getExternalFilesDir(null);
        if(externalFile != null) {
        	builder.addExtra("freeBytesExternal", String.valueOf(new File(externalFile.toString()).getFreeSpace()));
        }
        // No lat, lon or alt is added until some code has called setLastLocation.
        Location loc = PictBaseApplication.getInstance().getLastLocation();
        if(loc != null) {
            builder.addExtra("lat", String.valueOf(loc.getLatitude()));
            builder.addExtra("lon", String.valueOf(loc.getLongitude()));
            builder.addExtra("alt", String.valueOf(loc.getAltitude()));
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;
        String networkType = "Unknown";
        // With no active network the event reports isConnected false and network Unknown; with
        // one, isConnectedOrConnecting also counts a connection still being set up.
        if(networkInfo != null) {
            isConnected = networkInfo.isConnectedOrConnecting();
            networkType = networkTypeNames.get(networkInfo.getType());
        }
        builder.addTag("isConnected", String.valueOf(isConnected));
        builder.addTag("network", networkType);
        builder.addTag("deviceId", Settings.getInstance().getDeviceIdentifier());
        // The connected user id from Settings is looked up in the local database; the user tags
        // are skipped if no row matches, and userApp also needs the user's app row.
        LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
        if(user != null) {
            App appModel = AppDAO.getInstance().findByPrimaryKey(user.getAppId());
            builder.addTag("userEmail", user.getEmail());
            builder.addTag("userVM", user.getVeticalMetier());
            if(appModel != null) {
                builder.addTag("userApp", appModel.getName());
            }
        }
        return builder;
    }

    /**
     * extras are read as key and value pairs, so ("screen", "home", "step", "2") adds screen=home
     * and step=2; an odd count such as three strings drops every extra rather than only the last.
     */
    public static void capture(Object culprit, Sentry.SentryEventLevel level, String msg, String... extras) {
        Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder()
            .setMessage(msg)
            .setLevel(level)
            .setTimestamp(System.currentTimeMillis());
        // A null culprit sends the message without a culprit name or exception.
        if(culprit != null) {
            builder = builder.setCulprit(culprit.getClass().getName());
            // Only Exception subclasses are attached as the exception; an Error or other Throwable
            // passes only its class name as the culprit.
            if(culprit instanceof Exception) {
                builder = builder.setException((Exception)culprit);
            }
        }
        if(extras != null && extras.length % 2 == 0) {
            for(int i = 0; i < extras.length; i+=2) {
                builder.addExtra(extras[i], extras[i + 1]);
            }
        }
        Sentry.captureEvent(builder);
    }

    /**
     * Sends an INFO level event carrying just the message and the current time.
     */
    public static void info(String msg) {
        Sentry.captureEvent(new Sentry.SentryEventBuilder().setMessage(msg).setLevel(Sentry.SentryEventLevel.INFO).setTimestamp(System.currentTimeMillis()));
    }
    
    /**
     * Only logs at warning level via Timber, tagged with the exception's class name; it does not
     * call Sentry directly.
     */
    public static void exception(Exception e) {
        Timber.w(e, e.getClass().getName());
    }
    
    /**
     * Returns the charge as a percentage string, or "-1" when no sticky battery broadcast is
     * available and "-2" when the level or scale extra is missing.
     */
    private static String getBatteryLevel(Context context) {
        int level = -1;
        // Registering a null receiver just returns the last sticky ACTION_BATTERY_CHANGED intent
        // without subscribing to updates.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(intent != null) {
            int lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The percentage is truncated, not rounded: lvl 3 and scale 4 give 300 / 4 = 75, and
            // lvl 1 with scale 3 gives 33.
            level = lvl == -1 || scale == -1 ? -2 : (int)((float)(lvl * 100) / scale);
        }
        return String.valueOf(level);
    }

    /**
     * Returns null for any priority not in logLevels.
     */
    public static Sentry.SentryEventLevel getSentryEventLevelFromLogPriority(int priority) {
        return logLevels.get(priority);
    }

}
