/*
 * Deletes documents without a working server and checks what is left locally and what is marked
 * for a later unsubscription. A master with its child is uploaded first so it becomes SYNCED, and
 * an unsent SAVED document is kept alongside. The first delete runs with no active network. The
 * second runs from the settings dialog with the network restored but the server stopped. The marks
 * are read from the EventStorage held lazily by UserContextSaver, which is reached through
 * reflection on its Kotlin delegate field.
 */
package com.elvotia.core.api.servicetask;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.DataBackgroundActions;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.preferences.EventStorage;
import com.elvotia.core.settings.SettingsActivity;
import com.elvotia.core.submissions.MyDocumentsActivity;
import com.elvotia.core.sync.UserContextSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import static com.elvotia.core.common.BackgroundUploaderServiceTest.runStartedUploader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Without the server: offline, a deleted document is marked for a later unsubscription; from the settings,
 * "uploaded submissions only" with the server not answering still deletes the uploaded master with its child and
 * relation and marks it (the failed unsubscription used to roll the whole delete back), and keeps the unsent one.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteDocumentAsyncTaskTest {
    private static final String SYNCED = "9a4f6c30-2d4a-4f6b-9c73-2f4e9a7d1c03"; // seed: on the server, not assigned
    /**
     * Started before the test and stopped after it; the second phase stops its server to make it
     * unreachable.
     */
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

    /**
     * Creates a document, turns empty-string line values into null, and stores the given status.
     */
    private static Document document(long structureId, int version, Document.DocumentStatusEnum status) {
        Document document = DocumentDAO.getInstance().createDocument(structureId, version);
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            if ("".equals(line.getValue())) {
                line.setValue(null);
                LineDAO.getInstance().update(line);
            }
        }
        document.setStatus(status);
        DocumentDAO.getInstance().update(document);
        return document;
    }

    @Test
    public void deleteWithoutServerMarksForLaterUnsubscription() throws Exception {
        Document master = document(10L, 3, Document.DocumentStatusEnum.UPLOADING);
        Document child = document(11L, 1, Document.DocumentStatusEnum.UPLOADING);
        Long fieldId = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, "equipment").getId();
        Long relationId = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(fieldId), null).get(0).getRelationId();
        DocumentRelationDAO.getInstance().create(new DocumentRelation(master.getId(), child.getId(), relationId));
        // The master and its child are uploaded first so the master is SYNCED, which the settings
        // option later deletes.
        BaseApplication.getInstance().uploadDocuments();
        runStartedUploader();
        assertEquals(Document.DocumentStatusEnum.SYNCED, DocumentDAO.getInstance().findByPrimaryKey(master.getId()).getStatus());
        Document unsent = document(10L, 3, Document.DocumentStatusEnum.SAVED);
        // Kotlin stores the lazy eventStorage property in a field named with a $delegate suffix.
        // getValue forces initialisation and returns the instance the delete code marks documents
        // in.
        Field storage = UserContextSaver.class.getDeclaredField("eventStorage$delegate");
        storage.setAccessible(true);
        EventStorage marks = (EventStorage) ((kotlin.Lazy<?>) storage.get(UserContextSaver.INSTANCE)).getValue();

        // offline: the synced seed document is deleted from my documents and marked for a later unsubscription
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second phase.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MyDocumentsActivity documents = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        DataBackgroundActions.DELETE_ITEMS.perform(documents, Collections.singletonList(DocumentDAO.getInstance().findByUuid(SYNCED).getId()));
        // This waits until the seed row is gone, because the delete runs in the background.
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(SYNCED) == null, "offline delete");
        assertTrue(marks.getAllMarkedDocuments().contains(SYNCED));

        // online but the server does not answer: settings, "uploaded submissions only"
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is back but the server is stopped, so unsubscription requests fail.
        app.server().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        // This opens the settings dialog with id -1008. The next lines pick its second entry and
        // confirm it.
        settings.showDialog(-1008);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second list item, the one the test's description calls "uploaded
        // submissions only".
        choice.getListView().performItemClick(choice.getListView().getChildAt(1), 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByPrimaryKey(master.getId()) == null, "delete");

        // The child and the relation row go with the master, while the unsent SAVED document
        // stays.
        assertNull(DocumentDAO.getInstance().findByPrimaryKey(child.getId()));
        assertTrue(DocumentRelationDAO.getInstance().findByMaster(master.getId()).isEmpty());
        assertNotNull(DocumentDAO.getInstance().findByPrimaryKey(unsent.getId()));
        // The master is marked, so its unsubscription can be sent once the server answers.
        assertTrue(marks.getAllMarkedDocuments().contains(master.getUuid()));
    }
}
