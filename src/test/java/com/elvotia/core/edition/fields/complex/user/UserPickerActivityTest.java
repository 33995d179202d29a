/*
 * Drives the form's user field from start to finish under Robolectric. A click on the field starts
 * the picker for a result. The test builds the picker from that same intent, filters its list
 * through the toolbar search and taps the one row left. It then hands the picker's result intent
 * back to the form by hand and reads the text the field shows. LoggedInApp is started before each
 * test and stopped after it, so every run starts from the same logged-in data.
 */
package com.elvotia.core.edition.fields.complex.user;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The form's user field opens the picker on the synced users; a search and a tap put the user in the field. */
@RunWith(RobolectricTestRunner.class)
public class UserPickerActivityTest {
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
    public void searchedUserPickedInThePickerShowsInTheField() throws Exception {
        // A new document of structure 10 at version 3; its second page is the one that holds the
        // user field.
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(document.getId());
        form.findViewById(R.id.field_user_item_edit).performClick();

        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(UserPickerActivity.class, request.intent).setup().visible().get();
        RecyclerView users = picker.findViewById(R.id.activity_user_picker_recycler_view);
        // The users load asynchronously, so the test polls until the adapter is attached and holds
        // all three synced users. Searching before that could race with the first load.
        LoggedInApp.waitFor(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 3, "the three users");
        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolbar2)).getMenu().findItem(R.id.activity_user_picker_menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("rob", false);
        // The filter also applies asynchronously, so the test waits again until the query "rob"
        // leaves exactly one row.
        LoggedInApp.waitFor(() -> users.getAdapter().getItemCount() == 1, "the search result");
        // The RecyclerView has no child views until it is measured and laid out, so it gets an
        // explicit 1080 x 1920 pass before getChildAt(0) can return the matching row.
        users.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 1080, 1920);
        users.getChildAt(0).performClick();

        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities. The picker's result intent is
        // delivered to the form by hand, and the looper is idled so the field can show the picked
        // user.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        String field = FirstScreen.texts(form.findViewById(R.id.field_user_item_value), new StringBuilder()).toString();
        assertTrue(field, field.contains("Robin Petit"));
    }
}
