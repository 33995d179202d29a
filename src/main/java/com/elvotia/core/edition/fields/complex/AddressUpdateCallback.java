/*
 * Kotlin one-argument callback that casts its argument to Address and hands it to the map
 * activity's updateAddress, returning null as the callback result.
 */
package com.elvotia.core.edition.fields.complex;

import android.location.Address;

import kotlin.jvm.functions.Function1;

public final class AddressUpdateCallback
 implements Function1 {
    public final GeoLocationMapActivity activity;

    public AddressUpdateCallback(GeoLocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        Address address = (Address) obj;
        activity.updateAddress(address);
        return null;
    }
}
