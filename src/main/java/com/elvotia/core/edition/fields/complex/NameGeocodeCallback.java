/*
 * Kotlin one-argument callback for a name geocoding request. It keeps the query text, so
 * onGeocodedAddress receives both the query and the Address result, falling back to the raw query
 * when the result is null.
 */
package com.elvotia.core.edition.fields.complex;

import android.location.Address;

import kotlin.jvm.functions.Function1;

public final class NameGeocodeCallback
 implements Function1 {
    public final LocationFieldView fieldView;
    public final String addressString;

    public NameGeocodeCallback(LocationFieldView fieldView, String addressString) {
        this.fieldView = fieldView;
        this.addressString = addressString;
    }

    @Override
    public final Object invoke(Object obj) {
        Address address = (Address) obj;
        fieldView.onGeocodedAddress(addressString, address);
        return null;
    }
}
