// Stand-in for Google Maps (com.google.android.gms.maps.UiSettings): the map's control switches, kept in memory.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;
    private boolean allGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }
    /**
     * This stub keeps one flag, unlike the real method, which sets each gesture switch and offers
     * no isAllGesturesEnabled getter.
     */
    public void setAllGesturesEnabled(boolean enabled) { allGesturesEnabled = enabled; }
    public boolean isAllGesturesEnabled() { return allGesturesEnabled; }
}
