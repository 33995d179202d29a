/*
 * Drives the my-documents screen in Robolectric against a logged-in app that setUp starts and
 * tearDown stops. The first test saves a title through the document form. It then reshapes seed
 * data before opening the list: it drops the structure's workflow, gives a status item an
 * unreadable colour and points the document's status line at that item. It checks the row text,
 * walks the view model's status, structure and assignee filters, and recreates the activity. The
 * second test checks that the toolbar's map item is visible and that choosing it attaches the map
 * fragment in its frame.
 */
package com.elvotia.core.submissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My documents lists the local top-level documents and filters them by status, structure and assignee; a
 * saved form's row shows its representation (site name and score). With Play services present its menu offers the
 * map, which opens the documents map.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDocumentsActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test runs on its own logged-in app.
     */
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        // Granted before any activity is built, so screens that check these permissions at
        // creation find them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Package-private so SelectionActionModeCallbackTest can reuse it: creates a document of
     * structure 10, version 3, marks it SAVED and persists that status before returning the same
     * instance.
     */
    static Document savedDocument() {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        document.setStatus(Document.DocumentStatusEnum.SAVED);
        DocumentDAO.getInstance().update(document);
        return document;
    }

    @Test
    public void listsSavedDocumentAndFiltersIt() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        // The DocumentActivityTest helpers open the form for the new document, type into the first
        // EditText of its page holder, then finish the form and press save.
        Activity form = DocumentActivityTest.open(document.getId());
        DocumentActivityTest.find(form.findViewById(R.id.page_holder), EditText.class).setText("North plant");
        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();
        // Runs the work posted to the main looper so the save has completed before the title is
        // read back.
        ShadowLooper.idleMainLooper();
        assertEquals("North plant", DocumentDAO.getInstance().findByPrimaryKey(document.getId()).getTitle());
        // without a workflow the row takes its status colour; "To check" has one the platform can't read ("orange")
        Structure inspection = StructureDAO.getInstance().findByIdAndVersion(10L, 3);
        // With the workflow id cleared, the row's colour comes from its status item rather than
        // from a workflow.
        inspection.setWorkflowId(null);
        StructureDAO.getInstance().update(inspection);
        ListItem toCheck = ListItemDAO.getInstance().findByPrimaryKey(102L);
        toCheck.setColor("orange");
        ListItemDAO.getInstance().update(toCheck);
        // The status line is the document's line for the structure's functional status field;
        // setting it to "102" selects list item 102, whose colour was just changed.
        Line status = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), inspection.getFunctionalStatus());
        status.setValue("102");
        LineDAO.getInstance().update(status);

        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can recreate the activity at the end.
        ActivityController<MyDocumentsActivity> controller = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup();
        MyDocumentsActivity activity = controller.get();
        // The title ends with the listed count, so "(1)" means exactly the one document.
        LoggedInApp.waitFor(() -> activity.getTitle().toString().endsWith("(1)"), "one document listed");
        LoggedInApp.waitFor(() -> FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString()
                .contains("North plant (50)"), "the row's site name and score");
        String texts = FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Inspection"));

        // Fetches the view model the activity uses through Koin; the filter maps are copied so the
        // test edits its own maps and passes them back whole.
        MyDocumentsViewModel viewModel = com.elvotia.core.di.KoinJavaUtils.getViewModel(activity, MyDocumentsViewModel.class).getValue();
        HashMap<Long, Boolean> statuses = new HashMap<>(viewModel.getStatusFilters());
        HashMap<Long, Boolean> structures = new HashMap<>(viewModel.getStructureFilters());
        // Status filter keys are status ordinals widened to long, so SAVED is keyed by its
        // ordinal.
        statuses.put((long) Document.DocumentStatusEnum.SAVED.ordinal(), false);
        viewModel.updateFilters(statuses, structures, false);
        // The value is read right after updateFilters, so the test relies on the filtered list
        // being published by the time the call returns.
        assertEquals(0, viewModel.getDocuments().getValue().size());

        statuses.put((long) Document.DocumentStatusEnum.SAVED.ordinal(), true);
        // Status SAVED is back on, but turning structure 10 off still hides the document, since
        // each filter must let it through.
        structures.put(10L, false);
        viewModel.updateFilters(statuses, structures, false);
        assertEquals(0, viewModel.getDocuments().getValue().size());

        structures.put(10L, true);
        // With true as the third argument the list is empty for this document, which the assertion
        // labels as not assigned to me; passing false again shows it.
        viewModel.updateFilters(statuses, structures, true);
        assertEquals("not assigned to me", 0, viewModel.getDocuments().getValue().size());
        viewModel.updateFilters(statuses, structures, false);
        assertEquals(1, viewModel.getDocuments().getValue().size());

        // after a rotation the retained list shows its row again
        MyDocumentsActivity rotated = controller.recreate().get();
        LoggedInApp.waitFor(() -> FirstScreen.texts(rotated.getWindow().getDecorView(), new StringBuilder()).toString()
                .contains("North plant (50)"), "the row after a rotation");
    }

    @Test
    public void mapItemShowsAndOpensTheDocumentsMap() {
        // visible() attaches the window so the toolbar menu is inflated and its items can be
        // queried.
        MyDocumentsActivity activity = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().visible().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.activity_my_submissions_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.activity_my_submissions_menu_view_map).isVisible());

        // Dispatches the item as if the user chose it; executePendingTransactions then commits the
        // fragment transaction at once, so the frame can be inspected without waiting.
        menu.performIdentifierAction(R.id.activity_my_submissions_menu_view_map, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_my_submissions_map_frame_layout)
                instanceof UserDocumentsMapFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_my_submissions_map_frame_layout).getVisibility());
    }
}
