/*
 * Lets the user view or pick a place on a Google map and returns it to the caller as LocationModel
 * JSON in the result intent. The read-only flag is read first, then initializeMapOverlays wires
 * the map tap, the address fields and the buttons, and restores the starting place from the
 * "location" extra by choosing a display mode from which fields it holds. Geocoding requests go to
 * the application object, and address-solved broadcasts come back through handleLocalIntentAction
 * into one of the two updateAddresses overloads, which move the single marker and refill the
 * fields. The fields location, currentPosition, currentAddress and marker hold the shared state,
 * and the save button turns them into the result before finishing.
 */
package elvotia.com.core.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.ExceptionHelper;
import elvotia.com.core.util.GeoLocHelper;
import elvotia.com.core.util.KeyboardHelper;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.StringUtils;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.model.LocationModel;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link GeoLocationMapActivity} est une activité d'affichage et de
 * modification d'une position sur une carte (type Google Maps).<br>
 * Elle s'utilise de la façon suivante :
 * 
 * <pre>
 * Intent intent = new Intent(this, GeoLocationMapActivity.class);
 * intent.putExtra(&quot;title&quot;, &quot;mon titre perso&quot;);
 * // si on lui donne une localisation existante.
 * intent.putExtra(&quot;location&quot;, location.getJson().toString());
 * // si on veut mettre en lecture seule
 * intent.putExtra(READ_ONLY, true);
 * startActivityForResult(intent, requestCode);
 * </pre>
 * 
 * <br>
 * et le retour se fera comme suit :
 * 
 * <pre>
 * protected void onActivityResult(int request, int result, Intent intent) {
 * if (result == RESULT_OK) {
 * try {
 * 	LocationModel location = LocationModel.fromJson(new JSONObject(intent.getStringExtra(&quot;location&quot;)));
 * }
 * catch (JSONException e) {
 * // fail
 * }
 * }
 * }
 * </pre>
 */
public class GeoLocationMapActivity extends AbstractMapActivity {
	/**
	 * Returned by getDefaultZoom and used as the zoom level of every camera animation toward the
	 * marker.
	 */
	public static final int INITIAL_ZOOM = 17;
	/**
	 * Le paramètre d'entrée location doit provenir d'un LocationModel en string
	 */
	public static final String LOCATION = "location";
	/**
	 * Si la carte est en lecture seule, uniquement afficher la position
	 */
	public static final String READ_ONLY = "is_read_only";

	public static final String ADDRESS = "address";

	/** Position courante, si elle a été renseignée précédemment. */
	private LatLng currentPosition = null;

	/**
	 * Hidden and left without a listener in read-only mode.
	 */
	private FloatingActionButton saveButton;

	/**
	 * Hidden and left without a listener in read-only mode, like the save button.
	 */
	private Button searchButton;
	/** Le champ saisie de nom de rue */
	private EditText streetNameInput;
	/** Le champ saisie de ville */
	private EditText cityInput;
	/** Le champ saisie pour le code postal */
	private EditText postCodeInput;
	/** Le champ saisie pour le pays */
	private EditText countryInput;

	/** Le champ saisie pour le numero de rue */
	private EditText streetNumberInput;

	/**
	 * Last geocoder result written into the fields; the save button takes the country code from it
	 * and sets none when it is null. It is cleared when reverse geocoding finds no address.
	 */
	private Address currentAddress;

	/**
	 * Model being edited and finally returned; it is replaced by the parsed "location" extra when
	 * one is given, and updated in place by map taps, geocoding results and the search button.
	 */
	private LocationModel location = new LocationModel();
	/**
	 * Reference to the one marker on the map; every placement removes the previous marker before
	 * adding the new one.
	 */
	private Marker marker = null;

	/**
	 * Option in the choice dialog for the result of geocoding the address; assigned only when that
	 * lookup returns at least one address, so it can still be null.
	 */
	private CheckBox addressChoiceBox;

	/**
	 * Option in the choice dialog for the result of reverse-geocoding the coordinates; assigned
	 * only when that lookup returns at least one address, so it can still be null.
	 */
	private CheckBox coordinatesChoiceBox;

	/**
	 * Option in the choice dialog that keeps the current value; created before the dialog is
	 * shown.
	 */
	private CheckBox keepValueChoiceBox;

	/**
	 * When true, map taps are ignored, the fields are disabled and the save and search buttons are
	 * hidden.
	 */
	private boolean isReadOnly = false;

	/**
	 * Handles the address-solved broadcast: when the intent carries an "Address" string the string
	 * overload of updateAddresses runs, otherwise a "Position" extra selects the coordinate
	 * overload, and with neither nothing happens.
	 */
	@Override
	protected void handleLocalIntentAction(Intent intent) {
		if (intent != null && intent.getAction() != null) {
			if ("com.elvotia.pictbase.intent.GPS_ADDRESS_SOLVED".equals(intent.getAction())) {
				@SuppressWarnings("unchecked")
				final List<Address> addresses = intent.getParcelableArrayListExtra("Addresses");
				String address = intent.getStringExtra("Address");
				boolean animate = intent.getBooleanExtra("AnimateTo", false);
				LatLng location = intent.getParcelableExtra("Position");
				
				if (address != null) {
					updateAddresses(addresses, address, animate);
				} else if (location != null) {
					updateAddresses(addresses, location, animate);
				}
			}
		}
	}

	/**
	 * Registers the address-solved action so that handleLocalIntentAction receives those
	 * broadcasts.
	 */
	@Override
	protected void addLocalIntentFilters(final List<IntentFilter> intentFilters) {
		if (intentFilters != null) {
			intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.GPS_ADDRESS_SOLVED"));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is already set when the parent's creation runs.
		isReadOnly = getIntent().getBooleanExtra(READ_ONLY, false);
		ElvotiaLogger.log(Level.INFO,"Read only ? "+isReadOnly);
		super.onCreate(savedInstanceState);

		// The toolbar is optional in the layout; without it the action bar set up by the parent is
		// used for the title.
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar2);
		if(toolbar!=null){
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// An empty or missing title leaves the default title unchanged.
		if (getIntent().hasExtra("title")) {
			String title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)){
				getSupportActionBar().setTitle(title);
			}
		}
	}

	/**
	 * Une position en entrée de la fonction est utilisée comme nouvelle
	 * position sélectionnée sur la carte. Cela implique aussi le rafraîchissement
	 * des adresses affichées.<br>
	 * Si le système est incapable de déterminer des adresses pour une position,
	 * les adresses affichées sont celles précédemment utilisées.
	 */
	protected void updateSelectedLocation(final LatLng targetLocation) {
		// The tapped coordinates go into the model right away, so they are kept even if reverse
		// geocoding later finds no address; the request then asks for an animated update.
		if (targetLocation != null) {
			updateCurrentAddress(targetLocation.latitude, targetLocation.longitude);
			PictBaseApplication.getInstance().retrieveAddressFromLocation(new LatLng(targetLocation.latitude, targetLocation.longitude), true, 1);
		}
	}

	/**
	 * Affecte la position actuelle sur la carte à la position spécifiée en
	 * argument.
	 */
	protected void updateCurrentAddress(double lat, double lng) {
		// Only the coordinates change; the stored address text and the input fields keep their
		// current values.
		location.setLatitude(lat);
		location.setLongitude(lng);
	}

	/**
	 * A null address is ignored. Otherwise the address is logged, kept as currentAddress, and its
	 * trimmed country, postal code, locality, street and street number fill the five fields.
	 */
	private void fillFieldsFromAddress(final Address address) {
		if (address != null) {
			// Debug
			ElvotiaLogger.log(Level.INFO,"Address toString : "+address.toString());
			ElvotiaLogger.log(Level.INFO,"AdminArea : "+address.getAdminArea());
			ElvotiaLogger.log(Level.INFO,"CountryCode : "+address.getCountryCode());
			ElvotiaLogger.log(Level.INFO,"CountryName : "+address.getCountryName());
			ElvotiaLogger.log(Level.INFO,"FeatureName : "+address.getFeatureName());
			ElvotiaLogger.log(Level.INFO,"Locality : "+address.getLocality());
			ElvotiaLogger.log(Level.INFO,"Phone : "+address.getPhone());
			ElvotiaLogger.log(Level.INFO,"PostalCode : "+address.getPostalCode());
			ElvotiaLogger.log(Level.INFO,"Premises : "+address.getPremises());
			ElvotiaLogger.log(Level.INFO,"SubAdminArea : "+address.getSubAdminArea());
			ElvotiaLogger.log(Level.INFO,"SubLocality : "+address.getSubLocality());
			ElvotiaLogger.log(Level.INFO,"SubThoroughfare : "+address.getSubThoroughfare());
			ElvotiaLogger.log(Level.INFO,"Thoroughfare : "+address.getThoroughfare());
			ElvotiaLogger.log(Level.INFO,"Lat : "+address.getLatitude());
			ElvotiaLogger.log(Level.INFO,"Lng : "+address.getLongitude());
			// Address line indices run from 0 to getMaxAddressLineIndex inclusive; when that index
			// is -1 the loop does not run.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				ElvotiaLogger.log(Level.INFO,"line "+i+" : "+address.getAddressLine(i));
			}
			currentAddress = address; // on enregistre l'adresse

			String country = StringUtils.secureTrim(address.getCountryName());
			String zipCode = StringUtils.secureTrim(address.getPostalCode());
			String city = StringUtils.secureTrim(address.getLocality());
			String streetName = StringUtils.secureTrim(address.getThoroughfare());
			String streetNumber = StringUtils.secureTrim(address.getSubThoroughfare());

			// Showing every field leaves the compact single-field mode; the save button later
			// reads the street number field's visibility to decide how to store the address.
			streetNameInput.setVisibility(View.VISIBLE);
			cityInput.setVisibility(View.VISIBLE);
			postCodeInput.setVisibility(View.VISIBLE);
			streetNumberInput.setVisibility(View.VISIBLE);
			countryInput.setVisibility(View.VISIBLE);
			streetNameInput.setText(streetName);
			cityInput.setText(city);
			postCodeInput.setText(zipCode);
			streetNumberInput.setText(streetNumber);
			countryInput.setText(country);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.geolocation_option_menu, menu);
		// Relies on the menu layout order: the first item holds the layer submenu, whose entry 0
		// is streets and entry 1 is satellite. Before the map is ready, streets is checked.
		final SubMenu subMenu = menu.getItem(0).getSubMenu();
		if (map != null && map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			subMenu.getItem(1).setChecked(true);
		}
		else {
			subMenu.getItem(0).setChecked(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = true;
		int itemId = item.getItemId();
		if (itemId == R.id.streets_layer_menuitem) {
			item.setChecked(true);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// The choice is also saved in Settings, and initializeMapOverlays applies it as the
			// starting layer.
			Settings.getInstance().setMapsDefaultLayer(GoogleMap.MAP_TYPE_NORMAL);
		} else if (itemId == R.id.satellite_layer_menuitem) {
			item.setChecked(true);
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			Settings.getInstance().setMapsDefaultLayer(GoogleMap.MAP_TYPE_SATELLITE);
		} else {
			// Any other item, such as the home-as-up button, is handled by the parent.
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (map != null) {
			// The compass is switched back on when onResume gets the map again.
			map.getUiSettings().setCompassEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
	            DCAnalyticsManager.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
				map = googleMap;
				map.getUiSettings().setCompassEnabled(true);
			}
		});
	}

	@Override
	protected int getDefaultZoom() {
		return INITIAL_ZOOM;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_geolist_map;
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	protected void initializeMapOverlays(final LatLng center, final float zoomLevel, final boolean animate) {
		// Applies the stored layer, then wires the map tap so that in editable mode a tap moves
		// the selection through updateSelectedLocation.
		map.getUiSettings().setCompassEnabled(true);
		map.setMapType(Settings.getInstance().getMapsDefaultLayer());

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(final LatLng point) {
				if (!isReadOnly){
					updateSelectedLocation(point);
				}
			}
		});

		map.getUiSettings().setMyLocationButtonEnabled(true);//Bouton de recentrage sur la position courante
		// Moves the map controls down by 60 pixels from the top edge.
		map.setPadding(0, 60,0,0);

		// The fields are looked up here, so methods that write to them expect this setup to have
		// run first.
		streetNumberInput = (EditText) findViewById(R.id.edit_street_number);
		streetNameInput = (EditText) findViewById(R.id.edit_street_name);
		cityInput = (EditText) findViewById(R.id.edit_city_name);
		postCodeInput = (EditText) findViewById(R.id.edit_postal_code);
		countryInput = (EditText) findViewById(R.id.edit_country_name);

		streetNumberInput.setEnabled(!isReadOnly);
		streetNameInput.setEnabled(!isReadOnly);
		cityInput.setEnabled(!isReadOnly);
		postCodeInput.setEnabled(!isReadOnly);
		postCodeInput.setEnabled(!isReadOnly);
		countryInput.setEnabled(!isReadOnly);

		saveButton = (FloatingActionButton) findViewById(R.id.fab_save);
		searchButton = (Button) findViewById(R.id.search);

		// In read-only mode the buttons are hidden and get no listeners, so nothing can change the
		// location or return a result through them.
		if (isReadOnly){
			saveButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
		}else{
			saveButton.setOnClickListener(saveClickListener);
			searchButton.setOnClickListener(searchClickListener);
		}

		// Runs only when no position was restored from saved state; otherwise the model's
		// coordinates are just synced with the restored position.
		if (currentPosition == null) {

			// A parse failure leaves the model as it was. A non-empty free-text address overwrites
			// the street name shown in the street field.
			String locationStr = getIntent().getStringExtra(LOCATION);
			if (!TextUtils.isEmpty(locationStr)) {
				JSONObject loc = null;
				try {
					ElvotiaLogger.log(Level.INFO,"String json loc : "+locationStr);
					loc = new JSONObject(locationStr);
					location = LocationModel.fromJson(loc);
					streetNumberInput.setText(location.getStreetNumber());
					streetNameInput.setText(location.getStreetName());
					postCodeInput.setText(location.getPostCode());
					cityInput.setText(location.getCity());
					countryInput.setText(location.getCountry());
					if (!TextUtils.isEmpty(location.getAddress())){
						streetNameInput.setText(location.getAddress());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (location != null) {
				ElvotiaLogger.log(Level.INFO,"loc not null");
				try {
					// The address copy has newlines and spaces removed and is used only for
					// emptiness tests, so a whitespace-only address counts as missing. A latitude
					// or longitude of exactly 0 also counts as missing.
					String address = null;
					if (!TextUtils.isEmpty(location.getAddress())){
						address = location.getAddress().replace("\n","").replace(" ","");
					}
					//v2
					if (
							TextUtils.isEmpty(location.getCountry())
							&& TextUtils.isEmpty(location.getCity())
							&& TextUtils.isEmpty(location.getStreetName())
							&& !TextUtils.isEmpty(address)
							&& location.getLatitude()!=null && location.getLatitude()!=0
							&& location.getLongitude()!=null && location.getLongitude()!=0
							){
						// Compact mode: the coordinates are present with only a free-text address,
						// so that text sits in the street field, the other fields are hidden and
						// the marker is placed without geocoding.
						ElvotiaLogger.log(Level.INFO,"mode V2");
						streetNameInput.setText(location.getAddress());
						cityInput.setVisibility(View.GONE);
						postCodeInput.setVisibility(View.GONE);
						streetNumberInput.setVisibility(View.GONE);
						countryInput.setVisibility(View.GONE);
						currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
						if(marker != null) {
							marker.remove();
						}

						int height = 120;
						marker = addMarker(currentPosition, height, null, null );
						if(animate) {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, getDefaultZoom()));
						}
					}
					//v3
					else if(
							location.getLatitude()!=null && location.getLatitude()!=0
							&& location.getLongitude()!=null && location.getLongitude()!=0
							&& !TextUtils.isEmpty(location.getCountry())
							&& !TextUtils.isEmpty(location.getCity())
							&& !TextUtils.isEmpty(location.getStreetName()) 
							&& !TextUtils.isEmpty(address) 
							){
						// Structured mode: the coordinates, country, city, street and address are
						// all present, so the fields are filled from the model and the marker is
						// placed without geocoding.
						streetNameInput.setText(location.getStreetName());
						cityInput.setText(location.getCity());
						postCodeInput.setText(location.getPostCode());
						streetNumberInput.setText(location.getStreetNumber());
						countryInput.setText(location.getCountry());
						currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
						if(marker != null) {
							marker.remove();
						}
						int height = 120;
						marker = addMarker(currentPosition, height, null, null );
						if(animate) {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, getDefaultZoom()));
						}
						ElvotiaLogger.log(Level.INFO,"mode V3");
					}
					//v1
					else if(
							location.getLatitude()!=null && location.getLatitude()!=0
							&& location.getLongitude()!=null && location.getLongitude()!=0
							&& TextUtils.isEmpty(address)
							){
						// Only coordinates: they are reverse-geocoded, and the result arrives
						// through the address-solved broadcast.
						ElvotiaLogger.log(Level.INFO,"only lat/lng");
						PictBaseApplication.getInstance().retrieveAddressFromLocation(new LatLng(location.getLatitude(), location.getLongitude()), true, 1);
					}
					else if(
							!TextUtils.isEmpty(address)
							&& (location.getLatitude()==null || location.getLatitude()==0)
							&& (location.getLongitude()==null || location.getLongitude()==0)
							){
						// Only an address: the raw, unstripped address text is geocoded by name.
						ElvotiaLogger.log(Level.INFO,"only addr");
						PictBaseApplication.getInstance().retrieveAddressFromName(location.getAddress(), true, 1);
					}
					else{
						// Fallback for mixed data. For latitude 45.0, longitude 0, address "Main
						// St" and no country: compact needs both coordinates, structured needs a
						// country, coordinates-only needs no address and address-only needs
						// latitude 0, so this branch runs and reverse-geocodes the device's last
						// known location, but only in editable mode.
						ElvotiaLogger.log(Level.INFO,"log else");
						final Location locationObject = PictBaseApplication.getInstance().getLastLocation();
						if (locationObject != null) {
							ElvotiaLogger.log(Level.INFO,"last loc ok");
							if(!isReadOnly){
								PictBaseApplication.getInstance().retrieveAddressFromLocation(new LatLng(locationObject.getLatitude(), locationObject.getLongitude()), true, 1);
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				final Location lastLoc = PictBaseApplication.getInstance().getLastLocation();
				ElvotiaLogger.log(Level.INFO,"last loc");
				if (lastLoc != null) {
					ElvotiaLogger.log(Level.INFO,"last loc ok");
					if(isReadOnly){
						PictBaseApplication.getInstance().retrieveAddressFromLocation(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude()), true, 1);
					}
				}
			}}
		else {
			updateCurrentAddress(currentPosition.latitude, currentPosition.longitude);

		}

		// Only warns; geocoding is still attempted without a network.
		if (!NetworkHelper.isConnected(this)) {
			Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With results, the first address fills the fields and its lines are joined with single
	 * spaces, so ["10 Main St", "Springfield"] becomes "10 Main St Springfield" as the model
	 * address, and the marker is placed with height 120. With no result but a position, only the
	 * coordinates change, currentAddress is cleared and the marker is added with height 0. With
	 * neither, only a toast appears.
	 */
	protected void updateAddresses(final List<Address> addressList, final LatLng location, final boolean animate) {
		if (addressList != null && addressList.size() > 0) {
			final StringBuilder address = new StringBuilder();
			fillFieldsFromAddress(addressList.get(0));
			for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
				address.append(addressList.get(0).getAddressLine(i));
				if (i < addressList.get(0).getMaxAddressLineIndex()) {
					address.append(" ");
				}
			}
			currentPosition = location;
			this.location.setLatitude(location.latitude);
			this.location.setLongitude(location.longitude);
			this.location.setAddress(address.toString());
			if(marker != null) {
				marker.remove();
			}
			int height = 120;
			marker = addMarker(location, height, null, null );
			if(animate) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, getDefaultZoom()));
			}
		} else if (location != null) {
			// The address text and the fields keep their previous values here; only the position
			// moves.
			Toast.makeText(getBaseContext(), R.string.no_address_found, Toast.LENGTH_SHORT).show();
			final String address = location.latitude + ", " + location.longitude;
			currentAddress = null;
			currentPosition = location;
			this.location.setLatitude(location.latitude);
			this.location.setLongitude(location.longitude);
			if(marker != null) {
				marker.remove();
			}
			marker = addMarker(location, 0, null, null );
			if(animate) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, getDefaultZoom()));
			}
		} else {
			Toast.makeText(getBaseContext(), R.string.no_address_found, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Forward-geocoding result: the first address's coordinates become the new position and its
	 * fields are filled. An empty list gives a "not recognized" toast, while a null list or an
	 * empty query string makes no change and shows nothing.
	 */
	protected void updateAddresses(final List<Address> addressList, final String address, final boolean animate) {
		if (addressList != null && !TextUtils.isEmpty(address)) {

			if(addressList.size() > 0){
				if(marker != null) {
					marker.remove();
				}
				currentPosition = new LatLng(addressList.get(0).getLatitude(),addressList.get(0).getLongitude());
				this.location.setLatitude(addressList.get(0).getLatitude());
				this.location.setLongitude(addressList.get(0).getLongitude());
				currentAddress=addressList.get(0);

				fillFieldsFromAddress(addressList.get(0));
				int height = 120;
				marker = addMarker(currentPosition, height,  null, null );
				if(animate) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, getDefaultZoom()));
				}

			}else{
				Toast.makeText(getBaseContext(), R.string.location_not_recognized, Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	protected void initializeMap(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Read before the parent's map initialization so that the restored position is set
			// before the overlays are built.
			currentPosition = savedInstanceState.getParcelable("current_marker_position");
		}
		super.initializeMap(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Uses the same key that initializeMap reads back; a failure is logged and reported to
		// Crashlytics instead of ending the activity.
		super.onSaveInstanceState(outState);
		try {
			if (currentPosition != null) {
				outState.putParcelable("current_marker_position", currentPosition);
			}
		} catch (Exception e) {
			Log.e("GeoLocationMapActivity", "Failed to save MapView state: " + ExceptionHelper.getMessage(e));
			Crashlytics.logException(e);
		}
	}

	/** Événement lié au bouton « search » */
	private final View.OnClickListener searchClickListener = new View.OnClickListener() {
		// In compact mode with the street field still equal to the model address, the user has not
		// edited anything, so the choice dialog opens instead of a new search. Otherwise the five
		// fields are joined with single spaces, for example "12", "Rue X", "75001", "Paris",
		// "France" into "12 Rue X 75001 Paris France"; empty fields leave double spaces. That text
		// becomes the model address and is geocoded by name.
		@Override
		public void onClick(final View view) {

			//si les champ sont visible alors  l'utilisateur a modifié
			//sinon si on recherche pour la première fois
			if (!(countryInput.getVisibility() == View.GONE && streetNameInput.getText().toString().equals(location.getAddress()))) {
				KeyboardHelper.hideKeyboard(GeoLocationMapActivity.this);

				String txt = streetNumberInput.getText().toString()+" "+streetNameInput.getText().toString()+" "+postCodeInput.getText().toString()+" "+cityInput.getText().toString()+" "+countryInput.getText().toString();
				location.setAddress(txt);
				PictBaseApplication.getInstance().retrieveAddressFromName(txt, true, 1);
			}else{
				ensureDatabaseOpen();
			}
		}
	};

	/** Événement lié au bouton « save » */
	private final View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// The marker position takes precedence over the model's coordinates. Visible
			// structured fields are copied into the model. In compact mode the structured fields
			// are set to null and the free text becomes the address.
			Intent i = new Intent();
			if(marker != null){

				location.setLatitude(marker.getPosition().latitude);
				location.setLongitude(marker.getPosition().longitude);
			}
			if (streetNumberInput.getVisibility()==View.VISIBLE){
				location.setStreetNumber(streetNumberInput.getText().toString());
				location.setStreetName(streetNameInput.getText().toString());
				location.setCity(cityInput.getText().toString());
				location.setCountry(countryInput.getText().toString());
				location.setPostCode(postCodeInput.getText().toString());
				if(currentAddress != null){
					location.setCountryCode(currentAddress.getCountryCode());
				}
			}
			else{
				location.setStreetNumber(null);
				location.setStreetName(null);
				location.setCity(null);
				location.setCountry(null);
				location.setPostCode(null);
				location.setCountryCode(null);
				location.setAddress(streetNameInput.getText().toString());

			}

			// If serialization fails, the result is still RESULT_OK but carries no location extra.
			try{
				i.putExtra(LOCATION, location.getJson().toString());
			}catch (JSONException e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK, i);
			finish();
		}
	};

	/** Affiche le choix entre la valeur saisie, celle trouvée par l'adresse et celle trouvée par les coordonnées. */
	private void ensureDatabaseOpen(){
		// Opens a non-cancelable dialog that shows a progress bar while two background lookups
		// run: geocoding the model address and reverse-geocoding its coordinates. The keep-value
		// row is added at once, and each lookup that finds an address inserts its row at index 0,
		// so keep-value stays last. If neither lookup finds anything, the progress bar stays and
		// the choices remain hidden.
		ElvotiaLogger.log(Level.INFO,"choice");
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,R.style.AppThemeAlertDialog);
		builder.setTitle(getString(R.string.warning));
		builder.setCancelable(false);

		final View layout = getLayoutInflater().inflate(R.layout.dialog_choice_location, null, false);
		TextView msgTxt = (TextView)layout.findViewById(R.id.message);
		msgTxt.setText(getString(R.string.msg_coords_addr));
		final ProgressBar progress = (ProgressBar)layout.findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);

		final LinearLayout choiceLayout = (LinearLayout)layout.findViewById(R.id.choice_holder);
		choiceLayout.setVisibility(View.GONE);
		builder.setView(layout);

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Keep-value or no selection just closes the dialog; the other choices apply the
				// stored result list through the matching updateAddresses overload.
				if(keepValueChoiceBox.isChecked()){
					dialog.dismiss();
				}
				else if(addressChoiceBox.isChecked()){
					// The tag holds the list returned by the name lookup, and the model address is
					// passed as the query.
					updateAddresses((List<Address>)addressChoiceBox.getTag(), location.getAddress(),true);					
				}else if(coordinatesChoiceBox.isChecked()){
					updateAddresses((List<Address>)coordinatesChoiceBox.getTag(), new LatLng(location.getLatitude(),location.getLongitude()),true);
				}else{
					dialog.dismiss();
				}
			}
		});

		View viewChoiceKeepValue = getLayoutInflater().inflate(R.layout.item_choice_location,null);
		((TextView)viewChoiceKeepValue.findViewById(R.id.result_from)).setText(R.string.keep_value);
		((TextView)viewChoiceKeepValue.findViewById(R.id.full_address)).setText(location.getAddress()+"\n"+location.getLatitude()+" "+location.getLongitude());
		keepValueChoiceBox = (CheckBox)viewChoiceKeepValue.findViewById(R.id.choice);
		// The three check boxes act as radio buttons: checking one unchecks the other two, with
		// null guards for rows that never appeared.
		keepValueChoiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(coordinatesChoiceBox!=null)coordinatesChoiceBox.setChecked(false);
					if(addressChoiceBox!=null)addressChoiceBox.setChecked(false);
				}
				
			}
		});
		
		choiceLayout.addView(viewChoiceKeepValue);
		
		AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(final Void... unused) {
				final Geocoder geocoder = new Geocoder(GeoLocationMapActivity.this);

				// The model address is read when the background work runs, not when the dialog is
				// built.
				return GeoLocHelper.getAddressFromName(geocoder, location.getAddress(), 1);
			}

			@Override
			protected void onPostExecute(final List<Address> addressList) {
				showNameResult(addressList);
			}

			private void showNameResult(final List<Address> addressList) {
				// A row is added only when the first result exists.
				if (addressList.size() > 0 && addressList.get(0) != null) {
					View viewChoiceAddress = getLayoutInflater().inflate(R.layout.item_choice_location,null);
					((TextView)viewChoiceAddress.findViewById(R.id.result_from)).setText("Valeur récupérée avec l'adresse : ");
					StringBuilder addrs = new StringBuilder();
					for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
						addrs.append(addressList.get(0).getAddressLine(i));
						if (i < addressList.get(0).getMaxAddressLineIndex()) {
							addrs.append(" ");
						}
					}
					addrs.append("\n");
					addrs.append(addressList.get(0).getLatitude() +" "+addressList.get(0).getLongitude());
					((TextView)viewChoiceAddress.findViewById(R.id.full_address)).setText(addrs.toString());
					addressChoiceBox = (CheckBox)viewChoiceAddress.findViewById(R.id.choice);
					addressChoiceBox.setTag(addressList);
					addressChoiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked){
								if(coordinatesChoiceBox!=null)coordinatesChoiceBox.setChecked(false);
								if(keepValueChoiceBox!=null)keepValueChoiceBox.setChecked(false);
							}
							
						}
					});
					
					choiceLayout.addView(viewChoiceAddress,0);
					// The first lookup to return a result hides the progress bar and reveals the
					// list; a later result only adds its row.
					if(choiceLayout.getVisibility()==View.GONE){
						progress.setVisibility(View.GONE);
						choiceLayout.setVisibility(View.VISIBLE);
					}
				}
			}

		};
		task.execute();
		
		AsyncTask<Void, Void, List<Address>> taskLocation = new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(final Void... unused) {
				final Geocoder geocoder = new Geocoder(GeoLocationMapActivity.this);
				ElvotiaLogger.log(Level.INFO,"reverse geoloc");
				// Uses the model's current coordinates as the reverse-geocoding input.
				return GeoLocHelper.getAddressFromLocation(geocoder, location.getLatitude(),location.getLongitude(), 1);
			}

			@Override
			protected void onPostExecute(final List<Address> addressList) {
				showLocationResult(addressList);
			}

			private void showLocationResult(final List<Address> addressList) {
				if (addressList.size() > 0 && addressList.get(0) != null) {	
					View viewChoiceCoordinate = getLayoutInflater().inflate(R.layout.item_choice_location,null);
					((TextView)viewChoiceCoordinate.findViewById(R.id.result_from)).setText("Valeur récupéré avec les coordonnées : ");
					StringBuilder addrs = new StringBuilder();
					for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
						addrs.append(addressList.get(0).getAddressLine(i));
						if (i < addressList.get(0).getMaxAddressLineIndex()) {
							addrs.append(" ");
						}
					}
					addrs.append("\n");
					addrs.append(addressList.get(0).getLatitude() +" "+addressList.get(0).getLongitude());
					((TextView)viewChoiceCoordinate.findViewById(R.id.full_address)).setText(addrs.toString());
					coordinatesChoiceBox = (CheckBox)viewChoiceCoordinate.findViewById(R.id.choice);
					coordinatesChoiceBox.setTag(addressList);
					coordinatesChoiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked){
								if(addressChoiceBox!=null)addressChoiceBox.setChecked(false);
								if(keepValueChoiceBox!=null)keepValueChoiceBox.setChecked(false);
							}
							
						}
					});
					choiceLayout.addView(viewChoiceCoordinate,0);
					if(choiceLayout.getVisibility()==View.GONE){
						progress.setVisibility(View.GONE);
						choiceLayout.setVisibility(View.VISIBLE);
					}
				}
			}

		};
		taskLocation.execute();
		// The dialog is shown right after both lookups start, and their rows appear as the results
		// arrive.
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
