/*
 * Deletes two seeded documents together from the documents screen: one known to the server and one
 * assigned to the user. The test then checks that only the first is removed locally and
 * unsubscribed on the server, and that a refusal mentioning "assigned" is shown for the second.
 * Both waits poll because the delete action runs in the background.
 */
package com.elvotia.core.api.servicetask;

import android.Manifest;
import android.content.Intent;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.BackgroundUploaderServiceTest;
import com.elvotia.core.data.DataBackgroundActions;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.submissions.MyDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting selected documents removes the local copy and unsubscribes from the server; documents assigned to me are refused. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDocumentTaskTest {
    private static final String SYNCED = "9a4f6c30-2d4a-4f6b-9c73-2f4e9a7d1c03";   // seed: on the server, not assigned
    private static final String ASSIGNED = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01"; // seed: assigned to the user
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

    @Test
    public void deleteRemovesLocalCopyUnsubscribesAndRefusesAssigned() throws Exception {
        Document synced = DocumentDAO.getInstance().findByUuid(SYNCED);
        Document assigned = DocumentDAO.getInstance().findByUuid(ASSIGNED);
        MyDocumentsActivity activity = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();

        // Both ids are passed in one selection, so the refusal of one must not stop the deletion
        // of the other.
        List<Long> selection = Arrays.asList(synced.getId(), assigned.getId());
        DataBackgroundActions.DELETE_ITEMS.perform(activity, selection);
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(SYNCED) == null, "delete");
        // The refusal counts as shown once any text in the activity's view tree contains
        // "assigned".
        LoggedInApp.waitFor(() -> FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString().contains("assigned"), "refusal shown");

        assertNotNull("assigned document kept", DocumentDAO.getInstance().findByUuid(ASSIGNED));
        // The server record keeps an "_unsubscribed" list, and one entry means exactly one
        // unsubscription reached it.
        List<?> unsubscribed = (List<?>) BackgroundUploaderServiceTest.onServer(app, SYNCED).get("_unsubscribed");
        assertTrue("unsubscribed on the server", unsubscribed != null && unsubscribed.size() == 1);
    }
}
