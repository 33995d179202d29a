/*
 * The picker is started at root list 200 under the title "Equipment types", and rows are tapped by
 * their caption. Tapping "Pump" opens its children, tapping a leaf checks it, and the breadcrumb
 * trail leads back to the root. The right button is pressed twice: first to show the review of the
 * checked items, then to confirm, which finishes with the picked ids joined by commas. The same
 * intent is then reused with a stored selection and the flag that opens the confirm screen
 * directly.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The multiple list picker checks leaves on two branches of the synced tree, reviews them, and returns both ids. */
@RunWith(RobolectricTestRunner.class)
public class MultipleListActivityTest {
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
    public void picksTwoLeavesReviewsThemAndReturnsTheirIds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultipleListActivity.class)
                .putExtra("root_list_id", 200L).putExtra("max_level", -1).putExtra("title", "Equipment types");
        MultipleListActivity activity = Robolectric.buildActivity(MultipleListActivity.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.single_list_fragment_recyclerview);

        click(list, "Pump");
        click(list, "Centrifugal pump");
        // The breadcrumb bar is a ViewGroup too, so its root crumb is clicked the same way as a
        // list row.
        click(activity.findViewById(R.id.breadcrumbs), "Equipment types");
        click(list, "Valve"); // a leaf: the seed's access set hides its child Ball valve

        activity.findViewById(R.id.rightButton).performClick();
        ShadowLooper.idleMainLooper();
        String review = FirstScreen.texts(activity.findViewById(R.id.root_layout), new StringBuilder()).toString();
        // The review shows "Pump" with its path "Equipment types/Pump" and lists "Valve", so
        // checks on both branches survived the move back to the root.
        assertTrue(review, review.contains("Equipment types/Pump") && review.contains("Valve"));
        activity.findViewById(R.id.rightButton).performClick();

        assertTrue(activity.isFinishing());
        String ids = shadowOf(activity).getResultIntent().getStringExtra("selected_list_item_ids");
        // Compared as sets because the order of the ids is not asserted. 203 is "Centrifugal
        // pump", the id the single list test gets for it, which leaves 202 for "Valve".
        assertEquals(new HashSet<>(Arrays.asList("203", "202")), new HashSet<>(Arrays.asList(ids.split(","))));

        // A stored selection that names an item no longer synced opens with the remaining ones.
        intent.putExtra("selected_list_item_ids", "203,999").putExtra("open_confirm_fragment", true);
        MultipleListActivity reopened = Robolectric.buildActivity(MultipleListActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        String preselected = FirstScreen.texts(reopened.findViewById(R.id.root_layout), new StringBuilder()).toString();
        assertTrue(preselected, preselected.contains("Centrifugal pump"));
    }

    /**
     * Measures and lays out the parent at 1080x1920 so a RecyclerView binds the rows that fit on
     * screen. It then clicks the first direct child whose text lines include caption exactly, so
     * "Pump" does not match "Centrifugal pump". Rows outside that height are never searched. When
     * no row matches, it throws an AssertionError listing the texts it did find.
     */
    private static void click(ViewGroup parent, String caption) {
        parent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1080, 1920);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            if (Arrays.asList(FirstScreen.texts(row, new StringBuilder()).toString().split("\n")).contains(caption)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + caption + " in " + FirstScreen.texts(parent, new StringBuilder()));
    }
}
