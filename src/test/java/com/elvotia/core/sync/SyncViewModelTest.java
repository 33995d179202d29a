/*
 * Checks the state left by LoggedInApp.start. The test makes no sync call and expects structures,
 * root list items, tasks, documents, three users and at least three files in the app's root
 * folder, polling where data may still be arriving. It then reaches the EventStorage inside
 * AssignedSubmissionsSaver by reflection, marks one submission for unsubscription and runs the
 * save.
 */
package com.elvotia.core.sync;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.TaskDAO;

import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.dao.UserDao;
import com.elvotia.core.data.preferences.EventStorage;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.standalone.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The initial full sync fills the database. */
@RunWith(RobolectricTestRunner.class)
public class SyncViewModelTest {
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
    public void initialSyncFillsDatabase() throws Exception {
        assertFalse(StructureDAO.getInstance().findAllStructures().isEmpty());
        assertFalse(ListItemDAO.getInstance().findAllRoot().isEmpty());
        assertFalse(TaskDAO.getInstance().getAllTasks().isEmpty());
        assertFalse(DocumentDAO.getInstance().findAll().isEmpty());
        // The broadcast (reference) submission of the readable channel "public".
        assertEquals(Document.DocumentStatusEnum.BROADCAST,
                DocumentDAO.getInstance().findByUuid("7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02").getStatus());
        // Users and the app images are polled for rather than read once, as they may still be
        // arriving.
        LoggedInApp.waitFor(() -> KoinJavaComponent.get(UserDao.class).loadAll().size() == 3, "users");
        File appDir = new File(IOUtils.getCustomAppRootDir(Settings.getInstance().getAppId()));
        LoggedInApp.waitFor(() -> appDir.list() != null && appDir.list().length >= 3, "app logo, banner, splash in " + appDir);

        // An unsubscription the server refuses (submission gone) keeps its mark and does not stop the assigned sync.
        Field storage = AssignedSubmissionsSaver.class.getDeclaredField("eventStorage$delegate");
        storage.setAccessible(true);
        // A Kotlin lazy property is held in a private field named after it with the $delegate
        // suffix. getValue() on the kotlin.Lazy gives the same EventStorage the saver uses.
        EventStorage marks = (EventStorage) ((kotlin.Lazy<?>) storage.get(AssignedSubmissionsSaver.INSTANCE)).getValue();
        marks.markDocForUnsubscribe("0b5e7c40-3e5b-4a7c-8d84-3a5f0b8e2d04");
        // blockingGet waits for the save and rethrows its error, so a refused unsubscription that
        // stopped the save would fail the test here.
        AssignedSubmissionsSaver.INSTANCE.save().blockingGet();
        assertEquals(1, marks.getAllMarkedDocuments().size());
    }
}
