// Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline): a line kept in its map's memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean clickable;

    /**
     * The geodesic flag from the options is dropped here, while the real polyline offers
     * isGeodesic.
     */
    public Polyline(PolylineOptions options, List<Object> owner, Runnable invalidate) {
        super(owner, invalidate);
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        clickable = options.isClickable();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); changed(); }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; changed(); }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; changed(); }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
