/*
 * Tests two reactions of MyDocumentsActivity. In the first, a document is uploaded to the stub
 * server, the server copy gets a deleted_at value, and the document is uploaded again with the
 * screen open; an alert must appear whose positive button removes the local document. In the
 * second, LOGOUT_PENDING is acted on only when it comes through LocalBroadcastManager: a
 * system-wide broadcast shows no dialog, while a local one shows a ProgressDialog. Uploads reuse
 * BackgroundUploaderServiceTest's helpers so the uploader runs synchronously.
 */
package com.elvotia.core.common;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.submissions.MyDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A submission deleted on the server is reported when its update is sent; the user can delete the local copy. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static void upload(Document document) {
        // Writes the status column by document id, asks the application to upload, and then runs
        // the uploader the app started. The test calls this twice, so the second call sends a
        // document that is already SYNCED.
        DocumentDAO.getInstance().updateWithId("status", "2", document.getId(), false);
        BaseApplication.getInstance().uploadDocuments();
        BackgroundUploaderServiceTest.runStartedUploader();
    }

    @Test
    public void deletedOnServerAlertDeletesLocalCopy() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        // Every line is set to null here, unlike BackgroundUploaderServiceTest, which clears only
        // lines holding "".
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            line.setValue(null);
            LineDAO.getInstance().update(line);
        }
        upload(document);
        assertEquals(Document.DocumentStatusEnum.SYNCED, DocumentDAO.getInstance().findByPrimaryKey(document.getId()).getStatus());
        // onServer returns the stub's stored entry itself, so this put marks the server copy as
        // deleted for the next upload. The value is in whole seconds; for example, 12_345 ms
        // becomes 12.
        BackgroundUploaderServiceTest.onServer(app, document.getUuid()).put("deleted_at", System.currentTimeMillis() / 1000);

        // The screen is opened before the second upload, and the alert is waited for after it; the
        // controller itself is not kept.
        Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        upload(document);
        // The test polls until the latest dialog is an AlertDialog that is showing, instead of
        // asserting straight after the upload.
        LoggedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "deleted-on-server alert");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the submission", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until findByUuid no longer finds the document, rather than checking once right
        // after the click.
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(document.getUuid()) == null, "local copy deleted");
    }

    /** The screens hear the app's own events, sent inside the app, not the same action broadcast system-wide. */
    @Test
    public void appEventsAreHeardOnlyFromInsideTheApp() {
        Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup();
        // The same action is sent system-wide first. Idling the main looper delivers anything
        // queued, and no dialog may appear.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BroadcastHelper.LOGOUT_PENDING));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(BroadcastHelper.LOGOUT_PENDING));
        ShadowLooper.idleMainLooper();
        // A ProgressDialog appears only after the broadcast sent through LocalBroadcastManager.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
