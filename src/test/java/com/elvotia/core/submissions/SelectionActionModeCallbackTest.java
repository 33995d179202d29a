/*
 * Tests the copy action of the my-documents selection mode. The test creates a saved document,
 * writes its site_name and score lines, opens the list, turns on selection from the options menu,
 * taps the only row and presses copy in the fragment's private action mode, which it reaches by
 * reflection. It then checks the started DocumentActivity intent: its doc_id must name a new
 * document that carries the cloned site name, has score back at its prefill and has no workflow
 * state. Finally it calls duplicateSubmission directly after moving the source out of its start
 * state, and expects null with no document added.
 */
package com.elvotia.core.submissions;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.document.DocumentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** "copy" in my documents' selection mode duplicates the selected document (its cloneable fields) and opens the copy. */
@RunWith(RobolectricTestRunner.class)
public class SelectionActionModeCallbackTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Resolves the field name to its id in structure 10, version 3, then loads that document's
     * line for the field.
     */
    private static Line line(Document document, String field) {
        return LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),
                StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, field).getId());
    }

    @Test
    public void copySelectedDocumentOpensItsDuplicate() throws Exception {
        Document document = MyDocumentsActivityTest.savedDocument();
        // Each pair is a field name and the value written to that document's line.
        for (String[] value : new String[][] {{"site_name", "Depot East"}, {"score", "70"}}) {
            Line line = line(document, value[0]);
            line.setValue(value[1]);
            LineDAO.getInstance().update(line);
        }
        MyDocumentsActivity activity = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        LoggedInApp.waitFor(() -> activity.getTitle().toString().endsWith("(1)"), "one document listed");
        // Sends the select option as a menu item, which turns on selection mode in the list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.activity_my_submissions_menu_option_select));
        MyDocumentsFragment list = (MyDocumentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_my_submissions_frame_layout);
        RecyclerView recycler = list.getView().findViewById(R.id.fragment_documents_recycler_view);
        // Child 0 is the only row, since the title showed a count of one.
        recycler.getChildAt(0).performClick();
        // actionMode is a private field of MyDocumentsFragment; reading it by reflection lets the
        // test press copy in the mode's own menu.
        Field mode = MyDocumentsFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(list)).getMenu().performIdentifierAction(R.id.menu_copy_item, 0);

        // The copy ends by starting DocumentActivity; the -1 default on doc_id makes a missing
        // extra fail the lookup instead of passing silently.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        Document copy = DocumentDAO.getInstance().findByPrimaryKey(opened.getLongExtra("doc_id", -1));
        // A different id shows a new row was created rather than the source being reopened.
        assertNotEquals(document.getId(), copy.getId());
        assertEquals("Depot East", line(copy, "site_name").getValue());
        assertEquals("score is not cloneable: its prefill value", "50", line(copy, "score").getValue());
        assertNull("the copy's workflow state is cleared", copy.getCurrentState());

        // Out of the workflow's start state, copying is refused and leaves no copy behind.
        document.setCurrentState("submitted");
        DocumentDAO.getInstance().update(document);
        // The count is taken first, so an equal count afterwards proves the refused copy left no
        // document behind.
        int count = DocumentDAO.getInstance().findAll().size();
        // A null return is how duplicateSubmission signals the refusal; UNKNOWN_ID is passed as
        // its third argument.
        assertNull(DocumentHelper.duplicateSubmission(activity, Collections.singletonList(document.getId()), DAConstants.UNKNOWN_ID));
        assertEquals(count, DocumentDAO.getInstance().findAll().size());
    }
}
