/*
 * Handles location callbacks for a location form field. A known last position fills the field, but
 * only while the field's model is still empty. A denied location permission shows a long warning
 * snackbar, and its action opens the settings through OpenSettingsClickListener.
 */
package com.elvotia.core.edition.fields.complex;

import android.location.Location;
import android.support.design.widget.Snackbar;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.location.DALocationListener;

import de.mateware.snacky.Snacky;

import org.jetbrains.annotations.Nullable;

class LocationFieldListener implements DALocationListener {

    final LocationFieldView locationField;
    final BaseActivity activity;

    LocationFieldListener(LocationFieldView locationField, BaseActivity activity) {
        this.locationField = locationField;
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onLastLocationProvided(@Nullable Location lastLocation) {
        // The isEmpty check keeps any position already held by the model. A null location, meaning
        // none is known, leaves the field unchanged.
        if (lastLocation != null && locationField.model.isEmpty()) {
            locationField.model.setLongitude(lastLocation.getLongitude());
            locationField.model.setLatitude(lastLocation.getLatitude());
            // The address is cleared so it cannot describe a place other than the new coordinates.
            // setValue then pushes the updated model back to the view.
            locationField.model.emptyAddress();
            locationField.setValue(locationField.model);
        }
    }

    @Override
    public void onLocationDenied(boolean permanently) {
        // The same message is shown whether or not the denial is permanent, because the flag is
        // not read.
        Snacky.builder()
                .setActivity(activity)
                .setDuration(Snackbar.LENGTH_LONG)
                .setText(R.string.snack_location_field_location_denied)
                .setActionText(R.string.snack_location_field_location_allow)
                .setActionClickListener(new OpenSettingsClickListener(activity))
                .warning()
                .show();
    }
}
