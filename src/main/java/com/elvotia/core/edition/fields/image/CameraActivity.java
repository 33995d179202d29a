/*
 * Opens the device camera to capture a picture into the file name given in the FILENAME_KEY intent
 * extra, then finishes at once, returning RESULT_OK with its own starting intent or
 * RESULT_CANCELED. onCreate asks for the camera permission through the generated
 * CameraActivityPermissions helper, which runs launchCamera once the permission is held.
 * shouldLaunchCamera turns false after the first launch and is saved and restored with the
 * instance state, so an activity recreated while the camera is open does not start it a second
 * time.
 */
package com.elvotia.core.edition.fields.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.extensions.ActivityKt;

import java.util.logging.Level;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * This activity launch the phone camera to take picture.
 */
@RuntimePermissions
public class CameraActivity extends BaseActivity {

    /**
     * Key of the intent extra holding the file name that launchCamera passes on to the camera.
     */
    public static final String FILENAME_KEY = "file_name";

    /**
     * Request code that lets onActivityResult tell the camera result apart from any other result,
     * which goes to super.
     */
    private static final int CAMERA_INTENT = 1000;
    private boolean shouldLaunchCamera = true;

    @NeedsPermission(Manifest.permission.CAMERA)
    public void launchCamera(String fileName) {
        if(shouldLaunchCamera) {
            ActivityKt.takePicture(this, fileName, CAMERA_INTENT);
            shouldLaunchCamera = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                ElvotiaLogger.log(Level.INFO, "Camera intent OK");
                // Returns the intent the activity was started with, so the caller gets back the
                // file name extra it sent.
                setResult(Activity.RESULT_OK, this.getIntent());
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            // Finishes after any camera result, so the activity lives for exactly one capture
            // attempt.
            this.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(android.R.layout.list_content);

        if(savedInstanceState != null) {
            // The "launch_camera" key must match the one written in onSaveInstanceState, or a
            // recreated activity would launch the camera again.
            shouldLaunchCamera = savedInstanceState.getBoolean("launch_camera");
        }

        CameraActivityPermissions.launchCameraWithPermission(this, this.getIntent().getStringExtra(FILENAME_KEY));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated helper calls launchCamera when the camera permission was granted.
        CameraActivityPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launch_camera", shouldLaunchCamera);
    }
}
