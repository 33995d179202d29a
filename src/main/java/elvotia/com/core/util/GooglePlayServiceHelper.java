/*
 * Checks whether Google Play services can be used from an activity. For a status the user can
 * resolve, it shows Google's error dialog only from the home activity and only while the Settings
 * flag is unset, then sets that flag. Only a null or finishing activity, or an unresolvable
 * status, reports unavailable.
 */
package elvotia.com.core.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.settings.Settings;

/**
 * Helper to check the availability of Google Play services
 * 
 */
public class GooglePlayServiceHelper {
	/**
	 * This class is not meant to be instantiated!
	 */
	private GooglePlayServiceHelper() throws InstantiationException {
		throw new InstantiationException("This class is not meant to be instantiated!");
	}
	
	public static boolean isAvailable(final Activity pActivity) {
		boolean available = true; 
		if (pActivity != null && !pActivity.isFinishing()) {
			int status =
					GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(pActivity);
			if (status != ConnectionResult.SUCCESS) {
				// A resolvable status keeps available true, even when no dialog is shown.
				if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
					if (!Settings.getInstance().isAlreadySawGSDialog() &&
							pActivity.getClass().equals(ActivityActions.getHomeClass())) {
						Dialog alert =
								GoogleApiAvailability.getInstance().getErrorDialog(pActivity, status, 111);
						alert.show();
						Settings.getInstance().setAlreadySawGSDialog(true);
					}
				}
				else {
					available = false;
				}
			}
		}
		else {
			available = false;
		}
		return available;
	}
}
