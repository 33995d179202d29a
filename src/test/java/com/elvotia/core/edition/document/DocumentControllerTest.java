/*
 * Checks conditional visibility and formula recomputation in a live DocumentActivity opened
 * through the DocumentActivityTest helpers. Fields are reached by structure field name, and
 * options are tapped by view id inside that field's view, followed by a one-second idle. A
 * formula's result appears only after background work, so awaitText polls. The second test edits
 * the stored field definition before the form is opened, so the form is built from the edited row.
 */
package com.elvotia.core.edition.document;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.StructureField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.elvotia.core.edition.document.DocumentActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A synced condition shows and hides a field (hidden, it no longer blocks Finish); a formula recomputes. */
@RunWith(RobolectricTestRunner.class)
public class DocumentControllerTest {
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
     * Runs main-looper tasks due within the next second, including delayed posts.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void tap(DocumentActivity form, String field, int option) {
        // Looks the option id up inside the named field's view, so a field with the same ids
        // elsewhere on the page is not hit.
        field(form, field).findViewById(option).performClick();
        idle();
    }

    /** Polls up to 10 s (the formula runs on a background task) until the field shows the text. */
    private static String awaitText(View view, String expected) throws InterruptedException {
        String text = null;
        // 200 rounds of idling plus a 50 ms sleep come to about 10 s. The last text read is
        // returned even without a match, so the caller's assertEquals shows the actual value.
        for (int i = 0; i < 200 && !expected.equals(text); i++) {
            idle();
            text = DocumentActivityTest.find(view, EditText.class).getText().toString();
            Thread.sleep(50);
        }
        return text;
    }

    @Test
    public void conditionShowsAndHidesFieldAndFormulaFollowsScore() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        DocumentActivity form = (DocumentActivity) DocumentActivityTest.open(document.getId());
        DocumentActivityTest.find(field(form, "site_name"), EditText.class).setText("North plant");
        idle();
        View correctiveAction = field(form, "corrective_action");
        // Hidden at first: compliant starts prefilled as yes, so the condition items.compliant ===
        // false is false.
        assertEquals(View.GONE, correctiveAction.getVisibility());

        // "Not compliant" (items.compliant === false) shows the field and makes it required.
        tap(form, "compliant", R.id.no_option);
        assertEquals(View.VISIBLE, correctiveAction.getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        // assertSame means five Next clicks produced no new dialog: Finish is blocked.
        assertSame(before, DocumentActivityTest.finish(form));
        assertTrue(DocumentActivityTest.texts(form), DocumentActivityTest.texts(form).contains("Corrective action is required"));

        // Compliant again: the field is hidden and no longer blocks Finish.
        tap(form, "compliant", R.id.yes_option);
        assertEquals(View.GONE, correctiveAction.getVisibility());

        // The formula "return items.score * 2;" follows the score (prefilled 50, format "0.0").
        View doubleScore = field(form, "double_score");
        // The prefilled score 50 × 2 = 100, formatted "0.0", gives "100.0".
        assertEquals("100.0", awaitText(doubleScore, "100.0"));
        DocumentActivityTest.find(field(form, "score"), EditText.class).setText("7");
        // A score of 7 gives 7 × 2 = 14, shown as "14.0".
        assertEquals("14.0", awaitText(doubleScore, "14.0"));

        // With the field hidden again, finish now reaches a new dialog.
        assertNotSame(before, DocumentActivityTest.finish(form));
    }

    @Test
    public void formulaFieldWithoutFormulaShowsAnEmptyValue() {
        StructureField doubleScore = StructureFieldDAO.getInstance().findCurrentVersion(10L, "double_score");
        doubleScore.setFormulaValue(null);
        // The null formula is written back to the database before the form is built, so the form
        // reads it.
        StructureFieldDAO.getInstance().update(doubleScore);
        DocumentActivity form = (DocumentActivity) DocumentActivityTest.openSecondPage(DocumentDAO.getInstance().createDocument(10L, 3).getId());
        // A field with no formula shows an empty string.
        assertEquals("", DocumentActivityTest.find(field(form, "double_score"), EditText.class).getText().toString());
    }
}
