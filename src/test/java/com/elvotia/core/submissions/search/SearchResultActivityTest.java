/*
 * Exercises the search results screen against the test server's submission store. The test reaches
 * that store by reflection and adds 30 copies of a synced seed submission. It edits the seed's
 * site name with a newer updated_at, then opens results with empty criteria. It checks paging from
 * 25 to 32 results, the "newer version" row and its update dialog, which refreshes the local copy
 * and opens it. Last, it long-presses one row, taps another and saves both, waiting until each is
 * imported.
 */
package com.elvotia.core.submissions.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elvotia.air.start.FirstScreen;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results screen: more than one page (infinite scroll), a result whose local copy is older (update dialog), bulk import of selected results. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    /**
     * A seed submission of structure 10 that already has a local copy after the login sync.
     */
    private static final String SYNCED = "9a4f6c30-2d4a-4f6b-9c73-2f4e9a7d1c03"; // seed: structure 10, synced at login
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
     * Reads the server's private api field and then that object's submissions map, keyed by
     * submission id; the same map is returned, so puts change what the server serves.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> serverSubmissions() throws Exception {
        Field api = app.server().getClass().getDeclaredField("api");
        api.setAccessible(true);
        Object stored = api.get(app.server());
        Field submissions = stored.getClass().getDeclaredField("submissions");
        submissions.setAccessible(true);
        return (Map<String, Map<String, Object>>) submissions.get(stored);
    }

    /**
     * Maps a missing subtitle to "", so waits can test isEmpty and prefixes without null checks.
     */
    private static String subtitle(SearchResultActivity activity) {
        CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
        return subtitle == null ? "" : subtitle.toString();
    }

    /**
     * Sends only ACTION_DOWN to the parent at 5 px inside the view's left and top, then advances
     * the main looper 2 seconds, past the platform long-press timeout, so the press registers as
     * long without any ACTION_UP.
     */
    private static void longPress(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getLeft() + 5, view.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * A result counts as imported only when it exists locally and is marked as saved on the
     * server.
     */
    private static boolean imported(String uuid) {
        Document document = DocumentDAO.getInstance().findByUuid(uuid);
        return document != null && document.isSavedOnServer();
    }

    @Test
    public void pagesUpdatesAndImportsResults() throws Exception {
        Map<String, Map<String, Object>> server = serverSubmissions();
        Map<String, Object> synced = server.get(SYNCED);
        // Each copy gets a fresh id, e.g. i = 7 gives "00000000-0000-4000-8000-000000000007"; with
        // the server's existing submissions this yields the 32 in total.
        for (int i = 0; i < 30; i++) {
            Map<String, Object> copy = new LinkedHashMap<>(synced);
            copy.put("id", String.format("00000000-0000-4000-8000-%012d", i));
            server.put((String) copy.get("id"), copy);
        }
        // edited on the server since the login's sync
        Map<String, Object> items = new LinkedHashMap<>((Map<String, Object>) synced.get("items"));
        // The items map is copied before the edit, so the 30 copies, which share the original map,
        // keep their old site name.
        items.put("site_name", "Wind farm Alpha");
        synced.put("items", items);
        // updated_at is in seconds, set 60 s ahead, so it is newer than the local copy's time from
        // the login sync.
        synced.put("updated_at", System.currentTimeMillis() / 1000 + 60);

        // "{}" serializes a search with no criteria, so every submission of structure 10 matches.
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, new Intent()
                .putExtra(SearchActivity.STRUCTURE_ID, 10L).putExtra(SearchActivity.SERIALIZED_SEARCH, "{}")).setup().visible().get();
        LoggedInApp.waitFor(() -> !subtitle(activity).isEmpty(), "first page");
        // The first page holds 25 of the 32 results.
        assertEquals("25 documents found (32 in total)", subtitle(activity));
        RecyclerView results = activity.findViewById(R.id.activity_search_result_recycler_view);
        // Scrolling to position 24, the last row of the first page, triggers the next page load.
        results.scrollToPosition(24);
        LoggedInApp.waitFor(() -> subtitle(activity).startsWith("32 "), "second page on scrolling to the end");
        assertEquals(32, activity.adapter.getItemCount());

        int row = 0;
        while (!activity.adapter.getItem(row).getId().equals(SYNCED)) row++;
        results.scrollToPosition(row);
        // Lets the scroll settle so the holder at that position is bound and can be read.
        ShadowLooper.idleMainLooper();
        View view = results.findViewHolderForAdapterPosition(row).itemView;
        assertTrue(FirstScreen.texts(view, new StringBuilder()).toString().contains("A newer version is available on the server"));
        view.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("update dialog", dialog);
        // The local timestamp is captured before the update, so a larger one afterwards proves the
        // copy was replaced.
        long before = DocumentDAO.getInstance().findByUuid(SYNCED).getUpdatedAt().getUTCTimeInMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // downloading is cleared when the update finishes.
        LoggedInApp.waitFor(() -> !activity.downloading, "update");
        assertTrue(DocumentDAO.getInstance().findByUuid(SYNCED).getUpdatedAt().getUTCTimeInMillis() > before);
        assertEquals("Wind farm Alpha", DocumentDAO.getInstance().findByUuid(SYNCED).getTitle());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());

        // long press starts the selection, a tap adds a second result; save imports both
        ((LinearLayoutManager) results.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        // Positions 2 and 3 are brought on screen so both have bound holders.
        ShadowLooper.idleMainLooper();
        longPress(results.findViewHolderForAdapterPosition(2).itemView);
        results.findViewHolderForAdapterPosition(3).itemView.performClick();
        // actionMode is private in SearchResultActivity; the test reads it by reflection and calls
        // onActionItemClicked with save directly.
        Field mode = SearchResultActivity.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        activity.onActionItemClicked((ActionMode) mode.get(activity), new RoboMenuItem(R.id.save));
        // The ids are read from the adapter after the selection, at the same positions that were
        // selected.
        String first = activity.adapter.getItem(2).getId(), second = activity.adapter.getItem(3).getId();
        LoggedInApp.waitFor(() -> imported(first) && imported(second), "bulk import");
    }
}
