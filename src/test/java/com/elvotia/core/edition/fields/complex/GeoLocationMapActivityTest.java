/*
 * The test starts the map activity with a full LOCATION JSON, waits for the map object and checks
 * that the address fields were filled from that JSON. It then lays out the map view at a fixed
 * 800x600 size. Through the map's projection it works out which coordinates a tap at a quarter of
 * the width and a third of the height stands for. It sends a down/up pair at that point and waits
 * for the shown coordinates to change. Save finishes the activity with the LOCATION JSON and the
 * sync flag in the result intent.
 */
package com.elvotia.core.edition.fields.complex;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tap on the map moves the marker; Save returns LOCATION with the tapped point, the address kept (no geocoder answer), in sync. */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationMapActivityTest {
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
    public void tapOnTheMapReturnsThePickedLocation() throws Exception {

        String paris = "{\"address\":\"1 Rue de Rivoli, 75001 Paris\",\"streetNumber\":\"1\",\"streetName\":\"Rue de Rivoli\","
                + "\"postCode\":\"75001\",\"city\":\"Paris\",\"country\":\"France\",\"lat\":48.8566,\"lng\":2.3522}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeoLocationMapActivity.class)
                .putExtra(GeoLocationMapActivity.LOCATION, paris);
        GeoLocationMapActivity activity = Robolectric.buildActivity(GeoLocationMapActivity.class, intent).setup().visible().get();
        // The map field is set asynchronously, so the test polls until it is non-null before using
        // its projection.
        LoggedInApp.waitFor(() -> activity.map != null, "the map");
        assertEquals("Paris", ((EditText) activity.findViewById(R.id.edit_city_name)).getText().toString());

        View mapView = activity.findViewById(R.id.mapFragment);
        // Without an explicit measure and layout the view would have zero size and every tap would
        // land at (0, 0). At 800x600 the tap point below is (800/4, 600/3) = (200, 200).
        mapView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 800, 600);
        TextView coordinates = activity.findViewById(R.id.display_coord);
        // The text before the tap, so the wait below can detect the change.
        String shown = coordinates.getText().toString();
        int[] at = {mapView.getWidth() / 4, mapView.getHeight() / 3};
        // The expected position comes from the same projection the activity uses, worked out
        // before the tap.
        LatLng tapped = activity.map.getProjection().fromScreenLocation(new Point(at[0], at[1]));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point with the same down time read as a tap, not a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // Moves the main looper's clock forward 500 ms so delayed tap handling runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LoggedInApp.waitFor(() -> !shown.equals(coordinates.getText().toString()), "the picked position");

        activity.findViewById(R.id.fab_save).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        JSONObject location = new JSONObject(result.getStringExtra(GeoLocationMapActivity.LOCATION));
        // With a tolerance of 1e-9 the saved coordinates must be the projected ones, not just
        // nearby values.
        assertEquals(tapped.latitude, location.getDouble("lat"), 1e-9);
        assertEquals(tapped.longitude, location.getDouble("lng"), 1e-9);
        // Street and city still match the input JSON because no geocoder answer replaced them.
        assertEquals("Rue de Rivoli", location.getString("streetName"));
        assertEquals("Paris", location.getString("city"));
        assertTrue(result.getBooleanExtra(GeoLocationMapActivity.IS_MODEL_SYNCHRONIZED, false));
    }
}
