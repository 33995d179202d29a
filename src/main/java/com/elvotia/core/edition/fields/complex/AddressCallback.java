/*
 * Adapts an address lookup into a Kotlin one-argument callback: invoke casts its argument to
 * Address, passes it to the field view's onAddressFound and returns null.
 */
package com.elvotia.core.edition.fields.complex;

import android.location.Address;

import kotlin.jvm.functions.Function1;

public final class AddressCallback
 implements Function1 {
    public final LocationFieldView fieldView;

    public AddressCallback(LocationFieldView fieldView) {
        this.fieldView = fieldView;
    }

    @Override
    public final Object invoke(Object obj) {
        Address address = (Address) obj;
        fieldView.onAddressFound(address);
        return null;
    }
}
