/*
 * Guards taking a picture from DrawingActivity behind the CAMERA permission, using request code 5.
 * Unlike the camera screen, nothing is parked: a grant calls takePicture directly. Both kinds of
 * denial log the event and ask the activity to show its permission warning instead of finishing
 * it.
 */
package com.elvotia.core.edition.fields.image;

import android.support.v4.app.ActivityCompat;

import com.elvotia.air.events.ElvotiaAirEvents;

import permissions.dispatcher.PermissionUtils;

final class DrawingActivityPermissions {
    private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

    static void onRequestPermissionsResult(DrawingActivity drawingActivity, int requestCode, int[] grantResults) {
        if (requestCode == 5) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                drawingActivity.takePicture();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(drawingActivity, cameraPermissions)) {
                ElvotiaAirEvents.INSTANCE.log("USER_NEVER_ASK_PERMISSION", "android.permission.CAMERA");
                drawingActivity.checkPermissionForWarning("android.permission.CAMERA");
            } else {
                ElvotiaAirEvents.INSTANCE.log("USER_DENIED_PERMISSION", "android.permission.CAMERA");
                drawingActivity.checkPermissionForWarning("android.permission.CAMERA");
            }
        }

    }

    static void takePictureWithPermission(DrawingActivity drawingActivity) {
        if (PermissionUtils.hasSelfPermissions(drawingActivity, cameraPermissions)) {
            drawingActivity.takePicture();
        } else {
            ActivityCompat.requestPermissions(drawingActivity, cameraPermissions, 5);
        }

    }
}
