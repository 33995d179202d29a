/*
 * Lets the user pick a location on a Google map, edit its address fields and return it as JSON in
 * the activity result. onCreate binds the views and requests the map; the static
 * initializeMapOverlays then wires the map and buttons and restores the starting location from the
 * LOCATION extra, choosing one of four cases. Map clicks, the search button and the device's last
 * location all go through DAGeoCodingProvider, and results come back through updateAddress or
 * onLocationPicked, which move the single green marker and fill the fields. locationModel, marker,
 * currentPosition, address and modelSynchronized are shared by all these paths, and the save
 * button turns them into the result before finishing.
 */
package com.elvotia.core.edition.fields.complex;

import app.util.text.outline.TextBuilder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.KeyboardHelper;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.common.location.DAGeoCodingProvider;
import com.elvotia.core.common.location.DALocationListener;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.maplayer.DALayerFactory;
import com.elvotia.core.submissions.maplayer.DisplayedMapLayerHolder;
import com.elvotia.core.submissions.maplayer.MapLayerInfoAdapter;
import com.elvotia.core.submissions.maplayer.MapLayerViewModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.maps.android.data.Feature;
import com.joanzapata.iconify.widget.IconTextView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import kotlin.Unit;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GeoLocationMapActivity extends BaseActivity {

   /**
    * Used both to read the incoming location JSON from the launching intent and to return the
    * edited JSON in the result intent.
    */
   public static final String LOCATION = "location";
   /**
    * Result extra that carries modelSynchronized, telling the caller whether the shown coordinates
    * still match the address fields.
    */
   public static final String IS_MODEL_SYNCHRONIZED = "isModelSynchronized";
   public static final String ADDRESS = "Addresses";
   public static final String POSITION = "Position";

   /**
    * Package-private and null until a map-ready callback assigns it. The onResume callback assigns
    * it; addMarker and onPause check for null, while the other paths assume it is already set.
    */
   GoogleMap map;

   private RecyclerView layerInfoRecycler;
   private MapLayerInfoAdapter layerInfoAdapter;
   /**
    * At most one marker is shown, because each path that adds a marker removes the previous one
    * first. It stays null when addMarker gets a null position or map.
    */
   private Marker marker;

   private EditText streetNumberField;
   private EditText streetNameField;
   private EditText cityField;
   private EditText countryField;
   private EditText postCodeField;
   private IconTextView coordinatesText;
   private View layersButton;
   private View layerInfoCard;
   private View loadingOverlay;
   private MapLayerViewModel mapLayerViewModel;
   private DisplayedMapLayerHolder displayedLayerHolder;
   /**
    * Last geocoded Address. Save copies its country code into the model only when it is non-null.
    */
   private Address address;
   /**
    * Restored from the saved state in onCreate. When it is non-null, initializeMapOverlays skips
    * reading the LOCATION extra and only copies these coordinates into the model.
    */
   private LatLng currentPosition = null;
   @NonNull
   private LocationModel locationModel = new LocationModel();
   /**
    * Set to true whenever showCoordinates runs, and set to false by any edit to the five address
    * fields.
    */
   private boolean modelSynchronized = false;
   /**
    * Used when no usable starting location exists. A non-null location is reverse-geocoded, then
    * onLastLocation is requested again with the no-op listener, so whatever that second request
    * delivers is dropped.
    */
   private DALocationListener lastLocationListener = new DALocationListener() {
      @Override public void onLastLocationProvided(@Nullable Location lastLocation) {
         // A null last location or a denial changes nothing; the map stays without a marker.
         if (lastLocation != null) {
            Timber.d(lastLocation.toString());
            reverseGeocode(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            onLastLocation(noOpLocationListener);
         }
      }

      @Override public void onLocationDenied(boolean hasMissingPermissions) {
         // Nothing to do here
      }
   };
   private DALocationListener noOpLocationListener = new DALocationListener() {
      @Override public void onLastLocationProvided(@Nullable Location lastLocation) {
         // NOOP
      }

      @Override public void onLocationDenied(boolean hasMissingPermissions) {
         // Nothing to do here
      }
   };

   /**
    * Returns Unit so Kotlin callers can use it as a callback; returning null satisfies that type
    * from Java. A null latLng only shows a toast. A null address moves the marker but leaves the
    * field text unchanged.
    */
   public Unit onLocationPicked(LatLng latLng, Address address) {
      if (latLng != null) {
         if (marker != null) {
            marker.remove();
         }
         currentPosition = latLng;
         locationModel.setLatitude(latLng.latitude);
         locationModel.setLongitude(latLng.longitude);

         //Then update the marker
         marker = addMarker(currentPosition, BitmapDescriptorFactory.HUE_GREEN);
         showCoordinates();

         //TODO: Prendre en compte le zoom actuel
         map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, (float) 17));

         // fillAddressFields calls setText, which fires the text watcher and clears
         // modelSynchronized. Calling showCoordinates again afterwards sets the flag back to true
         // and returns the text to grey.
         if (address != null) {
            this.address = address;
            fillAddressFields(this.address);
            showCoordinates();
         }

      } else {
         Toast.makeText(this, R.string.location_not_recognized, Toast.LENGTH_SHORT).show();
      }

      return null;
   }

   /**
    * Shows the marker position to three decimals in the default locale. For example, latitude
    * 48.85837 becomes "48.858", or "48,858" in a locale that uses a decimal comma. Without a
    * marker the text is empty. It also sets modelSynchronized and restores the grey colour that
    * the watcher turned orange.
    */
   private void showCoordinates() {
      String displayString = "";
      if (marker != null && marker.getPosition() != null) {
         displayString = TextBuilder.concat("{fa-location-arrow} ",
               String.format(Locale.getDefault(), "%.3f", marker.getPosition().latitude),
               "  ",
               String.format(Locale.getDefault(), "%.3f", marker.getPosition().longitude));
      }
      coordinatesText.setText(displayString);
      coordinatesText.setTextColor(ContextCompat.getColor(this, R.color.light_grey));

      modelSynchronized = true;
   }

   /**
    * Each component goes through StringUtils.secureTrim before it is shown. All five fields become
    * visible, and the save listener relies on streetNumberField being visible to choose structured
    * fields over free text.
    */
   private void fillAddressFields(@NonNull Address newAddress) {
      address = newAddress;
      String countryName = StringUtils.secureTrim(address.getCountryName());

      String postalCode = StringUtils.secureTrim(address.getPostalCode());

      String city = StringUtils.secureTrim(address.getLocality());

      String streetName = StringUtils.secureTrim(address.getThoroughfare());

      String streetNumber = StringUtils.secureTrim(address.getSubThoroughfare());

      streetNameField.setVisibility(View.VISIBLE);
      cityField.setVisibility(View.VISIBLE);
      postCodeField.setVisibility(View.VISIBLE);
      streetNumberField.setVisibility(View.VISIBLE);
      countryField.setVisibility(View.VISIBLE);

      streetNameField.setText(streetName);
      cityField.setText(city);
      postCodeField.setText(postalCode);
      streetNumberField.setText(streetNumber);
      countryField.setText(countryName);
   }

   /**
    * Result handling happens in CoordinatesAddressCallback, which is given this activity and the
    * point looked up.
    */
   private void reverseGeocode(LatLng latLng) {
      DAGeoCodingProvider.INSTANCE.retrieveAddressFromLocation(latLng, new CoordinatesAddressCallback(this, latLng));
   }

   /**
    * Static and given the activity; it needs the map to be set and the views already bound by
    * onCreate. A short tap first deselects a selected layer feature, and only when no feature is
    * selected does it pick a location. A long press always picks a location.
    */
   static void initializeMapOverlays(GeoLocationMapActivity activity, boolean animate) {

      activity.map.getUiSettings().setCompassEnabled(true);

      activity.map.setMapType(Settings.getInstance().getMapsDefaultLayer());

      activity.map.setOnMapClickListener(latLng -> {
         if (activity.displayedLayerHolder.isFeatureSelected()) {
            activity.displayedLayerHolder.deselectCurrentFeature();
         } else {
            activity.updateSelectedLocation(latLng);
         }
      });

      activity.map.setOnMapLongClickListener(latLng -> {
         activity.updateSelectedLocation(latLng);
      });

      activity.map.getUiSettings().setMyLocationButtonEnabled(true);

      // Adds 60 pixels of top padding, which pushes the map controls down.
      activity.map.setPadding(0, 60, 0, 0);

      FloatingActionButton save = (FloatingActionButton) activity.findViewById(R.id.fab_save);
      Button findAddress = (Button) activity.findViewById(R.id.search);
      save.setOnClickListener(activity.saveClickListener);
      findAddress.setOnClickListener(activity.searchClickListener);
      // The intent is read only on a fresh start. After a restore, the saved position wins.
      if (activity.currentPosition == null) {
         final String strLoc = activity.getIntent().getStringExtra(LOCATION);
         if (!TextUtils.isEmpty(strLoc)) {
            try {
               ElvotiaLogger.log(Level.INFO, "String json loc : " + strLoc);

               // The parsed JSON replaces the whole model. A JSONException is logged and leaves
               // the empty model, so the code falls through to the last-location case.
               activity.locationModel = LocationModel.fromJson(new JSONObject(strLoc));


               activity.streetNumberField.setText(activity.locationModel.getStreetNumber());
               activity.streetNameField.setText(activity.locationModel.getStreetName());
               activity.postCodeField.setText(activity.locationModel.getPostCode());
               activity.cityField.setText(activity.locationModel.getCity());
               activity.countryField.setText(activity.locationModel.getCountry());
            } catch (JSONException e) {
               Timber.i(e);
            }

         }

         // The address has newlines and spaces stripped and is used only to test for emptiness.
         // For example, "  \n" becomes "" and counts as empty, while the raw address is what gets
         // geocoded.
         String address = null;
         try {
            if (!TextUtils.isEmpty(activity.locationModel.getAddress())) {
               address = activity.locationModel.getAddress().replace("\n", "").replace(" ", "");
            }
            // Case one: nonzero coordinates plus country, city, street name and address restore
            // the fields and the marker with no geocoding, and the camera moves only when animate
            // is true. A coordinate of exactly 0 counts as missing here.
            if (activity.locationModel.getLatitude() != null && activity.locationModel.getLatitude() != 0 && activity.locationModel.getLongitude() != null && activity.locationModel.getLongitude() != 0 && !TextUtils.isEmpty(activity.locationModel.getCountry()) && !TextUtils.isEmpty(activity.locationModel.getCity()) && !TextUtils.isEmpty(activity.locationModel.getStreetName()) && !TextUtils.isEmpty(address)) {

               activity.streetNameField.setText(activity.locationModel.getStreetName());
               activity.cityField.setText(activity.locationModel.getCity());
               activity.postCodeField.setText(activity.locationModel.getPostCode());
               activity.streetNumberField.setText(activity.locationModel.getStreetNumber());
               activity.countryField.setText(activity.locationModel.getCountry());

               activity.currentPosition = new LatLng(activity.locationModel.getLatitude(),
                     activity.locationModel.getLongitude());

               if (activity.marker != null) {
                  activity.marker.remove();
               }

               activity.marker = activity.addMarker(activity.currentPosition, BitmapDescriptorFactory.HUE_GREEN);
               activity.showCoordinates();
               if (animate) {
                  activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(activity.currentPosition, (float) 17));
               }
               ElvotiaLogger.log(Level.INFO, "mode V3");

            } else if (activity.locationModel.hasLatLong() && TextUtils.isEmpty(address)) {
               ElvotiaLogger.log(Level.INFO, "only lat/lng");
               activity.reverseGeocode(new LatLng(activity.locationModel.getLatitude(),
                     activity.locationModel.getLongitude()));
            } else if (!TextUtils.isEmpty(address) && (activity.locationModel.getLatitude() == null || activity.locationModel.getLatitude() == 0)
                  && (activity.locationModel.getLongitude() == null || activity.locationModel.getLongitude() == 0)) {

               DAGeoCodingProvider.INSTANCE.retrieveAddressFromName(activity.locationModel.getAddress(), new AddressUpdateCallback(activity));
            } else {

               // No position yet, set to current localization
               // Simulate a user request to modify the position
               activity.onLastLocation(activity.lastLocationListener);
            }
         } catch (Exception e) {
            // Any exception is logged, and the map is left without a restored marker.
            Timber.e(e, e.getClass().getName() + " while GeoLocationMapActivity::initializeMapOverlays");
         }

      } else {
         // Only the model's coordinates are updated here; no marker is added.
         activity.updateCurrentAddress(activity.currentPosition.latitude, activity.currentPosition.longitude);
      }

      // This only warns; setup continues without a network.
      if (!NetworkHelper.isConnected()) {
         Toast.makeText(activity.getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
      }
   }

   private final View.OnClickListener searchClickListener = this::onSearchClick;

   /**
    * The marker position, when there is one, overrides the model's coordinates.
    */
   private final View.OnClickListener saveClickListener = view -> {
      // Saving data on result back
      final Intent returnIntent = new Intent();
      if (marker != null) {
         locationModel.setLatitude(marker.getPosition().latitude);
         locationModel.setLongitude(marker.getPosition().longitude);
      }
      // The fields become visible through fillAddressFields; otherwise their visibility comes from
      // the layout. When streetNumberField is hidden, the structured fields are cleared and the
      // street name text is saved as a free-text address.
      if (streetNumberField.getVisibility() == View.VISIBLE) {
         locationModel.setStreetNumber(streetNumberField.getText().toString());
         locationModel.setStreetName(streetNameField.getText().toString());
         locationModel.setCity(cityField.getText().toString());
         locationModel.setCountry(countryField.getText().toString());
         locationModel.setPostCode(postCodeField.getText().toString());
         // Without a geocoded Address, the country code keeps whatever value the model already
         // held.
         if (address != null) {
            locationModel.setCountryCode(address.getCountryCode());
         }
      } else {
         locationModel.setStreetNumber(null);
         locationModel.setStreetName(null);
         locationModel.setCity(null);
         locationModel.setCountry(null);
         locationModel.setPostCode(null);
         locationModel.setCountryCode(null);
         locationModel.setAddress(streetNameField.getText().toString());
      }

      returnIntent.putExtra(LOCATION, locationModel.getJson().toString());
      returnIntent.putExtra(IS_MODEL_SYNCHRONIZED, modelSynchronized);
      setResult(Activity.RESULT_OK, returnIntent);
      finish();
   };

   /**
    * Returns null when the position or the map is null, which leaves the marker field null. A
    * negative hue keeps the default icon; every caller passes HUE_GREEN.
    */
   private Marker addMarker(LatLng pos, float colorMarker) {
      if (pos == null || map == null) {
         return null;
      }

      MarkerOptions markerOptions = new MarkerOptions().position(pos);
      Marker current = map.addMarker(markerOptions);

      if (colorMarker >= 0) {
         current.setIcon(BitmapDescriptorFactory.defaultMarker(colorMarker));
      }
      current.showInfoWindow();

      return current;
   }

   /**
    * A single thread loads the map layers for DALayerFactory, and a main-looper Handler is passed
    * alongside it. onDestroy shuts the executor down, so queued tasks still finish but no new ones
    * are accepted.
    */
   private final ExecutorService layerExecutor = Executors.newSingleThreadExecutor();

   @Override
   protected void onDestroy() {
      super.onDestroy();
      layerExecutor.shutdown();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The watchers are attached while the views are bound, so later programmatic setText calls
      // during a restore also clear modelSynchronized.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_geolocation_field);

      mapLayerViewModel = KoinJavaUtils.getViewModel(this, MapLayerViewModel.class).getValue();
      displayedLayerHolder = new DisplayedMapLayerHolder(new DALayerFactory(
            layerExecutor,
            new Handler(Looper.getMainLooper())
      ));

      streetNumberField = (EditText) findViewById(R.id.edit_street_number);
      streetNumberField.addTextChangedListener(addressTextWatcher);
      streetNameField = (EditText) findViewById(R.id.edit_street_name);
      streetNameField.addTextChangedListener(addressTextWatcher);
      cityField = (EditText) findViewById(R.id.edit_city_name);
      cityField.addTextChangedListener(addressTextWatcher);
      postCodeField = (EditText) findViewById(R.id.edit_postal_code);
      postCodeField.addTextChangedListener(addressTextWatcher);
      countryField = (EditText) findViewById(R.id.edit_country_name);
      countryField.addTextChangedListener(addressTextWatcher);
      coordinatesText = (IconTextView) findViewById(R.id.display_coord);
      layersButton = findViewById(R.id.fab_layers);
      layerInfoCard = findViewById(R.id.card_layer_info);
      layerInfoRecycler = (RecyclerView) findViewById(R.id.layer_info_recycler_view);
      loadingOverlay = findViewById(R.id.map_loading_overlay);

      if (savedInstanceState != null) {
         // Read before the map is requested, so initializeMapOverlays can see the restored
         // position.
         currentPosition = (LatLng) savedInstanceState.getParcelable("current_marker_position");
      }
      // Obtain the SupportMapFragment and get notified when the map is ready to be used.
      SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.mapFragment);
      // MapReadyCallback is given this activity and the saved state.
      mapFragment.getMapAsync(new MapReadyCallback(this, savedInstanceState));

      Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar2);


      if (toolbarTop != null) {
         setSupportActionBar(toolbarTop);
         getSupportActionBar().setDisplayShowTitleEnabled(true);
         getSupportActionBar().setDisplayShowHomeEnabled(true);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      // A non-empty "title" extra replaces the toolbar title.
      if (getIntent().hasExtra("title")) {
         final String title = getIntent().getStringExtra("title");
         if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
         }
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      // The compass is disabled while paused; the callback in onResume turns it back on.
      if (map != null) {
         map.getUiSettings().setCompassEnabled(false);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Obtain the SupportMapFragment and get notified when the map is ready to be used.
      SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.mapFragment);
      // Each resume requests the map again, sends an analytics event and reassigns the map field.
      mapFragment.getMapAsync(new OnMapReadyCallback() {
         @Override
         public void onMapReady(GoogleMap googleMap) {
            DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
            map = googleMap;
            map.getUiSettings().setCompassEnabled(true);
         }
      });
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Saves under "current_marker_position", the key onCreate reads. The camera position goes
      // under "current_camera_position", and a RuntimeRemoteException raised while reading it is
      // logged without stopping the save.
      super.onSaveInstanceState(outState);

      if (currentPosition != null) {
         outState.putParcelable("current_marker_position", currentPosition);
      }

      try {
         if (map != null) {
            outState.putParcelable("current_camera_position", map.getCameraPosition());
         }
      } catch (RuntimeRemoteException e) {
         Timber.e(e, "RuntimeRemoteException while GeoLocationMapActivity::onSaveInstanceState");
      }
   }

   /**
    * Used by forward geocoding. The found Address supplies both the coordinates and the fields.
    * The marker is replaced and the camera zooms to level 17; a null result only shows a toast.
    */
   protected void updateAddress(Address foundAddress) {
      if (foundAddress != null) {
         if (marker != null) {
            marker.remove();
         }
         currentPosition = new LatLng(foundAddress.getLatitude(), foundAddress.getLongitude());
         locationModel.setLatitude(foundAddress.getLatitude());
         locationModel.setLongitude(foundAddress.getLongitude());
         address = foundAddress;
         fillAddressFields(address);

         // Push the result as a marker
         marker = addMarker(currentPosition, BitmapDescriptorFactory.HUE_GREEN);
         showCoordinates();
         map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, (float) 17));

      } else {
         Toast.makeText(this, R.string.location_not_recognized, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Changes only the model's coordinates; the marker and the fields are left alone.
    */
   protected void updateCurrentAddress(double latitude, double longitude) {
      locationModel.setLatitude(latitude);
      locationModel.setLongitude(longitude);
   }

   /**
    * The model's coordinates change at once, and the lookup result is handled by the callback.
    * This method does not move the marker.
    */
   protected void updateSelectedLocation(LatLng latLng) {
      if (latLng != null) {
         updateCurrentAddress(latLng.latitude, latLng.longitude);
         reverseGeocode(new LatLng(latLng.latitude, latLng.longitude));
      }
   }

   /**
    * Builds a geocoding query from street number, street name, post code and city, each appended
    * with a space separator, then the raw country text. The query is stored as the model's address
    * before the lookup, so it is kept even if geocoding finds nothing.
    */
   public void onSearchClick(View v) {
      KeyboardHelper.hideKeyboard(this);
      StringBuilder addr = new StringBuilder();

      TextBuilder.appendField(streetNumberField, addr, " ");
      TextBuilder.appendField(streetNameField, addr, " ");
      TextBuilder.appendField(postCodeField, addr, " ");
      TextBuilder.appendField(cityField, addr, " ");
      addr.append(countryField.getText().toString());
      final String newAddress = addr.toString();

      locationModel.setAddress(newAddress);

      DAGeoCodingProvider.INSTANCE.retrieveAddressFromName(newAddress, new AddressUpdateCallback(this));
   }

   /**
    * The observers call activity.map, so this must run after the map is assigned.
    */
   static void setupLayerPanel(GeoLocationMapActivity activity) {
      activity.displayedLayerHolder.setOnGeometricFormClickListener((feature) -> {
         GeoLocationMapActivity.showFeatureInfo(activity, feature);
      });
      activity.displayedLayerHolder.setOnDALayerLoadingListener(() -> {
         activity.loadingOverlay.setVisibility(View.GONE);
      });

      // Listen for base map changes
      activity.mapLayerViewModel.getMapBackgroundType().observe(activity, (Integer layerType) -> {
         int layer = layerType != null ? layerType : GoogleMap.MAP_TYPE_NORMAL;
         activity.map.setMapType(layer);
      });

      // Listen for layer change
      activity.mapLayerViewModel.getSelectedMapLayers()
            .observe(activity, (layers) -> {
               // A null layer list becomes an empty one, so the holder is still updated and the
               // overlay shown. The loading listener hides the overlay again.
               if (layers == null) {
                  layers = new ArrayList<>();
               }

               activity.loadingOverlay.setVisibility(View.VISIBLE);
               activity.displayedLayerHolder.updateDisplayedMap(activity, activity.map, layers);
            });

      activity.layersButton.setOnClickListener(new MapLayerClickListener(activity));

      activity.layerInfoAdapter = new MapLayerInfoAdapter(activity);
      // Feature properties are laid out in a two-column vertical grid.
      activity.layerInfoRecycler.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
      activity.layerInfoRecycler.setAdapter(activity.layerInfoAdapter);
   }

   /**
    * The info card and the layers button are never visible together. A null feature or one without
    * properties hides the card.
    */
   public static void showFeatureInfo(GeoLocationMapActivity activity, Feature clickedFeature) {
      if (clickedFeature == null || !clickedFeature.hasProperties()) {
         activity.layerInfoCard.setVisibility(View.GONE);
         activity.layersButton.setVisibility(View.VISIBLE);
      } else {
         activity.layerInfoCard.setVisibility(View.VISIBLE);
         activity.layersButton.setVisibility(View.GONE);

         activity.layerInfoAdapter.setData(clickedFeature);
      }
   }

   /**
    * One instance is shared by all five address fields.
    */
   private AddressTextWatcher addressTextWatcher = new AddressTextWatcher();

   private class AddressTextWatcher implements TextWatcher {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      /**
       * Any change, including a programmatic setText, marks the coordinates as out of date and
       * turns their text orange until showCoordinates runs again.
       */
      @Override
      public void afterTextChanged(Editable newValue) {
         modelSynchronized = false;
         coordinatesText.setTextColor(ContextCompat.getColor(GeoLocationMapActivity.this, R.color.orange_end));


         // The stored flag defaults to true, so the tooltip shows on the first edit; setting the
         // flag to false afterwards keeps it from showing again.
         if (BaseApplication.getInstance().getUserStorageUnit().get("SU_KEY_GEOLOC_COORDS_TOOLTIP", Boolean.TRUE).booleanValue()) {

            Tooltip.TooltipView tooltip = Tooltip.make(
                  GeoLocationMapActivity.this,
                  new Tooltip.Builder(101)
                        .anchor(coordinatesText, Tooltip.Gravity.TOP)
                        .closePolicy(new Tooltip.ClosePolicy()
                              .insidePolicy(true, false)
                              .outsidePolicy(true, false), 0)
                        .showDelay(200) //delay time before showing the tooltip
                        .text(getString(R.string.location_field_view_tooltip_gps_coordinates))
                        .maxWidth(600)
                        .withArrow(true)
                        .withOverlay(false)
                        .withStyleId(R.style.TooltipLayoutElvotiaAirStyle)
                        .typeface(Typeface.DEFAULT)
                        .floatingAnimation(Tooltip.AnimationBuilder.SLOW)
                        .build()
            );
            tooltip.show();
            BaseApplication.getInstance().getUserStorageUnit().set("SU_KEY_GEOLOC_COORDS_TOOLTIP", Boolean.FALSE);
         }
      }
   }
}
