/*
 * Lets the user pick an image through a system chooser as soon as the activity is created, then
 * copies the picked content into the file path given by the launching intent. It reports RESULT_OK
 * with that same intent on success, or RESULT_CANCELED, and finishes in either case.
 */
package com.elvotia.core.edition;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Activity which automatically open the android integrated image browser and allows to retrieve an image.
 * Overrides {@link #onCreate(Bundle)} to start picture activity
 *
 */
public class BrowsePictureActivity extends Activity {

    /**
     * Extra on the launching intent that holds the destination path; if it is absent, new
     * File(null) throws, which is caught and reported as RESULT_CANCELED.
     */
    public static final String FILENAME_KEY = "file_name";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Matches the request code passed to startActivityForResult in onCreate.
            case 1:
                if (resultCode == RESULT_OK) {
                    InputStream input = null;
                    try {
                        Uri uri = data.getData();
                        input = getContentResolver().openInputStream(uri);
                        FileUtils.copyInputStreamToFile(input, new File(getIntent().getStringExtra(FILENAME_KEY)));
                        // Sends back the launching intent, so the caller gets its destination path
                        // in the result.
                        setResult(RESULT_OK, getIntent());
                    } catch (Exception e) {
                        Timber.e(e, "Error during file selection process");
                        setResult(RESULT_CANCELED);
                    } finally {
                        // The stream is still null here if opening the URI failed.
                        IOUtils.closeQuietly(input);
                    }
                } else {
                    setResult(RESULT_CANCELED);
                }

                // Every outcome of request 1 ends the activity.
                finish();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }
}
