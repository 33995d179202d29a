// Stand-in for Google Maps: the common part of the things drawn on a GoogleMap stand-in (not a class of the real API).
// Each object is kept in its map's list; changes ask the map view to redraw.
package com.google.android.gms.maps.model;

import java.util.List;

public abstract class MapObject {
    private final List<Object> owner;
    private final Runnable invalidate;
    private Object tag;
    boolean visible = true;
    float zIndex;

    protected MapObject(List<Object> owner, Runnable invalidate) {
        this.owner = owner;
        this.invalidate = invalidate;
        if (owner != null) {
            owner.add(this);
        }
    }

    protected final void changed() {
        if (invalidate != null) {
            invalidate.run();
        }
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
        }
        changed();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
