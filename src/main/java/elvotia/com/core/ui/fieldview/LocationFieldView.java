/*
 * Edits a location form field and keeps its value in a LocationModel that getValue serialises to
 * JSON, or to null when every part is empty. Text watchers on the full-address and structured
 * address edits copy each edit into the model. Outside setValue, they also drop the coordinates,
 * since typed text no longer matches them. setValue accepts a LocationModel, a JSON string or a
 * prefixed string, and shows either the single full-address edit or the structured edits. The map
 * button either reads a GPS fix or starts the map activity, and processActivityResult feeds the
 * map or list picker result back through setValue.
 */
package elvotia.com.core.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.GeoLocationMapActivity;
import elvotia.com.core.ui.SingleListActivity;
import elvotia.com.core.util.GeoLocHelper;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.model.LocationModel;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an ActivityResultRequester it is passed to activityResultHandler with GEO_LOCATION_REQUEST or
 * SINGLE_LIST_PICKER_REQUEST, and handles those results in processActivityResult.
 */
public class LocationFieldView extends StructureFieldWrapper implements ActivityResultRequester {

	/**
	 * Prefixes of the string formats that restoreFromRawValue reads: "address:<text>",
	 * "latlong:<lat>,<lon>" and "list:<id>#<text>". LIST_TYPE and PREFIX_LIST hold the same
	 * string.
	 */
	public static final String PREFIX_ADDRESS = "address";
	public static final String PREFIX_LATLONG = "latlong";
	public static final String LIST_TYPE = "list";
	public static final String PREFIX_LIST = "list";
	
	/**
	 * True while restoreFromRawValue rewrites the widgets, and reported through
	 * isPerformingCompletion.
	 */
	private boolean performingCompletion = false;

	private Long listId;
	private Button listButton;
	private EditText valueEdit;
	private ImageButton imgButton;

	/**
	 * Value captured by captureOldValue before a user edit or a picker result replaces the current
	 * one.
	 */
	private String oldValue; 

	/**
	 * Holds one reverse-geocoding result only until it is shown; it is reset to null afterwards so
	 * the next latlong restore geocodes again.
	 */
	private Address geocodedAddress = null;
	private Geocoder geocoder;

	/**
	 * Last non-empty string given to setValue; restoreFromRawValue sets it to null when the list
	 * id is empty or unparsable.
	 */
	private String rawValue;
	/**
	 * Normalised prefixed form of the value, for example "list:42#Gate B". It is sent to the map
	 * activity as the "address" extra.
	 */
	private String pendingValue;
	private ListItem selectedListItem;
	/**
	 * The model behind getValue. setValue and processActivityResult replace it outright, and the
	 * watchers always write into whichever instance is current.
	 */
	private LocationModel locationModel = new LocationModel();;
	private EditText fullAddressEdit;
	private EditText countryEdit;
	private EditText postCodeEdit;
	private EditText cityEdit;

	private EditText streetNameEdit;
	private EditText streetNumberEdit;

	private IconTextView coordDisplay;
	LocationFieldView() {
	}

	/**
	 * The watchers are attached before coordDisplay is looked up. They only touch it when text
	 * changes, and that happens later, in setValue or through user input.
	 */
	LocationFieldView(final Context context,
			final StructureField structureField, final ViewGroup parent, boolean isGrid) {
		super(context, structureField, parent, isGrid);

		listId = structureField.getListId();

		getImgButton().setOnClickListener(mapButtonClickListener);

		geocoder = new Geocoder(context, Locale.getDefault());
		
		// Every address watcher follows the same pattern: store the text in the model, clear the
		// coordinates if the edit came from the user, then notify.
		getStreetNumberEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				locationModel.setStreetNumber(s.toString());
				// clearCoordsOnEdit is false while setValue fills the edits, so loading a saved
				// value keeps its latitude and longitude.
				if (clearCoordsOnEdit){
					coordDisplay.setText("");
					locationModel.setLatitude(null);
					locationModel.setLongitude(null);
				}
				notifyValueChanged();
				notifyFieldValueChanged();
				
			}
		});
		getStreetNameEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				locationModel.setStreetName(s.toString());
				if (clearCoordsOnEdit){
					coordDisplay.setText("");
					locationModel.setLatitude(null);
					locationModel.setLongitude(null);
				}
				notifyValueChanged();
				notifyFieldValueChanged();
				
			}
		});
		getCityEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				locationModel.setCity(s.toString());
				if (clearCoordsOnEdit){
					coordDisplay.setText("");
					locationModel.setLatitude(null);
					locationModel.setLongitude(null);
				}
				notifyValueChanged();
				notifyFieldValueChanged();
				
			}
		});
		getPostCodeEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				locationModel.setPostCode(s.toString());
				if (clearCoordsOnEdit){
					coordDisplay.setText("");
					locationModel.setLatitude(null);
					locationModel.setLongitude(null);
				}
				notifyValueChanged();
				notifyFieldValueChanged();
				
			}
		});

		getCountryEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Changing the country also empties the country code, because the stored code
				// would no longer match the typed name.
				locationModel.setCountry(s.toString());
				if (clearCoordsOnEdit){
					locationModel.setCountryCode("");
					coordDisplay.setText("");
					locationModel.setLatitude(null);
					locationModel.setLongitude(null);
				}
				notifyValueChanged();
				notifyFieldValueChanged();
				
			}
		});
		// Starts blank; setValue fills it when both coordinates are present.
		coordDisplay = (IconTextView) getView().findViewById(R.id.display_coord);
		coordDisplay.setText("");

		getFullAddressEdit().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				locationModel.setAddress(s.toString());
				if (clearCoordsOnEdit){
					coordDisplay.setText("");
					locationModel.setLatitude(null);
					locationModel.setLongitude(null);
				}
				notifyValueChanged();
				notifyFieldValueChanged();
				
			}
		});
	}

	
	public ListItem getListItem(){
		return selectedListItem;
	}
	
	/**
	 * The edit getters look up their view on first call and cache it, so they can be called before
	 * or after setValue in any order.
	 */
	private EditText getStreetNumberEdit(){
		if (streetNumberEdit == null) {
			streetNumberEdit = (EditText) getView().findViewById(R.id.edit_street_number);
		}
		return streetNumberEdit;
	}
	
	private EditText getStreetNameEdit(){
		if (streetNameEdit == null) {
			streetNameEdit = (EditText) getView().findViewById(R.id.edit_street_name);
		}
		return streetNameEdit;
	}
	private EditText getCityEdit(){
		if (cityEdit == null) {
			cityEdit = (EditText) getView().findViewById(R.id.edit_city_name);
		}
		return cityEdit;
	}
	private EditText getPostCodeEdit(){
		if (postCodeEdit == null) {
			postCodeEdit = (EditText) getView().findViewById(R.id.edit_postal_code);
		}
		return postCodeEdit;
	}
	private EditText getCountryEdit(){
		if (countryEdit == null) {
			countryEdit = (EditText) getView().findViewById(R.id.edit_country_name);
		}
		return countryEdit;
	}
	
	private EditText getFullAddressEdit(){
		if (fullAddressEdit == null) {
			fullAddressEdit = (EditText) getView().findViewById(R.id.edit_full_address);
		}
		return fullAddressEdit;
	}
	
	/**
	 * isGrid is ignored; grid and list rows use the same layout.
	 */
	@Override
	protected int getLayoutId(boolean isGrid) {
			return R.layout.list_item_location;
	}

	@Override
	protected int getHeaderLayoutId() {
		return R.layout.grid_header_location;
	}
	
	protected EditText getEdit() {
		if (valueEdit == null) {
			valueEdit = (EditText) getView().findViewById(R.id.value);
		}

		return valueEdit;
	}

	protected Button getListBtn() {
		if (listButton == null) {
			listButton = (Button) getView().findViewById(R.id.listvalue);
		}
		return listButton;
	}

	/**
	 * Example: a model holding only latitude 48.8 still yields JSON, while a model whose text
	 * parts are all empty and whose coordinates are both null yields null.
	 */
	@Override
	public String getValue() {
		String jsonResult = null;
		try {
			if (
				!TextUtils.isEmpty(locationModel.getAddress()) ||					
				!TextUtils.isEmpty(locationModel.getStreetName()) ||
				!TextUtils.isEmpty(locationModel.getStreetNumber()) ||
				!TextUtils.isEmpty(locationModel.getCountry()) ||
				!TextUtils.isEmpty(locationModel.getCity()) ||
				!TextUtils.isEmpty(locationModel.getPostCode()) ||
				locationModel.getLongitude() != null ||
				locationModel.getLatitude() != null
				){
			
			jsonResult = locationModel.getJson().toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonResult;
	}

	@Override
	public String getOldValue() {
		return oldValue;
	}

	/**
	 * The value passed in always comes from getValue, so it is a String or null.
	 */
	private void captureOldValue(Object value) {
		oldValue = (String) value;
	}

	/**
	 * Guards the watchers: setValue sets it to false around its own setText calls and back to true
	 * afterwards.
	 */
	private boolean clearCoordsOnEdit = true;
	@Override
	public void setValue(Object value) {
		// The list selection is forgotten on every call; it comes back only if restoreFromRawValue
		// resolves a list id.
		selectedListItem = null;
		if (value instanceof LocationModel) {
			locationModel = (LocationModel) value;
			try {
				rawValue = locationModel.getJson().toString();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A null or empty string skips this block, so the current model stays in place and is
			// redisplayed.
			if (!TextUtils.isEmpty((String)value)) {
				rawValue = (String) value;
				try {
					// Non-JSON text such as "latlong:48.8,2.3" raises JSONException and is handed
					// to the prefix parser instead.
					locationModel = LocationModel.fromJson(new JSONObject((String) value));

				} catch (JSONException e) {
					e.printStackTrace();
					// Not JSON: parse the prefixed string format
					restoreFromRawValue();
				}
			}
		}
		if (locationModel != null) {
			clearCoordsOnEdit = false;
			 try {
			 ElvotiaLogger.log(Level.INFO, "loc : " + locationModel.getJson().toString());
			 } catch (JSONException e) {
			 e.printStackTrace();
			 }
			// The single full-address edit is used only when country and city are empty and an
			// address is present. Example: {address:"12 Main St"} shows one edit, and any city or
			// country switches to the five structured edits.
			if (TextUtils.isEmpty(locationModel.getCountry()) && TextUtils.isEmpty(locationModel.getCity()) && !TextUtils.isEmpty(locationModel.getAddress())){
				getFullAddressEdit().setVisibility(View.VISIBLE);
				getFullAddressEdit().setText(locationModel.getAddress());
				getCityEdit().setVisibility(View.GONE);
				getCountryEdit().setVisibility(View.GONE);
				getPostCodeEdit().setVisibility(View.GONE);
				getStreetNameEdit().setVisibility(View.GONE);
				getStreetNumberEdit().setVisibility(View.GONE);

			}else {
				getCityEdit().setText(locationModel.getCity());
				getCountryEdit().setText(locationModel.getCountry());
				getPostCodeEdit().setText(locationModel.getPostCode());
	
				getStreetNameEdit().setText(locationModel.getStreetName());
				getStreetNumberEdit().setText(locationModel.getStreetNumber());
				getCityEdit().setVisibility(View.VISIBLE);
				getCountryEdit().setVisibility(View.VISIBLE);
				getPostCodeEdit().setVisibility(View.VISIBLE);
				getStreetNameEdit().setVisibility(View.VISIBLE);
				getStreetNumberEdit().setVisibility(View.VISIBLE);
				getFullAddressEdit().setVisibility(View.GONE);
			}
			clearCoordsOnEdit = true;

			// Coordinates show with three decimals in the default locale, so 48.85837 appears as
			// "48.858"; some locales use a comma as the separator.
			if (locationModel.getLatitude() != null && locationModel.getLongitude() != null){
				coordDisplay.setText("{fa-location-arrow} " +String.format("%.3f", locationModel.getLatitude()) + "  " + String.format("%.3f", locationModel.getLongitude()));	
			} else {
				coordDisplay.setText("");
			}						
		}
		notifyValueChanged();
		notifyFieldValueChanged();
		// Disable the view when read-only
		if (isReadonly()) {
			super.enableDisableView(getView(),!isReadonly());
		}
	}
	
	
	// Restores the value from the prefixed string format (latlong:, address: or list:)
	private void restoreFromRawValue() {
		// Every branch below resets this flag before notifying listeners, so listeners see the
		// completed value.
		performingCompletion = true;
		if (rawValue.startsWith(PREFIX_LATLONG + ":")) {
			// Example: "latlong:48.8,2.3" splits into ["latlong","48.8,2.3"], and the second part
			// then splits on the comma into ["48.8","2.3"]. A second part equal to the field name
			// counts as no value.
			String[] longLatParts = rawValue.split(":");
			boolean setTextOverCompleted = true;
			if (longLatParts.length < 2
					|| longLatParts[1].equals(structureField.getName())) {
				// Only prefix, no value: use code value
				setTextOverCompleted = false;

			} else {
				// Value: get the label according to it
				longLatParts = longLatParts[1].split(",");
			}
			if (setTextOverCompleted) {
				try {
					locationModel = new LocationModel();
					locationModel.setLatitude(Double.parseDouble(longLatParts[0]));
					locationModel.setLongitude(Double.parseDouble(longLatParts[1]));
					// Reverse geocoding runs only when the network is connected and no cached
					// address is waiting; otherwise the raw numbers are shown.
					if (geocodedAddress==null && NetworkHelper.isConnected(context)) {
						
						List<Address> addressList = geocoder.getFromLocation(Double.parseDouble(longLatParts[0]), 
								Double.parseDouble(longLatParts[1]), 1);
						if (addressList.size() > 0) {
							geocodedAddress = addressList.get(0);
						}
					}
					String geocodedAddressToString = "";
					if (geocodedAddress!=null){
						// Joins the address lines with newlines and adds none after the last one.
						// Example: max index 1 gives "line0\nline1".
						for (int add = 0; add <= geocodedAddress.getMaxAddressLineIndex(); add++){
							geocodedAddressToString += add < geocodedAddress.getMaxAddressLineIndex() ? geocodedAddress.getAddressLine(add) +"\n" : geocodedAddress.getAddressLine(add);
						}
						getEdit().setText(geocodedAddressToString) ;
						geocodedAddress=null;
					} else {
						getEdit().setText(longLatParts[0] + ", " + longLatParts[1]);
					}
					pendingValue = rawValue;
					performingCompletion = false;

					notifyValueChanged();
					notifyFieldValueChanged();
				} catch (NumberFormatException e) {
					Toast.makeText(getContext(),
							R.string.no_address_found, Toast.LENGTH_SHORT).show();


					Log.e(getContext().getString(R.string.app_name) + " "
							+ getClass().getSimpleName(),
							"Error while parsing String latlongs to double", e);
				} catch (IOException e) {
					Toast.makeText(getContext(),
							R.string.no_address_found, Toast.LENGTH_SHORT).show();

					Log.e(getContext().getString(R.string.app_name) + " "
							+ getClass().getSimpleName(),
							"Error while geoCoding latlong", e);

				}
			} else {
				pendingValue = rawValue;
				performingCompletion = false;
				notifyValueChanged();
				notifyFieldValueChanged();
			}
		} else if (rawValue.startsWith(PREFIX_ADDRESS + ":")) {
			// addressParts[1] is the text between the first and the second colon, so any later
			// colon ends the stored address.
			String[] addressParts = rawValue.split(":");
			if (addressParts.length >= 2
					&& !addressParts[1].equals(structureField.getName())) {
				getEdit().setText(addressParts[1]);
				locationModel = new LocationModel();
				locationModel.setAddress(addressParts[1]);
			}
			performingCompletion = false;
			notifyValueChanged();
			notifyFieldValueChanged();
		} else {
			try {
				// Example: "list:42#Gate B" gives listValue "42" and edit text "Gate B". A string
				// without the prefix, such as "42" from the list picker, is used whole as the id.
				boolean restoringList = rawValue.startsWith(PREFIX_LIST + ":");

				String listValue = rawValue;
				if (restoringList) {
					int hashIndex = rawValue.indexOf("#");
					listValue = rawValue.substring(rawValue.indexOf(":") + 1,
							hashIndex);

					// Free text only field
					String editValue = rawValue.substring(hashIndex + 1);
					boolean noListValue = TextUtils.isEmpty(editValue);
					// With empty text, listTextWatcher is detached during setText so that it does
					// not clear pendingValue and rawValue, then attached again.
					if (noListValue) {
						getEdit().removeTextChangedListener(listTextWatcher);
					}
					getEdit().setText(editValue);
					if (noListValue) {
						getEdit().addTextChangedListener(listTextWatcher);
					}
				}

				// An empty id resets the button to its placeholder and clears both stored strings.
				if (TextUtils.isEmpty(listValue)) {
					rawValue = null;
					this.getListBtn().setText(R.string.list_edit_placeholder_text);
					pendingValue = null;
				} else {
					// If no item has this id, the button label and pendingValue keep their
					// previous values.
					selectedListItem = ListItemDAO
							.getInstance()
							.findByPrimaryKey(Long.parseLong(listValue));
					if (selectedListItem != null) {
						this.getListBtn().setText(
								selectedListItem.getCaption());
						// Both branches produce the same "list:<id>#<text>" shape. A bare id
						// becomes, for example, "list:42#" followed by the current edit text.
						if (restoringList) {
							pendingValue = PREFIX_LIST + ":"
									+ selectedListItem.getId() + "#"
									+ getEdit().getText().toString();
						} else {
							pendingValue = PREFIX_LIST + ":"
									+ rawValue + "#"
									+ getEdit().getText().toString();
						}
					}
				}

			} catch (NumberFormatException e) {
				rawValue = null;
				getListBtn().setText(
						R.string.list_edit_placeholder_text);

				Log.e(getContext().getString(R.string.app_name) + " "
						+ getClass().getSimpleName(),
						"Error while parsing String ListItem Id to double", e);
			} finally {
				performingCompletion = false;
				notifyValueChanged();
				notifyFieldValueChanged();
			}
		}
	}

	/**
	 * Captures the old value before each change. Afterwards, non-empty text becomes the model's
	 * address when there is no list or no selected item; otherwise it rebuilds pendingValue with
	 * the item id. Empty text clears pendingValue and rawValue.
	 */
	private final TextWatcher listTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			captureOldValue(getValue());
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				// With a list and a selected item: store prefix and list Id
				// and append text value
				if (listId == null || selectedListItem == null) {
					locationModel.setAddress(s.toString());

				} else {
					pendingValue = PREFIX_LIST + ":"
							+ selectedListItem.getId() + "#" + s.toString();
				}
				notifyValueChanged();
			} else {
				pendingValue = null;
				rawValue = null;
			}
			notifyFieldValueChanged();
		}
	};

	@Override
	protected boolean isPerformingCompletion() {
		return performingCompletion;
	}

	@Override
	public void beforePersist() {
	}

	protected ImageButton getImgButton() {
		if (imgButton == null) {
			imgButton = (ImageButton) getView().findViewById(R.id.mapIcon);
		}

		return imgButton;
	}

	/**
	 * The label is the same JSON string as the value, or null when the location is empty.
	 */
	@Override
	public String getLabel() {

		return getValue();
	}

	/**
	 * Briefly making the button focusable in touch mode lets it take focus from any edit before
	 * the picker opens.
	 */
	private final View.OnClickListener listButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			listButton.requestFocus();
			listButton.setFocusableInTouchMode(true);
			listButton.requestFocusFromTouch();
			listButton.setFocusableInTouchMode(false);

			// Without an activityResultHandler a click does nothing, since the picker result could
			// not be delivered.
			if (activityResultHandler != null) {
				LocationFieldView.this.requestSingleListActivityResult();
			}
		}
	};
	private final View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
		

			if (activityResultHandler != null) {
				LocationFieldView.this.requestGeoLocation();		
			}
		}
	};

	/**
	 * When the network is up and Play Services does not report SUCCESS, only a GPS fix is tried,
	 * and nothing happens if GPS is off. In every other case the map activity starts with the
	 * current value.
	 */
	protected void requestGeoLocation() {
		if (NetworkHelper.isConnected(context) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			if (GeoLocHelper.isGPSEnabled(getContext())) {
				requestCurrentGpsLocation();
			}
		}else{
		Intent intent = new Intent(context, GeoLocationMapActivity.class);
		intent.putExtra("address", pendingValue);
		// Tells the map activity whether this field is backed by a list, and whether editing is
		// allowed there.
		intent.putExtra("list", listId != null);
		intent.putExtra("is_read_only", isReadonly());
		intent.putExtra("title", structureField.getDisplayLabel());
		
		if (locationModel != null) {
			
			try {
				// If serialising fails, the "location" extra is left out and the map activity
				// starts without it.
				intent.putExtra("location", locationModel.getJson().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		activityResultHandler.requestActivityResult(this,
				GEO_LOCATION_REQUEST, intent);
		
		}
	}

	/**
	 * A cached GPS fix is applied at once and only sets coordinates. Otherwise one fix is
	 * requested, and when it arrives it also writes "lat, lon" as the address before calling
	 * setValue.
	 */
	private void requestCurrentGpsLocation() {
		LocationManager locManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null){
			locationModel.setLongitude(loc.getLongitude());
			locationModel.setLatitude(loc.getLatitude());
			setValue(locationModel);
		} else {
			LocationListener locListener = new LocationListener(){
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.d("BB","onStatusChanged");
				}
					
				@Override
				public void onProviderEnabled(String provider) {
					Log.d("BB","onProviderEnabled");
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					Log.d("BB","onProviderDisabled");
				}
				
				@Override
				public void onLocationChanged(Location loc) {
					Log.d("BB","onLocationChanged");
				    // called when a new location is found by the 
				    // gps lookup
					if (loc != null && LocationFieldView.this != null) {
						locationModel.setLongitude(loc.getLongitude());
						locationModel.setLatitude(loc.getLatitude());
						locationModel.setAddress(String.valueOf(loc.getLatitude()) + ", " + String.valueOf(loc.getLongitude()));
						setValue(locationModel);
					}
				}
			};
			// A null looper makes the listener run on the calling thread's looper.
			locManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locListener, null);			
		}
		
	}

	/**
	 * -1 marks that no item is currently selected.
	 */
	protected void requestSingleListActivityResult() {
		final Intent intent = new Intent(context, SingleListActivity.class);
		intent.putExtra("root_list_id", listId);
		intent.putExtra("selected_list_item_id",
				selectedListItem != null ? selectedListItem.getId().longValue() : -1L);
		intent.putExtra("title", structureField.getDisplayLabel());

		activityResultHandler.requestActivityResult(this,
				SINGLE_LIST_PICKER_REQUEST,
				intent);
	}

	@Override
	public long getRequesterId() {
		return super.getRequesterId();
	}

	/**
	 * Example: the list picker returns id 42, and setValue("42") fails JSON parsing, so
	 * restoreFromRawValue treats "42" as a bare list id. If the map JSON fails to parse, the
	 * previous model is passed to setValue again.
	 */
	@Override
	public void processActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.processActivityResult(requestCode, resultCode, data);
		if (requestCode == SINGLE_LIST_PICKER_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			captureOldValue(getValue());
			setValue(String.valueOf(data.getLongExtra(
					"selected_list_item_id", -1L)));
		} else if (requestCode == GEO_LOCATION_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			captureOldValue(getValue());
			String jsonData = data.getStringExtra("location");
			try {
				locationModel = LocationModel.fromJson(new JSONObject(jsonData));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setValue(locationModel);
		}
	}
	
	/**
	 * The six address edits are also enabled or disabled explicitly, on top of whatever the
	 * superclass changes.
	 */
	@Override
	public void enableDisableView(View view, boolean enabled) {
		super.enableDisableView(view, enabled);
		getPostCodeEdit().setEnabled(enabled);
		getFullAddressEdit().setEnabled(enabled);

		getStreetNumberEdit().setEnabled(enabled);
		getCityEdit().setEnabled(enabled);
		getStreetNameEdit().setEnabled(enabled);
		getCountryEdit().setEnabled(enabled);
	}
	
	/**
	 * Builds a new instance for the given row; isMainListField, document and line are not used.
	 */
	@Override
	public StructureFieldWrapper createStructureFieldWrapper(Context context,
			StructureField structureField, ViewGroup listRowView,
			boolean isGrid, boolean isMainListField, Document document, Line line) {
		return new LocationFieldView(context, structureField, listRowView, isGrid);
	}
}
