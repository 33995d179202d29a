/*
 * Opens the map view of my documents and checks what the in-memory GoogleMap holds. The drawn
 * helper reads the map's private object list by reflection and filters it by type. The test gives
 * a seed document start and end times so it is listed, then checks its marker and the first camera
 * target. It opens the layer dialog, draws the fourth (synced) layer and confirms that a
 * document-update broadcast redraws the markers and keeps the layer. Last, it moves the camera and
 * reopens the map in a new activity to see the moved position and zoom kept. setUp mounts external
 * storage before starting the app.
 */
package com.elvotia.core.submissions;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map view of my documents marks the located documents and draws the map layers the user adds. */
@RunWith(RobolectricTestRunner.class)
public class UserDocumentsMapFragmentTest {
    /**
     * The seed document looked up below; its marker is expected at latitude 48.8566.
     */
    private static final String UUID = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01"; // seed document at 48.8566, 2.3522
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        // Set before the app starts, so the sync that runs at login finds mounted storage for the
        // layer files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage, where the sync keeps layer files
        app = LoggedInApp.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** What the in-memory map holds of the given kind. */
    public static <T> List<T> drawn(GoogleMap map, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A map that is not ready yet yields an empty list, so polling callers simply keep
        // waiting.
        if (map == null) return found;
        try {
            // Reads the map's private objects field by reflection; the map keeps markers, polygons
            // and other shapes together in it.
            Field objects = GoogleMap.class.getDeclaredField("objects");
            objects.setAccessible(true);
            // Iterates over a copy, so objects added or removed by the map during the scan do not
            // disturb the loop.
            for (Object object : new ArrayList<>((List<?>) objects.get(map)))
                if (type.isInstance(object)) found.add(type.cast(object));
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes a test failure rather than a checked
            // exception callers must declare.
            throw new AssertionError(e);
        }
        return found;
    }

    @Test
    public void mapMarksLocatedDocumentAndDrawsAddedLayer() throws Exception {
        Document document = DocumentDAO.getInstance().findByUuid(UUID);
        // its task (task-2) done: my documents list a task's document once it has a start and an end
        for (String field : new String[] {"start_time", "end_time"}) {
            Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),
                    StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, field).getId());
            line.setValue("2026-12-16T10:00:00.000Z");
            LineDAO.getInstance().update(line);
        }
        MyDocumentsActivity activity = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        // Chooses the map item the way the menu would, and the pending transaction is then
        // committed at once.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.activity_my_submissions_menu_view_map));
        activity.getSupportFragmentManager().executePendingTransactions();
        UserDocumentsMapFragment fragment = (UserDocumentsMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_my_submissions_map_frame_layout);
        // Markers appear after the map loads, so the test waits for the first one rather than
        // reading straight away.
        LoggedInApp.waitFor(() -> !drawn(fragment.map, Marker.class).isEmpty(), "document marker");
        Marker marker = drawn(fragment.map, Marker.class).get(0);
        // The marker snippet carries the document id as text, which is how the later checks tell
        // its marker apart from the layer's.
        assertEquals(String.valueOf(document.getId()), marker.getSnippet());
        assertEquals(48.8566, marker.getPosition().latitude, 1e-4);
        // nothing stored yet: the first open shows the located document
        assertEquals(48.8566, fragment.map.getCameraPosition().target.latitude, 1e-3);
        // Besides the camera target, the marker must fall inside the visible bounds of the first
        // open.
        assertTrue(fragment.map.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition()));

        // The floating button opens the layer dialog in the fragment's child manager under the tag
        // mapLayer.
        fragment.getView().findViewById(R.id.map_layer_fab).performClick();
        LoggedInApp.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("mapLayer") != null, "layer dialog");
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("mapLayer");
        RecyclerView layers = dialog.getView().findViewById(R.id.map_layer_recycler_view);
        // Waits for both the adapter count and the laid-out children to reach 4, so getChildAt(3)
        // is a bound row; the fourth entry is the synced layer.
        LoggedInApp.waitFor(() -> layers.getAdapter().getItemCount() == 4 && layers.getChildCount() == 4, "synced layer listed");
        String texts = FirstScreen.texts(layers.getChildAt(3), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Sites"));
        // No polygon exists before a layer is chosen, so the one counted later comes from that
        // layer.
        assertTrue(drawn(fragment.map, Polygon.class).isEmpty());

        // Tapping the row draws the layer: one polygon plus two site markers besides the
        // document's own, three markers in all.
        layers.getChildAt(3).performClick();
        // the layer's zone and its two sites
        LoggedInApp.waitFor(() -> drawn(fragment.map, Polygon.class).size() == 1 && drawn(fragment.map, Marker.class).size() == 3, "GeoJSON layer drawn");
        // a document update reloads the markers and keeps the layer drawn
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("com.elvotia.pictbase.intent.DOCUMENT_UPDATE"));
        // The broadcast is delivered synchronously; the wait is for the document's marker to be
        // back after the reload.
        LoggedInApp.waitFor(() -> drawn(fragment.map, Marker.class).stream()
                .anyMatch(m -> String.valueOf(document.getId()).equals(m.getSnippet())), "document marker redrawn");
        // The counts match those before the broadcast, so the reload neither dropped the layer nor
        // duplicated markers.
        assertEquals(1, drawn(fragment.map, Polygon.class).size());
        assertEquals(3, drawn(fragment.map, Marker.class).size());

        // a camera the user moved is what the next open keeps
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.9, 2.4), 12));
        // A fresh activity and fragment; the camera moved on the old map must be restored, not
        // recomputed from the documents.
        MyDocumentsActivity again = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.activity_my_submissions_menu_view_map));
        again.getSupportFragmentManager().executePendingTransactions();
        UserDocumentsMapFragment reopened = (UserDocumentsMapFragment) again.getSupportFragmentManager()
                .findFragmentById(R.id.activity_my_submissions_map_frame_layout);
        LoggedInApp.waitFor(() -> drawn(reopened.map, Marker.class).stream()
                .anyMatch(m -> String.valueOf(document.getId()).equals(m.getSnippet())), "document marker again");
        // 1e-3 tolerance on both checks; the target is the moved latitude 48.9 and the zoom is 12,
        // rather than the document's location.
        assertEquals(48.9, reopened.map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(12, reopened.map.getCameraPosition().zoom, 1e-3);
    }
}
