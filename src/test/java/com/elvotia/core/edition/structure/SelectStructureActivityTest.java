/*
 * Follows the new_submission deep link from the home screen, through SelectStructureActivity, to
 * the form. The URI's action is run against the home activity, and the picker is built from the
 * intent that action starts. With a single form available, the picker creates the document at once
 * and starts DocumentActivity with IS_CREATE. The test then checks that the document exists with
 * its lines, that recreating the picker starts nothing new, and that the form opens showing the
 * structure's texts.
 */
package com.elvotia.core.edition.structure;

import android.app.Activity;
import android.content.Intent;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.model.ElvotiaURI;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "/new_submission" without a structure opens the picker, which creates a document of the only form and opens it. */
@RunWith(RobolectricTestRunner.class)
public class SelectStructureActivityTest {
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
    public void newSubmissionPicksTheOnlyFormAndOpensANewDocument() throws Exception {
        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        ElvotiaURI uri = new ElvotiaURI("elvotia-air://app/new_submission");
        // The URI gives no structure parameter, and that is what sends the action to the picker
        // instead of straight to a form.
        uri.getAction().perform(home, uri.getParameters());

        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectStructureActivity.class.getName(), picker.getComponent().getClassName());
        // The controller is kept, not just the activity, because recreate() is needed further
        // down.
        ActivityController<SelectStructureActivity> select = Robolectric.buildActivity(SelectStructureActivity.class, picker).setup();

        Intent edit = shadowOf(select.get()).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("IS_CREATE", false));
        Document document = DocumentDAO.getInstance().findByPrimaryKey(edit.getLongExtra("doc_id", -1));
        assertEquals(Long.valueOf(10), document.getStructureId());
        // The lines already exist right after creation, before the form is ever opened.
        assertFalse(LineDAO.getInstance().findByDocumentId(document.getId()).isEmpty());
        // Recreated behind the form (e.g. rotated): no second document is created and opened.
        shadowOf(select.get()).clearNextStartedActivities();
        assertNull(shadowOf(select.recreate().get()).getNextStartedActivity());

        Activity form = Robolectric.buildActivity(DocumentActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        // The form is idled, then checked to be still open and to show the "Site name" label
        // somewhere among the decor view's texts.
        assertFalse(form.isFinishing());
        String texts = FirstScreen.texts(form.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Site name"));
    }
}
