package elvotia.com.core.ui;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.R;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.common.NFCAwareActivity;
import elvotia.com.core.util.ExceptionHelper;

import permissions.dispatcher.PermissionUtils;

/**
 * Base class for implementing a custom map activity.
 */
public abstract class AbstractMapActivity extends NFCAwareActivity {

	/**
	 * Position parameter
	 */
	public static final String POSITION = "position";

	/**
	 * Key to save | restore the current camera position
	 */
	public static final String CURRENT_CAMERA_POSITION = "current_camera_position";
	
	/**
	 * The google map ref
	 */
	protected GoogleMap map;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must contain a SupportMapFragment with the id mapFragment. Otherwise
		// initializeMap fails on a null fragment.
		setContentView(getLayoutId());
		initializeMap(icicle);
	}

	/**
	 * map stays null until onMapReady fires. addMarker and onSaveInstanceState check for that.
	 */
	protected void initializeMap(final Bundle savedInstanceState) {
		//When google maps are initialized
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
				map = googleMap;
				int defaultZoomLevel = getDefaultZoom();
				CameraPosition cameraPosition = null;
				if (savedInstanceState != null) {
					// This restores the camera saved by onSaveInstanceState, for example after a
					// rotation.
					cameraPosition = savedInstanceState.getParcelable(CURRENT_CAMERA_POSITION);
					if (cameraPosition != null) {
						//Restore current camera position
						map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
				// This needs location permission already granted. Otherwise the Maps API throws
				// SecurityException.
				if (PermissionUtils.hasSelfPermissions(AbstractMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
					map.setMyLocationEnabled(true);
				// The user's position is drawn when permitted, but the built-in my-location button is hidden.
				map.getUiSettings().setMyLocationButtonEnabled(false);

				//Then only if it's the first time of the map creation, we can center on the default markers bounds
				initializeMapOverlays(null, defaultZoomLevel, cameraPosition == null);
			}
		});
	}


	/**
	 * Gets the layout id regarding this activity
	 *
	 * @return the layout id
	 */
	protected abstract int getLayoutId();

	/**
	 * Initializes map overlays
	 *
	 * @param defaultMarkersBounds Bounds on which centering the map at first creation
	 * @param defaultZoomLevel     correct zoom level
	 * @param fitBounds            whether bounds needs to be fit with map or not
	 */
	protected abstract void initializeMapOverlays(LatLng defaultMarkersBounds, float defaultZoomLevel, boolean fitBounds);

	/**
	 * Gets the default zoom on first creation.
	 *
	 * @return The default zoom level.
	 */
	protected abstract int getDefaultZoom();


	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// A failure here is logged and reported but never stops the rest of the state from being
		// saved.
		try {
			if (map != null) {
				bundle.putParcelable(CURRENT_CAMERA_POSITION, map.getCameraPosition());
			}
		} catch (Exception e) {
			Log.e("AbstractMapActivity", "Failed to save MapView state: " + ExceptionHelper.getMessage(e));
			// Report the exception to Crashlytics
			Crashlytics.logException(e);
		}
	}

	/**
	 * Associate a marker to a location
	 * @param location Location
	 * @param color The default maker color if needed.
	 * @param title the marker title
	 * @param text Marker overlay item text
	 * @return Marker The container to add
	 */
	protected Marker addMarker(LatLng location, float color, String title, String text) {
		// Returns null when the location or the map is missing.
		Marker marker = null;

		if (location != null && map != null) {
			MarkerOptions markerOptions = new MarkerOptions().position(location);
			if (!TextUtils.isEmpty(title)) {
				markerOptions.title(title);
			}
			if (!TextUtils.isEmpty(text)) {
				markerOptions.snippet(text);
			}
			marker = map.addMarker(markerOptions);
			// A negative color keeps the default marker icon. Otherwise it is a hue for
			// defaultMarker, which expects 0 to 360.
			if (color >= 0) {
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(color));
			}
			// Only one info window shows at a time, so after several calls the last added marker's
			// window stays open.
			marker.showInfoWindow();
		}

		return marker;
	}

	@Override
	public void handleNFCData(NFCModel model) {
        /*
         * We don't use NFC data here
         */
	}

}
