/*
 * Fills the first page's date, date-time and duration fields and the second page's yes/no and
 * number fields of a new structure-10 document. Each value is entered through the editor's own
 * dialog or buttons; the form is then saved and reopened, and the displayed texts are compared.
 * Several editors reuse the same child ids, so click starts from an anchor view, climbs to its
 * parent and clicks the target inside that field. The expected strings assume an English
 * short-month date and a 12-hour clock.
 */
package com.elvotia.core.edition.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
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

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The date, date-time, duration, yes/no and number editors of a real form: values picked through
 * each editor's own dialog or buttons are saved and shown again when the form is reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class StructureFieldWrapperTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Clicks the view with the given id inside the field that holds the view with the anchor id. */
    private static Dialog click(Activity form, int anchor, int id) {
        ((View) form.findViewById(R.id.page_holder).findViewById(anchor).getParent()).findViewById(id).performClick();
        // The dialog the click opened is returned, and the caller casts it to the picker it
        // expects.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity form, int id) {
        // Takes the first view with that id under page_holder, so on each page it reads the first
        // field that uses it.
        return ((TextView) form.findViewById(R.id.page_holder).findViewById(id)).getText().toString();
    }

    private static void next(Activity form) {
        form.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void pickedValuesAreSavedAndShownAgain() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.open(document.getId());
        DocumentActivityTest.find(form.findViewById(R.id.page_holder), EditText.class).setText("North plant");
        // A new form's duration is unset: it shows the pick label, not 00:00:00.
        assertEquals("Set the duration", text(form, R.id.pick_duration));

        DatePickerDialog date = (DatePickerDialog) click(form, R.id.display_value, R.id.value);
        // DatePicker months count from zero, so month 2 shows as Mar.
        date.updateDate(2025, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DatePickerDialog dateOfDateTime = (DatePickerDialog) click(form, R.id.display_date, R.id.date);
        dateOfDateTime.updateDate(2025, 2, 15);
        dateOfDateTime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time display is both the anchor and the clickable view.
        TimePickerDialog time = (TimePickerDialog) click(form, R.id.display_time, R.id.display_time);
        // 14:30 is shown on a 12-hour clock as "2:30 PM".
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog duration = (AlertDialog) click(form, R.id.pick_duration, R.id.pick_duration);
        // Starting from the unset duration, one hour step and two minute steps give 01:02:00.
        duration.findViewById(R.id.hours_picker).findViewById(R.id.increment_bt).performClick();
        duration.findViewById(R.id.minutes_picker).findViewById(R.id.increment_bt).performClick();
        duration.findViewById(R.id.minutes_picker).findViewById(R.id.increment_bt).performClick();
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The first page's texts are kept to compare against the reopened form.
        String[] page1 = {text(form, R.id.display_value), text(form, R.id.display_date), text(form, R.id.display_time), text(form, R.id.pick_duration)};
        assertEquals("Mar 14, 2025|Mar 15, 2025|2:30 PM|01:02:00", String.join("|", page1));
        next(form);

        // "Compliant" is prefilled yes, so one tap on the checked yes clears it.
        form.findViewById(R.id.page_holder).findViewById(R.id.yes_option).performClick();
        // The number editor's root is found as the parent of its + button, and its text box is
        // searched inside it.
        View number = (View) form.findViewById(R.id.page_holder).findViewById(R.id.increment).getParent();
        // The score shows its prefill value 50; + adds one to it.
        assertEquals("50", ((EditText) number.findViewById(R.id.auto_complete_text_value)).getText().toString());
        // + adds one: 50 becomes 51.
        number.findViewById(R.id.increment).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // finish returns the send/save dialog, and Save stores every page.
        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Activity reopened = DocumentActivityTest.open(document.getId());
        String[] again = {text(reopened, R.id.display_value), text(reopened, R.id.display_date), text(reopened, R.id.display_time), text(reopened, R.id.pick_duration)};
        // Each first-page value is shown the same after reopening.
        assertEquals(String.join("|", page1), String.join("|", again));
        next(reopened);
        // The cleared answer stays cleared on reopening; the prefilled yes is not put back.
        assertFalse(((RadioButton) reopened.findViewById(R.id.page_holder).findViewById(R.id.yes_option)).isChecked());
        View numberAgain = (View) reopened.findViewById(R.id.page_holder).findViewById(R.id.increment).getParent();
        // The incremented score 51 was saved.
        assertEquals("51", ((EditText) numberAgain.findViewById(R.id.auto_complete_text_value)).getText().toString());
    }
}
