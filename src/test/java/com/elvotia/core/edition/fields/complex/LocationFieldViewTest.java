/*
 * One test runs in three steps that share a single form and the shadow of the application's
 * LocationManager. First, with fine location granted and both GPS and network providers off,
 * "Here" shows a "Location is turned off" snackbar whose action opens the location source
 * settings. Next, GPS is turned on with a last known position, and "Here" fills the coordinates.
 * Last, the geocoder held by DAGeoCodingProvider is reached by reflection and primed with one
 * address, and a map result with coordinates only is sent to the form. The address fields then
 * fill in, and saving stores the location as JSON in the document's line.
 */
package com.elvotia.core.edition.fields.complex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.location.DAGeoCodingProvider;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location field of a form: "Here" with location turned off offers to turn it on, with it on fills the
 * device's position; a map pick with coordinates only is reverse-geocoded (Android Geocoder) into the address fields
 * and saved with the document.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFieldViewTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void hereAsksToTurnLocationOnThenFillsThePositionAndAMapPickIsReverseGeocodedAndSaved() throws Exception {
        // The application context; its LocationManager is the one whose shadow is set up below.
        Context context = RuntimeEnvironment.getApplication();
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(document.getId());

        // "Here" with the permission granted but GPS and network location off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        form.findViewById(R.id.list_item_location_here).performClick();
        ShadowLooper.idleMainLooper();
        // Gathers the text under the window's decor view, where the snackbar is attached; the
        // collected text is the message if the assertion fails.
        String texts = FirstScreen.texts(form.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Location is turned off"));
        // The snackbar's action button, looked up by the design support library's id.
        form.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Only the intent's action is checked: the settings screen for location sources.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        // With location on, "Here" fills the position that the device's location service reports.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(45.764);
        device.setLongitude(4.8357);
        // Stamped with the current time, like a new position fix.
        device.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
        form.findViewById(R.id.list_item_location_here).performClick();
        TextView coordinates = form.findViewById(R.id.display_coord);
        // The fill is asynchronous, so the test polls. The longitude 4.8357 is expected to appear
        // as "4.836", rounded to three decimals, while the latitude 45.764 appears unchanged.
        LoggedInApp.waitFor(() -> coordinates.getText().toString().contains("4.836"), "the device's position");
        assertTrue(coordinates.getText().toString(), coordinates.getText().toString().contains("45.764"));

        // The map returns a point without address.
        Address paris = new Address(Locale.FRANCE);
        paris.setThoroughfare("Rue de Rivoli");
        paris.setPostalCode("75001");
        paris.setLocality("Paris");
        paris.setCountryName("France");
        // "geoCoder$delegate" is a static Kotlin lazy-delegate field, read with get(null).
        // getValue() creates the Geocoder, so its shadow can be primed.
        Field geocoder = DAGeoCodingProvider.class.getDeclaredField("geoCoder$delegate");
        geocoder.setAccessible(true);
        // The shadow returns this single address for any getFromLocation query, whatever the
        // coordinates.
        shadowOf((Geocoder) ((kotlin.Lazy<?>) geocoder.get(null)).getValue()).setFromLocation(Collections.singletonList(paris));
        form.findViewById(R.id.imagebutton_list_item_location_map).performClick();
        // The map activity itself is never run; the form only records the request.
        ShadowActivity.IntentForResult toMap = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(GeoLocationMapActivity.class.getName(), toMap.intent.getComponent().getClassName());
        // The JSON holds only lat and lng, so the street and city shown afterwards can only come
        // from the reverse geocode.
        shadowOf(form).receiveResult(toMap.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GeoLocationMapActivity.LOCATION, "{\"lat\":48.8566,\"lng\":2.3522}")
                .putExtra(GeoLocationMapActivity.IS_MODEL_SYNCHRONIZED, true));
        EditText city = form.findViewById(R.id.edit_city_name);
        // Reverse geocoding finishes asynchronously, so the test polls until the city appears.
        LoggedInApp.waitFor(() -> "Paris".equals(city.getText().toString()), "the reverse-geocoded city");
        assertEquals("Rue de Rivoli", ((EditText) form.findViewById(R.id.edit_street_name)).getText().toString());
        // The longitude 2.3522 from the map is shown as "2.352".
        assertTrue(((TextView) form.findViewById(R.id.display_coord)).getText().toString().contains("2.352"));

        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // The location field is named "site_location" in structure 10.
        long fieldId = StructureFieldDAO.getInstance().findCurrentVersion(10L, "site_location").getId();
        // The line's value is the location JSON. It has the geocoded city and keeps the map's
        // latitude of 48.8566.
        JSONObject saved = new JSONObject(LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), fieldId).getValue());
        assertEquals("Paris", saved.getString("city"));
        assertEquals(48.8566, saved.getDouble("lat"), 1e-9);
    }
}
