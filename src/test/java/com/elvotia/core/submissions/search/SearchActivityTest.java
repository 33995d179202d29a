/*
 * Covers the server search of a structure and its entry from the home drawer. The first test fills
 * the site_name input of SearchActivity, reached through its private fieldWrappers list, presses
 * search, then builds the results activity from the started intent and reads the count in its
 * subtitle. The second test finds the drawer entry titled Search, clicks it and checks that the
 * structure picker lists the Inspection form.
 */
package com.elvotia.core.submissions.search;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.menu.DrawerMenuEntry;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.basic.textual.StringFieldView;
import com.elvotia.core.edition.structure.SelectStructureSearchActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The criteria form of a structure searches the server and the results screen counts what it found;
 *  the drawer's Search lists the searchable forms. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The search form's input of that field (the form keeps its inputs in fieldWrappers). */
    private static StructureFieldWrapper input(SearchActivity search, String name) throws Exception {
        Field wrappers = SearchActivity.class.getDeclaredField("fieldWrappers");
        wrappers.setAccessible(true);
        for (Object wrapper : (List<?>) wrappers.get(search))
            if (((StructureFieldWrapper) wrapper).getStructureField().getName().equals(name)) return (StructureFieldWrapper) wrapper;
        throw new AssertionError("no input " + name);
    }

    @Test
    public void searchBySiteNameFindsItsSubmissions() throws Exception {
        // STRUCTURE_ID selects structure 10, whose criteria inputs the form builds.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra(SearchActivity.STRUCTURE_ID, 10L)).setup().get();
        // the user types a part of a site name and leaves the other inputs (Time spent too) untouched
        ((StringFieldView) input(search, "site_name")).getEdit().setText("south");
        // The floating button starts the results screen, whose intent carries the criteria.
        search.findViewById(R.id.fab).performClick();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());

        // The captured intent is reused as is, so the results screen runs the search the form
        // built.
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, results).setup().get();
        // The subtitle is only set once results arrive, so its presence marks the end of the
        // search.
        LoggedInApp.waitFor(() -> activity.getSupportActionBar().getSubtitle() != null, "results");
        // the seed's inspection of "Pumping station South" (which has no time spent)
        assertEquals("1 document found (1 in total)", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void drawerSearchListsSearchableForms() throws Exception {
        // Granted before the home activity is built, since only this test opens it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().visible().get();
        ListView menu = home.findViewById(R.id.left_drawer_menu_items);
        int entry = 0;
        while (!"Search".equals(((DrawerMenuEntry) menu.getAdapter().getItem(entry)).getTitle())) entry++;
        shadowOf(menu).performItemClick(entry);
        // Clicking Search starts the structure picker, checked by the component of the started
        // intent.
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectStructureSearchActivity.class.getName(), picker.getComponent().getClassName());

        // visible() attaches the window so the picker's rows are laid out and their texts can be
        // collected.
        SelectStructureSearchActivity forms = Robolectric.buildActivity(SelectStructureSearchActivity.class, picker).setup().visible().get();
        String texts = FirstScreen.texts(forms.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Inspection"));
    }
}
