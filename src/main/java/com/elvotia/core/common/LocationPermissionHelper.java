package com.elvotia.core.common;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Helper to handle the location permission in the {@link BaseActivity}.
 */
final class LocationPermissionHelper
{
    /**
     * Only fine location is requested. The same array is used to check, to request and to test for
     * a rationale.
     */
    private static final String[] PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Request the location permission.
     *
     * @param activity the activity that requires the permission (not null).
     */
    static void requestLocationPermission(BaseActivity activity)
    {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS))
        {
            activity.observeLocation();
        }
        else
        {
            // Request code 0 must match the check in onRequestPermissionsResult, or the answer is
            // never handled.
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
        }
    }

    /**
     * Check the result of the permission request made by
     * {@link LocationPermissionHelper#requestLocationPermission(BaseActivity)}.
     *
     * @param activity the activity that required the permission (not null).
     * @param requestCode the request code.
     * @param grantResults the result of the permission request.
     */
    static void onRequestPermissionsResult(BaseActivity activity, int requestCode, int[] grantResults)
    {
        // Results for any other request code are left untouched, so an activity can pass all its
        // results through here.
        if (requestCode == 0)
        {
            if (PermissionUtils.verifyPermissions(grantResults))
            {
                activity.observeLocation();
            }
            else
            {
                // After a denial, having no rationale to show means the user chose not to be asked
                // again. Requesting again would not show the system dialog.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS))
                {
                    activity.onLocationPermissionNeverAskAgain();
                }
                else
                {
                    activity.onLocationPermissionDenied();
                }
            }
        }
    }
}
