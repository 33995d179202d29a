/*
 * Starts the system image capture with an output file taken from the launching intent and turns
 * its outcome into this activity's own result. The flag stored in the instance state makes sure
 * the camera is launched only once, even when the activity is recreated while the camera is in
 * front. On success the original intent is returned, so the caller gets its file name back.
 */
package elvotia.com.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.util.ExceptionHelper;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.util.logging.Level;

/**
 * Launches camera to take a picture and waits for the result to stop
 */
public class CameraActivity extends Activity {
	
	public static final String FILENAME_KEY = "file_name";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileName = getIntent().getStringExtra(FILENAME_KEY);
        if (savedInstanceState != null) {
            // After recreation the saved flag is false once the camera has been started, which
            // stops a second launch.
            shouldLaunchCamera = savedInstanceState.getBoolean("launch_camera");
        }

        if (shouldLaunchCamera) {
            if (!TextUtils.isEmpty(fileName)) {
                Uri fileUri = Uri.fromFile(new File(fileName));
                if (fileUri != null) {
                    try {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // Extra key and JPEG format name tell the camera application which format
                        // to write.
                        cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                        // Request code 1000 is the one onActivityResult matches to end this
                        // activity.
                        startActivityForResult(cameraIntent, 1000);
                    } catch (Exception e) {
                        // A launch failure, such as no application handling image capture, cancels
                        // and closes the activity right away.
                        Toast.makeText(CameraActivity.this, R.string.noCameraSupport, Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    Crashlytics.logException(new Exception("Failed to retrieve Uri from file: " + fileName + "  -  " + ExceptionHelper.buildStackTrace()));
                }
                // Cleared after any launch attempt with a file name, so recreation does not retry.
                shouldLaunchCamera = false;
            } else {
                Crashlytics.logException(new Exception("CameraActivity called without a fileName...  -  " + ExceptionHelper.buildStackTrace()));
            }
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launch_camera", shouldLaunchCamera);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000) {
			if(resultCode == RESULT_OK) {
                ElvotiaLogger.log(Level.INFO, "Camera intent OK");
				// Returns the launching intent, which still holds the file name extra, to the
				// caller.
				setResult(RESULT_OK, getIntent());
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }


    /**
     * Path of the picture, read from the intent extra under FILENAME_KEY.
     */
    private String fileName;

    private boolean shouldLaunchCamera = true;
}
