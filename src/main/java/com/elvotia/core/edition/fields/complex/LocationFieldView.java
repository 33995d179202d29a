/*
 * Edits one location field of a document. A LocationModel holding an address and coordinates is
 * shown either as five structured text fields or as a single full-address field, with the
 * coordinates on a separate line. Typing goes through the field text watchers, which write into
 * the model, notify listeners, refresh the search button and paint the coordinates orange.
 * Programmatic updates go through setValue, which detaches the watchers, picks the display mode,
 * writes the texts and reattaches the watchers. The clear button, the search button and the map
 * activity result all end in setValue, either directly or through a geocoding callback such as
 * NameGeocodeCallback.
 */
package com.elvotia.core.edition.fields.complex;

import app.util.text.outline.TextBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.common.location.DAGeoCodingProvider;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.settings.AutofillActivity;
import com.elvotia.core.settings.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.widget.IconTextView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Locale;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Location field wrapper class. Location fields hold an address and its coordinates.
 */
public final class LocationFieldView extends StructureFieldWrapper implements
        ActivityResultRequester {

    public final static String PREFIX_LATLONG = "latlong";

    /**
     * Model which holds location data.
     */
    LocationModel model = new LocationModel();

    /**
     * True while the coordinates are taken to match the address: it is set after a successful name
     * geocoding and copied from the map activity result, defaulting to true. In setValue it
     * chooses grey over orange for the coordinates text, and it is one of the conditions for
     * reverse geocoding.
     */
    private boolean modelSynchronized = true;

    /**
     * These view references start null and are filled on first use by the matching getter, which
     * looks each one up once in getView() and caches it.
     */
    private EditText valueEdit;
    private IconTextView coordinatesView;
    private ImageButton mapButton;
    private Button hereButton;
    private ImageButton deleteButton;

    /**
     * The search button.
     */
    private Button searchButton;

    private EditText fullAddressView;
    private EditText streetNumberView;
    private EditText streetNameView;
    private EditText postalCodeView;
    private EditText cityView;
    private EditText countryView;
    /**
     * Each watcher is built once and kept, because removeTextChangedListener only drops the exact
     * instance that was added; setValue and onAddressFound rely on that to detach and reattach
     * them.
     */
    private FieldTextWatcher streetNumberWatcher = new StreetNumberWatcher(this);
    private FieldTextWatcher streetNameWatcher = new StreetNameWatcher(this);
    private FieldTextWatcher cityWatcher = new CityWatcher(this);
    private FieldTextWatcher postCodeWatcher = new PostCodeWatcher(this);
    private FieldTextWatcher countryWatcher = new CountryWatcher(this);
    private FieldTextWatcher addressWatcher = new AddressWatcher(this);
    /**
     * Set from the structure field in the constructor; the map intent only reports whether it is
     * non-null, through its list extra.
     */
    private Long listId;
    /**
     * Value as it was just before a map result replaced the model; it stays null until the first
     * such result.
     */
    private String oldValue;

    public LocationFieldView() {
    }

    /**
     * Attaches the click listeners and the text watchers.
     */
    private void attachListeners() {
        // Runs from the constructor and at the end of setValue. TextView keeps its watchers in a
        // list without checking for duplicates, so the text watchers must be detached before this
        // runs again, as setValue does. Click listeners are simply replaced.
        getMapButton().setOnClickListener(this::onMapButtonClick);
        getDeleteButton().setOnClickListener(this::onClearClick);
        getHereButton().setOnClickListener(this::onHereClick);
        getSearchButton().setOnClickListener(this::onSearchClick);
        getStreetNumberView().addTextChangedListener(streetNumberWatcher);
        getStreetNameView().addTextChangedListener(streetNameWatcher);
        getCityView().addTextChangedListener(cityWatcher);
        getPostalCodeView().addTextChangedListener(postCodeWatcher);
        getCountryView().addTextChangedListener(countryWatcher);
        getFullAddressView().addTextChangedListener(addressWatcher);
    }

    private void updateEnabledState() {
        // Sums the text lengths of the street name, postal code, city, country and full-address
        // fields. The street number is left out, so a field holding only 12 as street number gives
        // 0 and keeps search disabled.
        int textFieldLength = getStreetNameView().getText().length() + getPostalCodeView()
                .getText().length() + getCityView().getText().length() + getCountryView().getText()
                .length() + getFullAddressView().getText().length();
        getSearchButton().setEnabled(textFieldLength > 0);
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        // After the base handling of the given view, each of the six text fields is switched
        // explicitly and the search button's enabled state is recomputed from their contents.
        super.enableDisableView(view, enable);
        getPostalCodeView().setEnabled(enable);
        getFullAddressView().setEnabled(enable);
        getStreetNumberView().setEnabled(enable);
        getCityView().setEnabled(enable);
        getStreetNameView().setEnabled(enable);
        getCountryView().setEnabled(enable);
        updateEnabledState();
        // Disabling hides the four buttons, while enabling keeps whatever visibility each already
        // has instead of forcing VISIBLE. A map button hidden by the settings in the constructor
        // therefore stays hidden on later enable calls.
        getMapButton().setVisibility(enable ? getMapButton().getVisibility() : View.GONE);
        getHereButton().setVisibility(enable ? getHereButton().getVisibility() : View.GONE);
        getDeleteButton().setVisibility(enable ? getDeleteButton().getVisibility() : View.GONE);
        getSearchButton().setVisibility(enable ? getSearchButton().getVisibility() : View.GONE);
    }

    /**
     * @return {@link EditText} understood as the widget to modify.
     */
    protected EditText getEdit() {
        // Lazily looks up and caches the view with id value; the other getters below follow the
        // same pattern.
        return valueEdit != null ? valueEdit
                : (valueEdit = getView().findViewById(R.id.value));
    }

    /**
     * @return {@link IconTextView} containing latitude and longitude coordinates.
     */
    private IconTextView getCoordinatesView() {
        return coordinatesView != null ? coordinatesView
                : (coordinatesView = getView().findViewById(R.id.display_coord));
    }

    /**
     * @return {@link EditText} containing street number.
     */
    private EditText getStreetNumberView() {
        return streetNumberView != null ? streetNumberView
                : (streetNumberView = getView().findViewById(R.id.edit_street_number));
    }

    /**
     * @return {@link EditText} containing street name.
     */
    private EditText getStreetNameView() {
        return streetNameView != null ? streetNameView
                : (streetNameView = getView().findViewById(R.id.edit_street_name));
    }

    /**
     * @return {@link EditText} containing city name.
     */
    private EditText getCityView() {
        return cityView != null ? cityView
                : (cityView = getView().findViewById(R.id.edit_city_name));
    }

    /**
     * @return {@link EditText} containing postal code.
     */
    private EditText getPostalCodeView() {
        return postalCodeView != null ? postalCodeView
                : (postalCodeView = getView().findViewById(R.id.edit_postal_code));
    }

    /**
     * @return {@link EditText} containing country name.
     */
    private EditText getCountryView() {
        return countryView != null ? countryView
                : (countryView = getView().findViewById(R.id.edit_country_name));
    }

    /**
     * @return {@link EditText} containing full address.
     */
    private EditText getFullAddressView() {
        return fullAddressView != null ? fullAddressView
                : (fullAddressView = getView().findViewById(R.id.edit_full_address));
    }

    /**
     * @return Button allowing user to set his current location
     */
    private Button getHereButton() {
        return hereButton != null ? hereButton
                : (hereButton = getView().findViewById(R.id.list_item_location_here));
    }

    /**
     * @return Button allowing user to delete the selected location
     */
    private ImageButton getDeleteButton() {
        return deleteButton != null ? deleteButton : (deleteButton = getView().findViewById(
                R.id.imagebutton_list_item_location_delete));
    }

    /**
     * @return Button allowing the user to set the location thanks to a map
     */
    private ImageButton getMapButton() {
        return mapButton != null ? mapButton
                : (mapButton = getView().findViewById(R.id.imagebutton_list_item_location_map));
    }

    /**
     * @return the search {@link Button}.
     */
    private Button getSearchButton() {
        return searchButton != null ? searchButton
                : (searchButton = getView().findViewById(R.id.list_item_location_search));
    }

    /**
     * Handles the action when an address is found for a location.
     *
     * @param newAddress the address.
     */
    public Unit onAddressFound(Address newAddress) {
        // A null address leaves the field untouched. Otherwise the model is filled from the whole
        // Address, but only the five structured text fields are rewritten, each trimmed with
        // secureTrim; the full-address field is not touched here.
        if (newAddress != null) {
            // Updates the model
            model.setFromAddress(newAddress);

            // Updates the text views, with the watchers detached
            getStreetNumberView().removeTextChangedListener(streetNumberWatcher);
            // With the watchers detached, these setText calls do not fire afterTextChanged, so
            // they neither write the texts back over the model nor turn the coordinates orange.
            getStreetNameView().removeTextChangedListener(streetNameWatcher);
            getCityView().removeTextChangedListener(cityWatcher);
            getPostalCodeView().removeTextChangedListener(postCodeWatcher);
            getCountryView().removeTextChangedListener(countryWatcher);
            getStreetNumberView().setText(StringUtils.secureTrim(newAddress.getSubThoroughfare()));
            getStreetNameView().setText(StringUtils.secureTrim(newAddress.getThoroughfare()));
            getPostalCodeView().setText(StringUtils.secureTrim(newAddress.getPostalCode()));
            getCityView().setText(StringUtils.secureTrim(newAddress.getLocality()));
            getCountryView().setText(StringUtils.secureTrim(newAddress.getCountryName()));
            getStreetNumberView().addTextChangedListener(streetNumberWatcher);
            getStreetNameView().addTextChangedListener(streetNameWatcher);
            getCityView().addTextChangedListener(cityWatcher);
            getPostalCodeView().addTextChangedListener(postCodeWatcher);
            getCountryView().addTextChangedListener(countryWatcher);
            // Listeners are notified once, after all texts are in place, rather than once per
            // field as the watchers would do.
            notifyValueChanged();
            notifyFieldValueChanged();
            updateEnabledState();
        }

        // The Unit return type lets Kotlin callbacks call this directly; null is returned in every
        // case.
        return null;
    }

    /**
     * Handles the action when an address is geocoded.
     *
     * @param addressString the address, as a string.
     * @param result        the returned <code>Address</code>.
     */
    public Unit onGeocodedAddress(String addressString, Address result) {
        // On success, the coordinates and each address part are copied from the geocoder result
        // and the model is marked synchronized; the model's own address string is not changed. On
        // a null result only the raw query is stored as the address. For example, a failed search
        // for Paris from full-address mode keeps Paris in that field, because the structured parts
        // stay empty.
        if (result != null) {
            // Sets the model
            model.setLatitude(result.getLatitude());
            model.setLongitude(result.getLongitude());
            model.setStreetNumber(StringUtils.secureTrim(result.getSubThoroughfare()));
            model.setStreetName(StringUtils.secureTrim(result.getThoroughfare()));
            model.setCountryCode(StringUtils.secureTrim(result.getCountryCode()));
            model.setPostCode(StringUtils.secureTrim(result.getPostalCode()));
            model.setCountry(StringUtils.secureTrim(result.getCountryName()));
            model.setCity(StringUtils.secureTrim(result.getLocality()));
            modelSynchronized = true;
        } else {
            // Sets the raw address only
            model.setAddress(addressString);
        }

        // Updates the display
        setValue(model);

        return null;
    }

    @Override
    protected boolean isPerformingCompletion() {
        return false;
    }

    @SuppressWarnings("hiding")
    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context,
            StructureField structureField, ViewGroup viewsContainer, boolean editable,
            boolean beware, Document document, Line line) {
        // Builds a fresh view through the private constructor; this field does not use the beware
        // flag, the document or the line.
        return new LocationFieldView(context, structureField, viewsContainer, editable);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_location;
    }

    @Override
    public String getLabel() {
        // The label is the JSON value, so it is null for an empty location.
        return getValue();
    }

    @Override
    public int getLayoutId(boolean editable) {
        return R.layout.list_item_location;
    }

    @Override
    public String getOldValue() {
        // Null until a map result has been processed; after that it holds the pre-edit JSON, which
        // is itself null if the location was empty.
        return oldValue;
    }

    /**
     * @return the model as JSON, or null when it holds no location data.
     */
    @Override
    public String getValue() {
        // Returns null only when the address, street name, street number, country, city and post
        // code are all empty and both coordinates are null. The country code is not checked, so a
        // model holding only a country code still counts as empty.
        return TextUtils.isEmpty(model.getAddress())
                && TextUtils.isEmpty(model.getStreetName())
                && TextUtils.isEmpty(model.getStreetNumber())
                && TextUtils.isEmpty(model.getCountry()) && TextUtils.isEmpty(model.getCity())
                && TextUtils.isEmpty(model.getPostCode())
                && model.getLongitude() == null
                && model.getLatitude() == null ? null : model.getJson().toString();
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent intent) {
        super.processActivityResult(requestCode, resultCode, intent);
        // Only a successful geo-location request is handled. The old value is captured before the
        // model is replaced, so getOldValue reports the JSON from before the map edit.
        if (requestCode == ActivityResultRequester.GEO_LOCATION_REQUEST
                && resultCode == Activity.RESULT_OK) {
            oldValue = getValue();
            // Expects the model JSON under the location extra, the same key onMapButtonClick uses
            // for the outgoing intent.
            String newGeoString = intent.getStringExtra("location");
            try {
                model = LocationModel.fromJson(new JSONObject(newGeoString));
                modelSynchronized = intent.getBooleanExtra("isModelSynchronized", true);
            } catch (Exception e) {
                // A parse failure is logged and the previous model is kept; setValue below still
                // redraws the field.
                Timber.e(e, e.getClass().getName() + " while processActivityResult");
            }
            setValue(model);
        }
    }

    /*
     * Set Location value according to model data.
     */
    @Override
    public void setValue(Object newValue) {
        // Null is ignored without any redraw. A LocationModel is adopted as the model itself, and
        // a non-empty string is parsed as model JSON; a parse error returns before any view is
        // touched. An empty string keeps the current model but still redraws it, and any other
        // type fails the String cast.
        if (newValue == null) {
            return;
        }
        if (newValue instanceof LocationModel) {
            model = (LocationModel) newValue;
        } else if (!TextUtils.isEmpty((String) newValue)) {
            try {
                model = LocationModel.fromJson(new JSONObject((String) newValue));
            } catch (JSONException e) {
                Timber.e(e, "JSONException while LocationFieldView::setValue");
                return;
            }
        }

        // Detach the watchers while the texts are set programmatically
        getStreetNumberView().removeTextChangedListener(streetNumberWatcher);
        // Without this, every setText below would fire afterTextChanged, writing partial texts
        // back into the model, painting the coordinates orange and possibly showing the tooltip.
        getStreetNameView().removeTextChangedListener(streetNameWatcher);
        getCityView().removeTextChangedListener(cityWatcher);
        getPostalCodeView().removeTextChangedListener(postCodeWatcher);
        getCountryView().removeTextChangedListener(countryWatcher);
        getFullAddressView().removeTextChangedListener(addressWatcher);

        // If no structured address, displays the full address field only
        BaseActivity.setVisibilities(View.VISIBLE, getFullAddressView(), getStreetNumberView(),
                getStreetNameView(), getPostalCodeView(), getCityView(), getCountryView());
        // Structured mode is chosen when the street name, post code, city or country is set, or
        // when there is no full address at all. For example, address 1 Main St with every
        // structured part empty shows only the full-address field. The street number alone does
        // not count.
        if (!TextUtils.isEmpty(model.getStreetName()) || !TextUtils.isEmpty(model.getPostCode())
                || !TextUtils.isEmpty(model.getCity()) || !TextUtils.isEmpty(model.getCountry())
                || TextUtils.isEmpty(model.getAddress())) {
            // INVISIBLE rather than GONE hides the unused field while keeping its space in the
            // layout.
            BaseActivity.setVisibilities(View.INVISIBLE, getFullAddressView());
            // Updates the text views contents
            getCityView().setText(model.getCity());
            getCountryView().setText(model.getCountry());
            getPostalCodeView().setText(model.getPostCode());
            getStreetNameView().setText(model.getStreetName());
            getStreetNumberView().setText(model.getStreetNumber());
            // Retrieves the address from the coordinates
            if (model.hasLatLong() && model.isEmpty() && modelSynchronized) {
                // Reverse geocoding runs only when the model has coordinates, isEmpty holds and
                // the model is marked synchronized. The result comes back through AddressCallback
                // to onAddressFound, which fills the structured fields.
                LatLng latLng = new LatLng(model.getLatitude(), model.getLongitude());
                DAGeoCodingProvider.INSTANCE
                        .retrieveAddressFromLocation(latLng, new AddressCallback(this));
            }
        } else {
            // Full-address mode: the structured fields are hidden and only the raw address text is
            // shown.
            BaseActivity.setVisibilities(View.INVISIBLE, getCityView(), getCountryView(),
                    getPostalCodeView(), getStreetNameView(), getStreetNumberView());
            getFullAddressView().setText(model.getAddress());
        }
        // Attach the listeners again
        attachListeners();
        // Set search button state
        updateEnabledState();

        // Updates the coordinates display
        String coordText = "";
        if (model.hasLatLong()) {
            // Latitude and longitude are each rounded to three decimals in the default locale and
            // follow an Iconify icon token. For example, 48.85661 and 2.35222 give
            // {fa-location-arrow} 48.857  2.352, or 48,857 and 2,352 in a comma-decimal locale.
            coordText = TextBuilder
                    .concat("{fa-location-arrow} ", String
                            .format(Locale.getDefault(), "%.3f", model.getLatitude()), "  ",
                            String.format(Locale.getDefault(), "%.3f", model.getLongitude()));
        }
        // An empty string clears the line when the model has no coordinates.
        getCoordinatesView().setText(coordText);
        // Updates the coord color
        int coordTextColor = modelSynchronized ? R.color.light_grey
                : R.color.orange_end;
        // Grey marks coordinates that match the address; orange marks coordinates that may not.
        getCoordinatesView().setTextColor(ContextCompat.getColor(context, coordTextColor));

        // Notify registered listener that value has changed
        notifyValueChanged();
        notifyFieldValueChanged();

        // Reset cursor positions
        getStreetNumberView().setSelection(getStreetNumberView().getText().length());
        // Moves each structured field's caret to the end of its new text, so further typing
        // appends to it.
        getStreetNameView().setSelection(getStreetNameView().getText().length());
        getPostalCodeView().setSelection(getPostalCodeView().getText().length());
        getCityView().setSelection(getCityView().getText().length());
        getCountryView().setSelection(getCountryView().getText().length());

    }

    /**
     * Creates the field view.
     */
    private LocationFieldView(Context context, StructureField structureField,
            ViewGroup viewsContainer, boolean editable) {
        super(context, structureField, viewsContainer, editable);

        listId = structureField.getListId();

        // Attach listeners
        attachListeners();

        // Disable all fields in read-only mode (unless auto fill settings)
        boolean autoFill = context instanceof AutofillActivity
                && getStructureField().isAutoFill();
        // The field accepts input when it is editable, or when the context is an AutofillActivity
        // and the structure field is marked autofill.
        enableDisableView(getView(), isEditable() || autoFill);

        // This runs after enableDisableView, so the settings alone decide whether the map button
        // is shown at creation; later enable calls keep that visibility.
        boolean allowsMap = Settings.getInstance().getVerticalMetier()
                .getAllowsMap();
        getMapButton().setVisibility(allowsMap ? View.VISIBLE : View.GONE);
    }

    public void onMapButtonClick(View mapButton) {
        // The map screen opens when Google Play services are available or the device is offline.
        // Only when the services are missing and a network is present does it fall back to the
        // last known device location. For example, missing services while offline still open the
        // map.
        boolean areGooglePlayServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        if (areGooglePlayServicesAvailable || !NetworkHelper.isConnected()) {
            // Open the map activity unless Google Play services are missing while the
            // network is available
            if (activityResultHandler != null) {
                // The outgoing intent carries the raw address, whether the field belongs to a
                // list, the field's display label and the full model JSON. The result returns to
                // processActivityResult under GEO_LOCATION_REQUEST.
                Intent intent = new Intent(context, GeoLocationMapActivity.class);
                intent.putExtra("address", model.getAddress());
                intent.putExtra("list", listId != null);
                intent.putExtra("title",
                        structureField.getDisplayLabel());
                intent.putExtra("location",
                        model.getJson().toString());
                activityResultHandler.requestActivityResult(this, ActivityResultRequester.GEO_LOCATION_REQUEST, intent);
            } else {
                // Without a result handler nothing opens and only a warning is logged.
                Timber.w("No solution into requestGeoLocation");
            }
        } else {
            // Set current location according to location availability
            model.emptyAddress();
            // The address parts are cleared first. The location lookup only starts when the
            // context is a BaseActivity; otherwise the model is left emptied without a redraw.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onLastLocation(
                        new LocationFieldListener(LocationFieldView.this, ((BaseActivity) context)));
            }
        }
    }

    /**
     * Resets all the fields and the model.
     *
     * @param clearButton the clear button.
     */
    public void onClearClick(View clearButton) {
        // Strings are set to empty and coordinates to null, which is exactly what makes getValue
        // return null. setValue then redraws in structured mode, since the address is empty, and
        // clears the coordinates line.
        model.setAddress("");
        model.setStreetNumber("");
        model.setStreetName("");
        model.setPostCode("");
        model.setCity("");
        model.setCountry("");
        model.setCountryCode("");
        model.setLatitude(null);
        model.setLongitude(null);
        setValue(model);
    }

    /**
     * Sets the location from the device's last known position.
     */
    public void onHereClick(View setHereAddressButton) {
        // Same flow as the map button fallback: the address parts are emptied and a
        // LocationFieldListener receives the last location, but only when the context is a
        // BaseActivity.
        model.emptyAddress();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onLastLocation(
                    new LocationFieldListener(LocationFieldView.this, ((BaseActivity) context)));
        }
    }

    /**
     * Performs a geocoding.
     *
     * @param searchButton the search button.
     */
    public void onSearchClick(View searchButton) {
        // The query uses street number, street name, postal code, city and country, in that order.
        // In full-address mode the query is the full address text instead.
        StringBuilder addressBuilder = new StringBuilder();
        TextBuilder.appendWithSeparator(getStreetNumberView(), addressBuilder, " ");
        TextBuilder.appendWithSeparator(getStreetNameView(), addressBuilder, " ");
        TextBuilder.appendWithSeparator(getPostalCodeView(), addressBuilder, " ");
        TextBuilder.appendWithSeparator(getCityView(), addressBuilder, " ");
        // When the full-address field is visible, its text is the query and the structured parts
        // built above are discarded. Otherwise the country is appended last, with no separator
        // after it.
        String addressString = getFullAddressView().getVisibility() == View.VISIBLE
                ? getFullAddressView().getText().toString()
                : addressBuilder.append(getCountryView().getText()
                .toString())
                .toString();

        // The query is passed to the callback so that onGeocodedAddress can store it as the
        // address when nothing is found.
        DAGeoCodingProvider.INSTANCE
                .retrieveAddressFromName(addressString, new NameGeocodeCallback(this, addressString));
    }

    /**
     * Generic TextWatcher (template method pattern) for field editing, will set value entered
     * into internal model.
     */
    abstract class FieldTextWatcher implements TextWatcher {

        /**
         * Set the model corresponding field value to newVal.
         */
        abstract void setFieldValue(String newVal);


        /**
         * The before and during hooks do nothing; all work happens once the edit is complete.
         */
        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs after every edit to a watched field. It copies the text into the model through the
         * subclass, notifies listeners, refreshes the search button and paints the coordinates
         * orange because they may no longer match; modelSynchronized itself is not changed here.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // Update the model
            setFieldValue(editable.toString());

            // Notify registered listener that value has changed
            notifyValueChanged();
            notifyFieldValueChanged();

            // Update the state of the buttons
            updateEnabledState();

            // Set coordinates color
            getCoordinatesView().setTextColor(ContextCompat.getColor(context, R.color.orange_end));
            // The coordinates tooltip shows only while the coordinates line is visible, and only
            // once per user storage: the flag defaults to true and is set to false right after the
            // tooltip is shown.
            if (getCoordinatesView().getVisibility() == View.VISIBLE
                    && BaseApplication.getInstance().getUserStorageUnit()
                    .get("SU_KEY_GEOLOC_COORDS_TOOLTIP", true)) {

                // Anchored above the coordinates line and shown after a 200 ms delay.
                Tooltip.make(context,
                        new Tooltip.Builder(101).anchor(getCoordinatesView(), Tooltip.Gravity.TOP)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false)
                                        .outsidePolicy(true, false), 0L)
                                .showDelay(200L)
                                .text(context.getResources()
                                        .getString(R.string.location_field_view_tooltip_gps_coordinates))
                                .maxWidth(600).withArrow(true).withOverlay(false)
                                .withStyleId(R.style.TooltipLayoutElvotiaAirStyle)
                                .typeface(Typeface.DEFAULT)
                                .floatingAnimation(Tooltip.AnimationBuilder.SLOW).build()).show();
                // Don't display this tooltip anymore
                BaseApplication.getInstance().getUserStorageUnit()
                        .set("SU_KEY_GEOLOC_COORDS_TOOLTIP", false);
            }
        }

    }

    @Override
    public void beforePersist() {
    }
}
