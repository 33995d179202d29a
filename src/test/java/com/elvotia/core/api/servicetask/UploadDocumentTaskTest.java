/*
 * Covers two paths where an upload does not simply go through. In the first, a master linked to a
 * MIGRATED document stays local and takes that status. In the second, a submission marked deleted
 * on the server raises an alert, and its negative button sends the document again and clears the
 * server's deletion mark. Each case uses the logged-in app started fresh for it and reads the
 * server records through onServer.
 */
package com.elvotia.core.api.servicetask;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.submissions.MyDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.elvotia.core.common.BackgroundUploaderServiceTest.onServer;
import static com.elvotia.core.common.BackgroundUploaderServiceTest.runStartedUploader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Conflict paths: the upload task does not send a master whose linked document is to check; "send anyway"
 *  restores a submission deleted on the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadDocumentTaskTest {
    private static final String SYNCED = "9a4f6c30-2d4a-4f6b-9c73-2f4e9a7d1c03"; // seed: structure 10, synced at login
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A master whose linked document must be checked is not sent: it lands in the documents to check. */
    @Test
    public void linkedDocumentToCheckStopsUploadAndFlagsMaster() throws Exception {
        // The master and the detail are created from different structures and linked through the
        // first relation of the master's equipment field.
        Document master = DocumentDAO.getInstance().createDocument(10L, 3);
        Document detail = DocumentDAO.getInstance().createDocument(11L, 1);
        // The detail is given MIGRATED status before linking, and that status blocks the master's
        // upload.
        detail.setStatus(Document.DocumentStatusEnum.MIGRATED);
        DocumentDAO.getInstance().update(detail);
        Long fieldId = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, "equipment").getId();
        Long relationId = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(fieldId), null).get(0).getRelationId();
        DocumentRelationDAO.getInstance().create(new DocumentRelation(master.getId(), detail.getId(), relationId));
        master.setStatus(Document.DocumentStatusEnum.UPLOADING);
        DocumentDAO.getInstance().update(master);

        BaseApplication.getInstance().uploadDocuments();
        runStartedUploader();

        // The master is not sent; it takes the detail's MIGRATED status, and no record exists on
        // the server for its uuid.
        assertEquals(Document.DocumentStatusEnum.MIGRATED, DocumentDAO.getInstance().findByPrimaryKey(master.getId()).getStatus());
        assertNull(onServer(app, master.getUuid()));
    }

    /** A saved submission deleted on the server: the alert's "Send anyway" restores the server copy. */
    @Test
    public void sendAnywayRestoresSubmissionDeletedOnServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Document document = DocumentDAO.getInstance().findByUuid(SYNCED);
        // Setting the seeded synced document back to SAVED makes it a candidate for the upload
        // menu option.
        document.setStatus(Document.DocumentStatusEnum.SAVED);
        DocumentDAO.getInstance().update(document);
        // deleted on the server (the back office's part)
        onServer(app, SYNCED).put("deleted_at", System.currentTimeMillis() / 1000);

        MyDocumentsActivity activity = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        // The upload is started the way the menu does it; runStartedUploader then runs it and
        // idling the main looper shows the alert it raises.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.activity_my_submissions_menu_option_upload));
        runStartedUploader();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_doc_del_on_bo), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the "Send anyway" choice; the wait that follows polls until the
        // document is SYNCED again.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(SYNCED).getStatus() == Document.DocumentStatusEnum.SYNCED, "sent");
        // The server record no longer holds deleted_at, so the resend restored it.
        assertNull(onServer(app, SYNCED).get("deleted_at"));
    }
}
