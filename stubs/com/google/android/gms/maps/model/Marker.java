// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): a marker kept in its map's memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker extends MapObject {
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha;
    private float rotation;
    private boolean draggable;
    private boolean infoWindowShown;

    /**
     * The anchor, info-window anchor and flat settings in the options are not kept here, though
     * the real marker keeps them and has setters for them.
     */
    public Marker(MarkerOptions options, List<Object> owner, Runnable invalidate) {
        super(owner, invalidate);
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        alpha = options.getAlpha();
        rotation = options.getRotation();
        draggable = options.isDraggable();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; changed(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; changed(); }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; changed(); }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; changed(); }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    public void showInfoWindow() { infoWindowShown = true; changed(); }
    public void hideInfoWindow() { infoWindowShown = false; changed(); }
    public boolean isInfoWindowShown() { return infoWindowShown; }
}
