package com.elvotia.core.edition.document;

import android.content.DialogInterface;

import com.elvotia.core.settings.Settings;

/**
 * Callback registered to listen to the user choice when asking to calculate the document location
 * If user gives its agreement the location is then requested
 */
public final class LocationDialogListener implements DialogInterface.OnClickListener {

    /**
     * How to access the application context
     */
    public final DocumentActivity activity;

    /**
     * Constructor
     *
     * @param activity how to access the application context
     */
    public LocationDialogListener(DocumentActivity activity) {
        // Kept so onClick can start the location request. onClick ignores which button was
        // clicked: any click marks the dialog as shown and requests the location. It must
        // therefore be attached only to the button that means agreement.
        this.activity = activity;
    }

    /**
     * When user clics on "OK" button, the location service requests the location
     * User clic on this button is considered as user's agreement
     *
     * @param dialog the dialog the click occurred on.
     * @param which  the button that was clicked (ex. {@link DialogInterface#BUTTON_POSITIVE}) or the position of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Register that the dialog has been shown
        Settings.getInstance().setDocumentLocationDialogShown();
        // Calculates the location
        activity.onLastLocation(new DocumentLocationListener(activity));
    }
}
