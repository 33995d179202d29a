/*
 * Makes screen setup wait for the external-storage write permission. If it is already granted,
 * initializeScreen runs at once. Otherwise the system is asked, and the answer goes to
 * initializeScreen or to the activity's denied or never-ask-again handler.
 */
package com.elvotia.core.customisation;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
    private final static String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};


    static void checkStoragePermission(CustomScreenActivity activity){
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.initializeScreen();
        } else {
            // Request code 2 must match the case handled in onStoragePermissionResult.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 2);
        }
    }

    static void onStoragePermissionResult(CustomScreenActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.initializeScreen();
                } else {
                    // After a denial, having no rationale to show means the user chose not to be
                    // asked again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
                        activity.onStoragePermissionNeverAskAgain();
                    } else {
                        activity.onStoragePermissionDenied();
                    }
                }
            }
                break;
            default:
                break;
        }
    }

}
