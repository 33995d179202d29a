/*
 * The test types an international number into the phone widget on the second page of a new
 * document's form, then taps the widget's icon. The intent that the tap started is read from the
 * activity shadow. The test expects ACTION_DIAL, which opens the dialer without placing a call.
 * The number goes into a tel: URI with the spaces removed, so "+33 6 12 34 56 78" becomes
 * "tel:+33612345678".
 */
package com.elvotia.core.edition.fields.basic;

import android.app.Activity;
import android.content.Intent;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivityTest;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The phone field takes a typed number and its icon opens the dialer with it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFieldViewTest {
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
    public void typedNumberIsDialled() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(document.getId());

        ((IntlPhoneInput) form.findViewById(R.id.intl_phone_input)).setText("+33 6 12 34 56 78");
        // Lets the widget finish handling the new text before the icon reads the number from it.
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.intl_phone_icon).performClick();

        // The intent started by the click; it is null if nothing was started.
        Intent dial = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33612345678", dial.getDataString());
    }
}
