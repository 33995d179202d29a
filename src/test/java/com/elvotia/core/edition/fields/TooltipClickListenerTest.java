/*
 * Each test runs against a real form under Robolectric. A logged-in app is started before the test
 * and stopped after it, and a new document is opened in the form activity. Label rows are found by
 * searching the view tree for their text rather than by their position. A tap goes through the
 * row's click listener, and the main looper is idled so the posted dialog appears. The latest
 * dialog is read through the Robolectric dialog shadow and closed with its neutral button.
 */
package com.elvotia.core.edition.fields;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A field with a tooltip shows it when its label is tapped; a field without one hides the tooltip icon. */
@RunWith(RobolectricTestRunner.class)
public class TooltipClickListenerTest {
    /**
     * Created fresh in each setUp, so every test has its own logged-in session and data.
     */
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The label row (R.id.label_layout) of the form field whose label is the given text. */
    private static View labelOf(View view, String label) {
        // Depth-first search. A view matches when it has the label-row id and the text of its name
        // child equals label exactly, including a suffix such as " *" in "Site name *". Children
        // are searched in order and the first match is returned. When nothing matches the result
        // is null, and the caller below dereferences it directly.
        if (view.getId() == R.id.label_layout && ((TextView) view.findViewById(R.id.name)).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelOf(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tappingTheLabelShowsTheTooltip() throws Exception {
        // A new document of structure 10 at version 3, the same pairing the other form tests here
        // use.
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.open(document.getId());
        View page = form.findViewById(R.id.page_holder);

        View siteName = labelOf(page, "Site name *");
        // isShown is true only when the icon and all its ancestors are visible, so this proves the
        // tooltip icon is on screen for a field that has a tooltip.
        assertTrue(siteName.findViewById(R.id.button_tooltip).isShown());
        siteName.performClick();
        // Lets queued main-thread work, such as showing the dialog, run before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        AlertDialog tooltip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Name of the inspected site", ((TextView) tooltip.findViewById(android.R.id.message)).getText().toString());
        // The neutral button closes the dialog; the next idle lets the dismissal take effect
        // before isShowing is checked.
        tooltip.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(tooltip.isShowing());

        // The "Status" field has no tooltip, so its icon must not be visible.
        assertFalse(((View) labelOf(page, "Status").findViewById(R.id.button_tooltip)).isShown());
    }
}
