/*
 * Kotlin one-argument callback that keeps the picked map position. When invoked, it casts the
 * argument to Address and passes both the position and the address to the activity's
 * onLocationPicked, returning null.
 */
package com.elvotia.core.edition.fields.complex;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import kotlin.jvm.functions.Function1;

public final class CoordinatesAddressCallback
 implements Function1 {
    public final LatLng position;
    public final GeoLocationMapActivity activity;

    public CoordinatesAddressCallback(GeoLocationMapActivity activity, LatLng position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final Object invoke(Object obj) {
        Address address = (Address) obj;
        activity.onLocationPicked(position, address);
        return null;
    }
}
