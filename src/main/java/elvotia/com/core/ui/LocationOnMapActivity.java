/*
 * Shows one marker on a map, with its position, title and snippet read from the launching intent,
 * and points the camera at it. A restored camera location is used instead only when animateTo is
 * true. In both cases the camera then animates to the given zoom.
 */
package elvotia.com.core.ui;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import elvotia.com.core.R;

public class LocationOnMapActivity extends AbstractMapActivity {

	public static final String MARKER_TITLE = "marker_title";
	public static final String MARKER_SNIPPET = "marker_snippet";

	private LatLng markerPosition;

    @Override
    protected int getDefaultZoom() {
        return 13;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map;
    }

    @Override
    protected void initializeMapOverlays(LatLng restoredLocation, float zoom, boolean animateTo) {

        // The position is read from the intent only once and kept for later overlay setups.
        if (markerPosition == null) {
            Intent intent = getIntent();
            markerPosition = intent.getParcelableExtra("position");
        }

        final String markerTitle = getIntent().getStringExtra(MARKER_TITLE);
        final String markerSnippet = getIntent().getStringExtra(MARKER_SNIPPET);

        addMarker(markerPosition, -1, markerTitle, markerSnippet);

        // Without a restored location, or when animateTo is false, the camera centres on the
        // marker.
        if (null != restoredLocation && animateTo) {
            // we have a valid camera position
            map.moveCamera(CameraUpdateFactory.newLatLng(restoredLocation));
        } else {
            // open map on the location
            map.moveCamera(CameraUpdateFactory.newLatLng(markerPosition));
        }

        map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }
}
