/*
 * Checks the documents-to-check list. A MIGRATED document must come first, ahead of an UPLOADING
 * one created before it. Tapping the first row must open DocumentActivity with that document's id
 * and the migration flag set.
 */
package com.elvotia.core.submissions;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents to check lists the documents to check (status 6) before those still uploading (status 2); a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class DocsToCheckActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Creates a document for structure 10 version 3, then stores the new status with an update.
     */
    private static Document documentWithStatus(Document.DocumentStatusEnum status) {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        document.setStatus(status);
        DocumentDAO.getInstance().update(document);
        return document;
    }

    @Test
    public void listsToCheckFirstAndOpensDocument() throws Exception {
        // This document is created first, so a first place for the other one cannot come from
        // insertion order.
        documentWithStatus(Document.DocumentStatusEnum.UPLOADING);
        Document toCheck = documentWithStatus(Document.DocumentStatusEnum.MIGRATED);

        DocsToCheckActivity activity = Robolectric.buildActivity(DocsToCheckActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out the list makes it bind rows; without that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching by chance.
        assertEquals(toCheck.getId().longValue(), opened.getLongExtra("doc_id", -1));
        assertTrue(opened.getBooleanExtra("FROM_MIGRATION", false));
    }
}
