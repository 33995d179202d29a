/*
 * A lifecycle observer that applies each emitted map type to the fragment's GoogleMap. The value
 * arrives untyped and is cast to Integer before it is used.
 */
package com.elvotia.core.submissions;

import android.arch.lifecycle.Observer;

import com.google.android.gms.maps.GoogleMap;

import java.util.Objects;

public final class MapTypeObserver implements Observer {
    public final UserDocumentsMapFragment fragment;

    public MapTypeObserver(UserDocumentsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        UserDocumentsMapFragment fragment = this.fragment;
        Integer mapType = (Integer) value;
        Objects.requireNonNull(fragment);
        // Falls back to the normal map type when no value is set
        int type = mapType != null ? mapType.intValue() : GoogleMap.MAP_TYPE_NORMAL;
        // The fragment's map must already be set before a value is observed, because the map is
        // used here without a check.
        fragment.map.setMapType(type);
    }
}
