package elvotia.com.core.service;

import android.app.Service;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.GeoLocHelper;

/**
 * This Service keeps the user's location up to date.
 * It connects a GoogleApiClient to get location data and stores the best location received.
 *
 * See also broadcast methods from BroadcastHelper
 */
public class GeoLocationService
        extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /* Intent extras constants */

    public static final String ACTION               = "Action";
    public static final String COORDINATES          = "Coordinates";
    public static final String ADDRESS              = "Address";
    public static final String STREET_NAME          = "StreetName";
    public static final String STREET_NUMBER        = "StreetNumber";
    public static final String ANIMATE_TO           = "AnimateTo";
    public static final String MAX_RESULTS          = "MaxResults";

    /* Actions constants */

    public static final int RETRIEVE_LAST_LOCATION      = 1000;
    public static final int SOLVE_ADDRESS_FROM_NAME     = 1001;
    public static final int SOLVE_ADDRESS_FROM_LOCATION = 1002;
    public static final int AUTOMATIC_TRACKING          = 1003;

    /* Used classes */

    private LocationRequest   locationRequest;
    private GoogleApiClient   apiClient;
    private Geocoder          geocoder;
    /**
     * A single listener instance is kept so the same object can be passed to
     * removeLocationUpdates.
     */
    private LocationListener  locationListener;
    private FusedLocationProviderApi fusedApi;

    // Services status
    private boolean connected           = false;
    private boolean connecting          = false;
    private boolean playServicesAvailable  = false;

    // Last known location
    private Location lastLocation = null;


    /**
     * Service initialization :
     * - Initializes data and checks google play services availability
     * - Initializes all involved services
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Start up status and connection status
        playServicesAvailable = isPlayServicesAvailable();
        geocoder = new Geocoder(this);

        // The client is built but not connected here. onStartCommand connects it.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Create the locationRequest object to track the user's position
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(60000);        // 1 minute
        locationRequest.setFastestInterval(30000); // 30 seconds

        // Read previous position
        lastLocation = PictBaseApplication.getInstance().getLastLocation();

        // Keep every location that is better than the stored one
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Null fixes are dropped, and only fixes that GeoLocHelper.isBetterLocation ranks
                // above the stored one replace it.
                if (location != null && GeoLocHelper.isBetterLocation(location, lastLocation)) {
                    lastLocation = location;
                    PictBaseApplication.getInstance().setLastLocation(lastLocation);
                }
            }
        };
    }

    private boolean isPlayServicesAvailable(){
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(GeoLocationService.this) == ConnectionResult.SUCCESS;
    }

    /**
     * Called when a new intent is received. Connects the Google api client if needed.
     *
     * @param intent    The intent that started the service.
     * @param flags     Additional data about this startup request. Ignored.
     * @param startId   Unique integer representing this specific request to start. Ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectClient();
        // START_STICKY has the system recreate the service after it is killed. The intent is never
        // read, so a null one on restart is harmless.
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

            if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()){
                connecting = true;
                apiClient.connect();
            }

            // Restart location updates if the client is connected & the locationRequest was closed
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure drops the client so that connectClient builds a new one. locationRequest is left
        // as it is.
        apiClient = null;
        geocoder  = null;
        connected = false;
        connecting = false;

        BroadcastHelper.updateGPSConnection(this);
    }

    /**
     * Start location updates and remove previous ones to refresh delay of auto updates
     */
    private void startLocationUpdates(){

        // Interval in minutes used when GPS tracking is off.
        int intervalMinute = 5;

        // A null locationRequest marks updates as stopped. It is non-null from onCreate until
        // onConnectionSuspended or disconnect clears it, so this block runs only after such a
        // reset.
        if (connected && apiClient != null && locationRequest == null) {
            // Note : true for 1 minute notifications, false for 5 minutes
            boolean gpsTracking = Settings.getInstance().isGPSTrackingEnabled();

            // If location updates were already requested, remove the previous location listener
            if(fusedApi != null && locationListener != null)
                fusedApi.removeLocationUpdates(apiClient, locationListener);

            // Create the locationRequest object to track the user's position
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // With tracking on, the interval is 60000 ms and the fastest interval 30000 ms. With
            // tracking off, both are 5 × 60000 = 300000 ms.
            locationRequest.setInterval( gpsTracking ? 1  * 60000 : intervalMinute * 60000);        // 1 or 5 minutes
            locationRequest.setFastestInterval( gpsTracking ? 30000 : intervalMinute * 60000 ); // 30s or 5 minutes

            // Read previous position (repetition to refresh lastLocation)
            lastLocation = PictBaseApplication.getInstance().getLastLocation();

            // Register the listener again
            fusedApi = LocationServices.FusedLocationApi;
            fusedApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        }
    }

    /**
     * Called when GoogleApiClient is connected to location services.
     *
     * If location tracking is enabled (auto location change detection)
     * or we don't have any location data yet, ask for location updates
     *
     * @param dataBundle  Bundle of data provided to clients by Google Play services. May be null
     *                    if no content is provided by the service.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.e("GeoLocation", "onConnected()");
        connected = true;
        connecting = false;
        // On the first connection, locationRequest is still the one from onCreate, so
        // startLocationUpdates skips and the request below uses 1 min / 30 s.
        connectClient();

        // Registration here happens only when tracking is on or no location is stored anywhere.
        if(Settings.getInstance().isGPSTrackingEnabled() || (lastLocation == null && PictBaseApplication.getInstance().getLastLocation() == null)) {
            fusedApi = LocationServices.FusedLocationApi;
            fusedApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        }
    }

    /**
     * Called when connection is suspended or lost: location updates are stopped
     * and will be restarted on the next connection
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Removing with the same listener instance stops delivery. Clearing locationRequest lets
        // the next connectClient register again. The client itself is kept.
        if(fusedApi != null && locationListener != null)
            fusedApi.removeLocationUpdates(apiClient, locationListener);

        locationRequest = null;
        geocoder = null;
        connected = false;
        connecting = false;

        BroadcastHelper.updateGPSConnection(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only, so binding returns null.
        return null;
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
        // Clearing locationRequest makes a later connection register updates again through
        // startLocationUpdates.
        locationRequest = null;
        connecting = false;
    }
}
