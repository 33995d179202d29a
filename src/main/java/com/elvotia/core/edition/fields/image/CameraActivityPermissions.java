/*
 * Guards the camera launch in CameraActivity behind the CAMERA runtime permission. When the
 * permission is missing, the launch is parked in a static pending request and the system dialog is
 * shown with request code 1. The activity must forward its permission result to
 * onRequestPermissionsResult, which then runs the parked launch or finishes the activity. A "never
 * ask again" denial finishes with result code 2, which the image field treats as its cue to show
 * the permission warning.
 */
package com.elvotia.core.edition.fields.image;

import android.support.v4.app.ActivityCompat;

import com.elvotia.air.events.ElvotiaAirEvents;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraActivityPermissions {
    /**
     * At most one request is pending at a time; it is set just before asking and cleared after any
     * result for code 1, whether granted or not.
     */
    private static GrantableRequest pendingRequest;
    private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

    static void launchCameraWithPermission(CameraActivity cameraActivity, String imagePath) {
        if (PermissionUtils.hasSelfPermissions(cameraActivity, cameraPermissions)) {
            cameraActivity.launchCamera(imagePath);
        } else {
            // The target path travels inside the request so the same file is used once permission
            // arrives.
            pendingRequest = new CameraPermissionRequest(cameraActivity, imagePath);
            ActivityCompat.requestPermissions(cameraActivity, cameraPermissions, 1);
        }

    }

    static void onRequestPermissionsResult(CameraActivity cameraActivity, int requestCode, int[] grantResults) {
        if (requestCode == 1) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                GrantableRequest request = pendingRequest;
                if (request != null) {
                    request.grant();
                }
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(cameraActivity, cameraPermissions)) {

                // No rationale to show after a denial means the user chose not to be asked again.
                // Result 2 tells the caller to warn about the permission instead of treating this
                // as a plain cancel.
                ElvotiaAirEvents.INSTANCE.log("USER_NEVER_ASK_PERMISSION", "android.permission.CAMERA");
                cameraActivity.setResult(2);
                cameraActivity.finish();
            } else {
                ElvotiaAirEvents.INSTANCE.log("USER_DENIED_PERMISSION", "android.permission.CAMERA");
                cameraActivity.finish();
            }
            pendingRequest = null;
        }
    }

    private static final class CameraPermissionRequest implements GrantableRequest {
        /**
         * Held weakly so the static pending request does not keep a finished activity reachable;
         * each callback does nothing once the activity is gone.
         */
        private final WeakReference<CameraActivity> activityRef;
        private final String filepath;

        @Override
        public void grant() {
            CameraActivity target = this.activityRef.get();
            if (target != null) {
                target.launchCamera(this.filepath);
            }

        }

        @Override
        public void cancel() {
            CameraActivity target = this.activityRef.get();
            if (target != null) {
                ElvotiaAirEvents.INSTANCE.log("USER_DENIED_PERMISSION", "android.permission.CAMERA");
                target.finish();
            }

        }

        @Override
        public void proceed() {
            CameraActivity target = this.activityRef.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, CameraActivityPermissions.cameraPermissions, 1);
            }

        }

        CameraPermissionRequest(final CameraActivity weakTarget, final String filepath) {
            this.activityRef = new WeakReference<>(weakTarget);

            this.filepath = filepath;
        }
    }
}
