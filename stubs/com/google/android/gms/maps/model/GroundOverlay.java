// Stand-in for Google Maps (com.google.android.gms.maps.model.GroundOverlay): an image overlay kept in its map's memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay extends MapObject {
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;

    /**
     * The bearing in the options is dropped here, while the real overlay keeps it.
     */
    public GroundOverlay(GroundOverlayOptions options, List<Object> owner, Runnable invalidate) {
        super(owner, invalidate);
        image = options.getImage();
        bounds = options.getBounds();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public BitmapDescriptor getImage() { return image; }
    public LatLngBounds getBounds() { return bounds; }
}
