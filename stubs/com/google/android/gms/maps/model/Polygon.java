// Stand-in for Google Maps (com.google.android.gms.maps.model.Polygon): an area kept in its map's memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends MapObject {
    private List<LatLng> points;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private boolean clickable;

    /**
     * Holes and the geodesic flag from the options are dropped here, while the real polygon offers
     * getHoles and isGeodesic.
     */
    public Polygon(PolygonOptions options, List<Object> owner, Runnable invalidate) {
        super(owner, invalidate);
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        clickable = options.isClickable();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); changed(); }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; changed(); }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; changed(); }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; changed(); }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
