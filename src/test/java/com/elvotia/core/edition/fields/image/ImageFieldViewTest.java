/*
 * Fills the photo field of a new document twice through the same helper, then checks that one
 * saved line lists both files. Each round goes from the form to the camera-or-gallery dialog, to
 * CameraActivity, to the system capture intent, and back. Every activity is built from the intent
 * the previous one started, and each result is handed back by hand. The test writes a small JPEG
 * where the capture would have saved it, so the files checked at the end are the ones the field
 * received.
 */
package com.elvotia.core.edition.fields.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo field takes pictures through CameraActivity and the system camera (a second one too), and keeps them in the form. */
@RunWith(RobolectricTestRunner.class)
public class ImageFieldViewTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void twoCameraPicturesAreAddedToThePhotoField() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(document.getId());
        // The first call leaves the field holding one photo.
        File first = takePicture(form);
        // The field holds up to 3 photos (its max): the add button stays for a second one.
        File second = takePicture(form);
        // Saving persists the field. The line is then found by the first file's name and must also
        // list the second.
        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();

        String photos = null;
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            if (line.getValue() != null && line.getValue().contains(first.getName())) photos = line.getValue();
        }
        assertTrue("photos kept in a line", photos != null && photos.contains(second.getName()));
        // Both pictures must still exist with content after the save.
        assertTrue(first.length() > 0 && second.length() > 0);
    }

    /** Taps the field's add button and takes a picture through CameraActivity and the system camera. */
    private static File takePicture(Activity form) throws IOException {
        View add = form.findViewById(R.id.list_item_image_placeholder);
        // Checked on every call, so the second call proves that the field still accepts a photo.
        assertTrue("add button shown", add.isShown());
        add.performClick();
        // TAKE_PICTURES_FROM_GALLERY is on: the camera or gallery choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.takePicture).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        // The form chooses the path CameraActivity will capture to and carries it in the intent.
        // The test writes the picture at that path.
        String path = toCamera.intent.getStringExtra(CameraActivity.FILENAME_KEY);

        // The camera permission is granted before the activity is built. Setup is then expected to
        // go straight to the capture intent, as the assertions that follow check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertTrue(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));

        // No capture app runs here, so the test writes a 40 x 30 JPEG at quality 90 to the
        // requested path itself. mkdirs covers a directory that does not exist yet.
        File picture = new File(path);
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent is passed, so CameraActivity has to rely on the path it already
        // holds rather than on data in the capture result.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        shadowOf(form).receiveResult(toCamera.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // Idled for up to a second so the field can add the photo before the next call looks for
        // the add button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return picture;
    }
}
