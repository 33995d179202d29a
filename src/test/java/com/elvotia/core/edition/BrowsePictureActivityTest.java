/*
 * Drives the gallery branch of a photo field from one end to the other. The form's second page
 * starts BrowsePictureActivity for a result, passing the path where the copy must be written. That
 * activity starts a chooser wrapping a content pick; the test serves a small JPEG through the
 * shadow content resolver and returns its URI. The copy is then checked on disk, the result is
 * handed back to the form, the form is saved, and the document's stored lines are searched for the
 * copy's file name. The input stream must be registered before the result is delivered, because
 * the copy already exists once receiveResult returns.
 */
package com.elvotia.core.edition;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picture picked in the gallery (ACTION_GET_CONTENT image/*) is copied and lands in the photo field. */
@RunWith(RobolectricTestRunner.class)
public class BrowsePictureActivityTest {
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
    public void galleryPictureIsCopiedIntoThePhotoField() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        // The photo field sits behind the first page, so the required site name is filled and Next
        // pressed first.
        Activity form = DocumentActivityTest.openSecondPage(document.getId());

        form.findViewById(R.id.list_item_image_placeholder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.browseGallery).performClick();
        // The form's request carries the target file path as an extra, which is kept to check the
        // copy later.
        ShadowActivity.IntentForResult toGallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(BrowsePictureActivity.class.getName(), toGallery.intent.getComponent().getClassName());
        File copy = new File(toGallery.intent.getStringExtra(BrowsePictureActivity.FILENAME_KEY));

        // setup() takes the activity through its start-up callbacks; by the time it returns, the
        // chooser has already been started.
        BrowsePictureActivity browse = Robolectric.buildActivity(BrowsePictureActivity.class, toGallery.intent).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(browse).getNextStartedActivityForResult();
        // A chooser intent carries the real pick request in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed at quality 90 yields a non-empty JPEG.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // The result has data set to the registered URI; the activity reads that stream to write
        // the copy.
        shadowOf(browse).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(browse.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
        // A non-empty file at the requested path shows the picture was copied.
        assertTrue(copy.length() > 0);

        // The form receives BrowsePictureActivity's own result intent, matched to the request it
        // started. Idling for up to one second lets the form apply it.
        shadowOf(form).receiveResult(toGallery.intent, Activity.RESULT_OK, shadowOf(browse).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();

        boolean kept = false;
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            // The value must be non-null and contain the copy's name; |= keeps the flag true once
            // any line matches.
            kept |= line.getValue() != null && line.getValue().contains(copy.getName());
        }
        assertTrue("picture kept in the photo field", kept);
    }
}
