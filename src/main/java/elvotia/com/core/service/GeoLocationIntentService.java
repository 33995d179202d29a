package elvotia.com.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.GeoLocHelper;
import elvotia.com.core.util.ThreadHelper;

import java.util.List;

/**
 * This Service retrieves the user's location, and handles reverse & direct geocoding of addresses.
 * It connects a GoogleApiClient to get location data, and a Geocoder for addresses solving.
 * The results are sent back as Android broadcasts.
 *
 * See also broadcast methods from BroadcastHelper
 */
public class GeoLocationIntentService
        extends IntentService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /* Intent extras constants */

    public static final String ACTION       = "Action";
    /**
     * Holds a LatLng parcelable and is required for SOLVE_ADDRESS_FROM_LOCATION.
     */
    public static final String COORDINATES  = "Coordinates";
    public static final String ADDRESS      = "Address";
    public static final String ANIMATE_TO   = "AnimateTo";
    /**
     * Read with a default of 1 when absent.
     */
    public static final String MAX_RESULTS  = "MaxResults";

    /* Actions constants */

    public static final int RETRIEVE_LAST_LOCATION      = 1000;
    /**
     * These values are read from the ACTION int extra. Any other value, or none (-1), does nothing
     * in onHandleIntent.
     */
    public static final int SOLVE_ADDRESS_FROM_NAME     = 1001;
    public static final int SOLVE_ADDRESS_FROM_LOCATION = 1002;
    public static final int AUTOMATIC_TRACKING          = 1003;

    /* Used classes */

    private LocationRequest   locationRequest;
    private GoogleApiClient   apiClient;
    private Geocoder          geocoder;

    // Services status
    private boolean connected           = false;
    private boolean connecting          = false;
    private boolean playServicesAvailable  = false;

    // Last known location
    private Location lastLocation = null;

    /**
     * Default constructor (calls superclass construction)
     */
    public GeoLocationIntentService(){
        super("GeoLocation");
    }

    /**
     * Service initialization :
     * - Initializes data and activates google play services
     * - Initializes all involved services
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Start up status and connection status
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        geocoder = new Geocoder(this);

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Create the locationRequest object to track the user's position
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // These intervals only apply to the one-shot request made in onConnected.
        locationRequest.setInterval(60000);        // 1 minute
        locationRequest.setFastestInterval(30000); // 30 seconds

        // Read previous position
        lastLocation = PictBaseApplication.getInstance().getLastLocation();

        // Activate location services
        apiClient.connect();
    }

    /**
     * Called when a new intent is received. Connects the Google api client if needed.
     * Note that the intent data is used in method {@see onHandleIntent()}
     *
     * @param intent    Defines the action needed by the service. Can be either
     *                  {@value #RETRIEVE_LAST_LOCATION}, {@value #SOLVE_ADDRESS_FROM_NAME} or
     *                  {@value #SOLVE_ADDRESS_FROM_LOCATION} and {@value #AUTOMATIC_TRACKING}.
     *
     * @param flags     Additional data about this startup request.
     * @param startId   Unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The connection starts before super.onStartCommand queues the intent, so onHandleIntent
        // on the worker thread can wait for it.
        connectClient();

        super.onStartCommand(intent, flags, startId);
        // START_STICKY replaces the IntentService default. After a restart, onHandleIntent may
        // receive a null intent, which it ignores.
        return START_STICKY;
    }

    /**
     * Starts googleApiClient when it is needed
     */
    private void connectClient(){
        if(playServicesAvailable) {
            if (apiClient == null)
                apiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

            if (geocoder == null)
                geocoder = new Geocoder(this);

            // Both status checks keep a second connect() from starting while one is pending.
            if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()){
                connecting = true;
                apiClient.connect();
            }
        }
    }

    /**
     * This method is executed on each new intent received. It can :
     * - Retrieve the last known location
     * - Solve a location based on an address, using Geocoder (in background thread)
     * - Solve an address based on a location, using Geocoder (in background thread)
     * - Send a broadcast containing the request return data
     *
     * @param workIntent Contains information about the task to perform.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Without Play services nothing is done and no broadcast is sent, so callers get no reply.
        if(workIntent == null || !playServicesAvailable) return;

        // Wait for apiClient to be connected
        if(apiClient == null)
            this.connectClient();
        // Polls every 50 ms on the worker thread until a connection callback clears the connecting
        // flag. Other queued intents wait meanwhile.
        GoogleApiClient waitedClient;
        while (connecting || ((waitedClient = apiClient) != null && waitedClient.isConnecting()))
            ThreadHelper.sleep(50);

        // A failed connection is only logged to Crashlytics, and no result broadcast is sent.
        if(!connected){
            Crashlytics.logException(new Exception("GeoLocationIntentService failure : Google play services connection failed (" + workIntent.getIntExtra(ACTION, -1) + ")"));
            return;
        }

        switch ( workIntent.getIntExtra(ACTION, -1) ){

            case RETRIEVE_LAST_LOCATION:
                updateLastLocation();
                break;

            case SOLVE_ADDRESS_FROM_NAME:

                boolean moveTo = workIntent.getBooleanExtra(ANIMATE_TO, false);
                int results = workIntent.getIntExtra(MAX_RESULTS, 1);

                String addressName = workIntent.getStringExtra(ADDRESS);
                List<Address> addresses = GeoLocHelper.getAddressFromName(geocoder, addressName, results);

                BroadcastHelper.addressSolved(this, addresses, addressName, moveTo);

                break;

            case SOLVE_ADDRESS_FROM_LOCATION:

                moveTo = workIntent.getBooleanExtra(ANIMATE_TO, false);
                results = workIntent.getIntExtra(MAX_RESULTS, 1);

                // The COORDINATES extra must be present, since position is dereferenced directly.
                LatLng position = workIntent.getParcelableExtra(COORDINATES);
                addresses = GeoLocHelper.getAddressFromLocation(geocoder, position.latitude, position.longitude, results);

                BroadcastHelper.addressSolved(this, addresses, position, moveTo);

                break;

            case AUTOMATIC_TRACKING:
                // Logs the last location only when the application already holds one.
                Location trackedLocation = PictBaseApplication.getInstance().getLastLocation();
                if (trackedLocation != null) {
                    Log.d("Tracking.GeoLocIntent", "Speed : " + trackedLocation.getSpeed());
                    Log.d("Tracking.GeoLocIntent", "Coordinate : " + trackedLocation.getLatitude()+"/"+trackedLocation.getLongitude());
                }

                // Tracking setup only runs on KitKat (API 19) and later.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    PictBaseApplication.getInstance().setupGeoLocTracking();

                break;
        }
    }

    private void updateLastLocation() {
        if (apiClient == null) return;

        try {
            // Read the last location from the global app instance
            lastLocation = PictBaseApplication.getInstance().getLastLocation();

            // If no location is stored yet, take the best one known by the LocationManager providers
            if (lastLocation == null) {

                // Picks the best of the passive, network and GPS last-known fixes using
                // GeoLocHelper.isBetterLocation. Passive is the baseline and may itself be null.
                Location passiveLocation = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                Location networkLocation = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location gpsLocation = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);

                lastLocation = passiveLocation;
                if(networkLocation != null && GeoLocHelper.isBetterLocation(networkLocation, lastLocation)) lastLocation = networkLocation;
                if(gpsLocation != null && GeoLocHelper.isBetterLocation(gpsLocation, lastLocation)) lastLocation = gpsLocation;

                PictBaseApplication.getInstance().setLastLocation(lastLocation);

                BroadcastHelper.updateGPSConnection(this);
            }

            // If location is not null, store it in the global app instance
            if (lastLocation != null)
                PictBaseApplication.getInstance().setLastLocation(lastLocation);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

// ------------------------------------------------------------------------------------------------
// Google api clients methods
// ------------------------------------------------------------------------------------------------
    /**
     * Called when GoogleApiClient is connected to location services.
     *
     * If location tracking is enabled (auto location change detection)
     * or we don't have any location data yet, ask for
     * a location update (the listener is removed after the first one)
     *
     * @param dataBundle  Bundle of data provided to clients by Google Play services. May be null
     *                    if no content is provided by the service.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        connected = true;
        connecting = false;
        // The client is already connected here, so connectClient only recreates a missing geocoder
        // and does not call connect() again.
        connectClient();

        updateLastLocation();

        // Updates are requested when tracking is on or no location exists anywhere yet. The
        // listener removes itself after the first fix, so this yields one update per connection.
        if(Settings.getInstance().isGPSTrackingEnabled() || (lastLocation == null && PictBaseApplication.getInstance().getLastLocation() == null))
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        PictBaseApplication.getInstance().setLastLocation(location);

                        if(apiClient.isConnected()){
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                        }
                    }
                });
            } catch(SecurityException e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Dropping the client makes the next connectClient build a fresh one. Clearing both flags
        // also ends the wait loop in onHandleIntent.
        apiClient = null;
        geocoder  = null;
        connected = false;
        connecting = false;

        BroadcastHelper.updateGPSConnection(this);
    }


    @Override
    public void onConnectionSuspended(int i) {
        apiClient = null;
        geocoder  = null;
        connected = false;
        connecting = false;

        BroadcastHelper.updateGPSConnection(this);
    }

    @Override
    public void onDestroy(){
        disconnect();
        super.onDestroy();
    }

    /**
     * Called when the service is destroyed
     */
    public void disconnect(){
        if(apiClient != null) apiClient.disconnect();
        connecting = false;
    }
}
