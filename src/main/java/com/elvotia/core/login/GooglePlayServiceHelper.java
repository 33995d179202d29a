/*
 * Checks whether Google Play services can be used from an activity. The result is false for a null
 * or finishing activity and true on SUCCESS. A user-resolvable error also counts as available. On
 * the home-screen class only, it shows the resolution dialog the first time, and Settings
 * remembers that it was seen. Errors that cannot be resolved give false.
 */
package com.elvotia.core.login;

import android.app.Activity;

import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.settings.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServiceHelper {

	/**
	 * Throwing here means the class cannot be instantiated, even through reflection.
	 */
	private GooglePlayServiceHelper() throws InstantiationException {
		throw new InstantiationException("This class is not meant to be instantiated!");
	}
	
	public static boolean isAvailable(Activity context) {
		boolean googleServicesAvailable = false;
		if (context != null && !context.isFinishing()) {
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			googleServicesAvailable = status == ConnectionResult.SUCCESS;

			if (!googleServicesAvailable) {
				if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
					// the error dialog is only shown once, from the home screen
					if (!Settings.getInstance().isAlreadySawGSDialog() && context.getClass().equals(CustomActions.getHomeClass())) {
						GoogleApiAvailability.getInstance().getErrorDialog(context, status, 111).show();
						Settings.getInstance().setAlreadySawGSDialog(true);	
					}
					googleServicesAvailable = true;
				}	
			}
		}
		return googleServicesAvailable;
	}
}
