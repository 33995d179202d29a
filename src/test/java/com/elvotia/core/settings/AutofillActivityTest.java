/*
 * Checks that a default saved on the autofill screen reaches the next new form. The screen loads
 * its field wrappers, and the first one (score) shows 50. The test types 75, saves through the
 * menu action, then creates a document for structure 10 version 3 and looks for 75 among that
 * document's line values. A logged-in app is started before each test and stopped after it.
 */
package com.elvotia.core.settings;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A default value saved on the autofill screen prefills the next new form of that structure. */
@RunWith(RobolectricTestRunner.class)
public class AutofillActivityTest {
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
     * Depth-first, pre-order search. It returns the view itself when it is an EditText, else the
     * first EditText among its descendants, else null.
     */
    private static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void savedDefaultPrefillsNewForm() throws Exception {
        AutofillActivity activity = Robolectric.buildActivity(AutofillActivity.class, new Intent()).setup().get();
        // The wrappers are not filled when setup returns, so this polls until at least one field
        // is present.
        LoggedInApp.waitFor(() -> activity.fieldWrappers != null && !activity.fieldWrappers.isEmpty(), "autofill fields");
        assertEquals("score", activity.fieldWrappers.get(0).getStructureField().getName());
        // The first EditText in the container is taken as the score field, matching the first
        // wrapper checked above.
        EditText score = firstEditText(activity.findViewById(R.id.container));
        assertEquals("50", score.getText().toString());
        score.setText("75");
        // A RoboMenuItem carrying the save id goes straight into the handler, so no menu needs to
        // be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.activity_autofill_action_save));

        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        // Every value is wrapped in bars. For example, lines "a" and "75.0" give "|a|75.0|", so
        // the match below can require a whole value.
        StringBuilder values = new StringBuilder("|");
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) values.append(line.getValue()).append('|');
        // (?s) lets the dots span newlines in values. The pattern accepts exactly 75 or 75.0
        // between bars, so 175 or 75.5 fail. The joined string is also the failure message.
        assertTrue(values.toString(), values.toString().matches("(?s).*\\|75(\\.0)?\\|.*"));
    }
}
