/*
 * Drives the home activity through an ActivityController and reads its window text, drawer header,
 * banner and drawer menu adapter. Counters are changed by editing documents through DocumentDAO
 * and then firing the document-uploaded or drawer-counter broadcast, with the main looper idled so
 * the receivers run before the text is read again. Pause and resume are used to re-run the check
 * that shows the "to check" alert and to start a sync that was asked for while another sync ran. A
 * last part removes a tile's label rows and checks that counted tiles do not show "null (".
 */
package com.elvotia.core.customisation;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.customisation.menu.DrawerMenuEntry;
import com.elvotia.core.sync.DCSyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen of the custom app: banner, widgets with counters, drawer header and the app's menu;
 *  counters follow a DOCUMENT_UPLOADED broadcast; a submission with status 6 raises the "to check" alert on resume. */
@RunWith(RobolectricTestRunner.class)
public class DCHomeActivityTest {
    /**
     * UUID of a seed document assigned to the user; deleting it takes the "Assigned to me" counter
     * down by one.
     */
    private static final String ASSIGNED = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01"; // seed: assigned to the user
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

    @Test
    public void homeShowsBannerWidgetsAndAppMenu() throws Exception {
        // The controller is kept so the same activity can later be paused and resumed.
        ActivityController<DCHomeActivity> controller = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup();
        DCHomeActivity home = controller.get();
        LoggedInApp.waitFor(() -> !home.widgets.isEmpty(), "widgets");
        String texts = FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("New inspection"));
        // (?s) lets .* cross the line breaks in the gathered text, and \d+ accepts any count.
        assertTrue(texts, texts.matches("(?s).*My submissions \\(\\d+\\).*"));
        assertEquals("Alex Martin", ((TextView) home.findViewById(R.id.item_user_name)).getText().toString());
        View banner = ((ViewGroup) home.findViewById(R.id.custom_layout_linearlayout)).getChildAt(1);
        assertTrue(banner instanceof ImageView);
        // An opaque colour, 0xFF alpha with 0x1565C0, set as the banner's background colour.
        assertEquals(0xFF1565C0, ((ColorDrawable) banner.getBackground()).getColor());

        ListView menu = home.findViewById(R.id.left_drawer_menu_items);
        StringBuilder entries = new StringBuilder();
        // Adapter items are DrawerMenuEntry; their titles joined with '|' in adapter order make
        // the expected string, so order and count both matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.append(((DrawerMenuEntry) menu.getAdapter().getItem(i)).getTitle()).append('|');
        }
        assertEquals("Home|New inspection|My submissions|My tasks|Search|Sync|Settings|Log out|", entries.toString());

        // The seed has one document assigned to the user.
        assertTrue(texts, texts.contains("Assigned to me (1)"));
        DocumentDAO.getInstance().delete(DocumentDAO.getInstance().findByUuid(ASSIGNED).getId());
        BroadcastHelper.notifyDocumentUploaded(home);
        // Runs the broadcast receiver on the main looper before the text is read; the counter goes
        // from 1 to 0 and no "to check" alert exists yet.
        ShadowLooper.idleMainLooper();
        texts = FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Assigned to me (0)") && !texts.contains("to check"));

        Document saved = DocumentDAO.getInstance().findByPrimaryKey(DocumentDAO.getInstance().findSavedDocumentIds().get(0));
        // Sets the enum constant at index 6, the status that the home screen counts as "to check".
        saved.setStatus(Document.DocumentStatusEnum.values()[6]);
        DocumentDAO.getInstance().update(saved);
        // The update is made while the activity is shown, so only pause then resume makes it count
        // again.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        texts = FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        // Quantity 1 chooses the plural form and the second 1 fills its number, so exactly one
        // submission is expected to be counted.
        assertTrue(texts, texts.contains(home.getResources().getQuantityString(R.plurals.form_to_check_short, 1, 1)));

        // A sync asked for while another runs is still started after the screen is recreated (e.g. rotated).
        BaseApplication.setSyncing(true);
        // The "synch" extra asks for a sync while syncing is flagged as running, so it cannot
        // start yet.
        ActivityController<DCHomeActivity> asked = Robolectric.buildActivity(DCHomeActivity.class, new Intent().putExtra("synch", true)).setup();
        // Recreating stands for a configuration change; the pending request must survive it.
        asked.recreate();
        BaseApplication.setSyncing(false);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Syncing is now off, so this resume should start DCSyncActivity for the request kept
        // across the recreate.
        asked.pause().resume();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseApplication.setSyncing(false);
        // A missing intent is compared as null, so the assertion fails with a message instead of
        // throwing on getComponent.
        assertEquals(DCSyncActivity.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    /** The push "submission_assigned" ends on DRAWER_COUNTER_UPDATE: the home widgets' counters follow it too. */
    @Test
    public void drawerCounterUpdateRefreshesWidgetCounters() throws Exception {
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        LoggedInApp.waitFor(() -> !home.widgets.isEmpty(), "widgets");
        // The first saved document is marked assigned, which together with the seed's assigned
        // document makes 2.
        Document assigned = DocumentDAO.getInstance().findByPrimaryKey(DocumentDAO.getInstance().findSavedDocumentIds().get(0));
        assigned.setAssignedToMe(true);
        DocumentDAO.getInstance().update(assigned);
        // The drawer-counter broadcast runs on the main looper when idled, and the widget text
        // follows it.
        BroadcastHelper.notifyDrawerCounterUpdate(home);
        ShadowLooper.idleMainLooper();
        String texts = FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("Assigned to me (2)"));

        ListView menu = home.findViewById(R.id.left_drawer_menu_items);
        // Child 3 of the list is the fourth entry, "My tasks", in the menu order checked in the
        // other test; its counter shows 2.
        assertEquals("My tasks", ((TextView) menu.getChildAt(3).findViewById(R.id.title)).getText().toString());
        assertEquals("2", ((TextView) menu.getChildAt(3).findViewById(R.id.counter)).getText().toString());
        DocumentDAO.getInstance().delete(DocumentDAO.getInstance().findByUuid(ASSIGNED).getId());
        BroadcastHelper.notifyDrawerCounterUpdate(home);
        ShadowLooper.idleMainLooper();
        // After the seed assigned document is deleted, the same broadcast brings the counter to 1.
        assertEquals("1", ((TextView) menu.getChildAt(3).findViewById(R.id.counter)).getText().toString());

        // A counted tile with no label in any locale never shows "null (n)".
        BaseApplication.getInstance().getUserDb().delete("label", "value = ?", new String[] {"Assigned to me"});
        DCHomeActivity unlabelled = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        LoggedInApp.waitFor(() -> !unlabelled.widgets.isEmpty(), "widgets");
        BroadcastHelper.notifyDrawerCounterUpdate(unlabelled);
        ShadowLooper.idleMainLooper();
        texts = FirstScreen.texts(unlabelled.getWindow().getDecorView(), new StringBuilder()).toString();
        // Counted tiles still show their "title (n)" form, and none shows "null (".
        assertTrue(texts, texts.contains("My submissions (") && !texts.contains("null ("));
    }
}
