/*
 * The picker is built through an ActivityController so the test can recreate it partway through
 * the walk. Tapping "Pump" goes down a level, which shows "Centrifugal pump". After recreate, the
 * activity and its list must be fetched again, because the old references belong to the destroyed
 * instance. The pick on the recreated screen must still finish the activity with the leaf's id.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The single list picker walks the synced "Equipment types" tree level by level and returns the picked leaf. */
@RunWith(RobolectricTestRunner.class)
public class SingleListActivityTest {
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
    public void walksTheTreeAndReturnsThePickedLeaf() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleListActivity.class)
                .putExtra("root_list_id", 200L).putExtra("title", "Equipment types");
        // setup() takes the activity through create, start and resume, so its list is ready to be
        // laid out.
        ActivityController<SingleListActivity> controller = Robolectric.buildActivity(SingleListActivity.class, intent).setup();
        SingleListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.single_list_fragment_recyclerview);

        clickRow(list, "Pump");
        assertTrue(FirstScreen.texts(list, new StringBuilder()).toString().contains("Centrifugal pump"));
        // Recreated (e.g. rotated): the level shown is kept and a pick answers from the new screen.
        activity = controller.recreate().get();
        list = activity.findViewById(R.id.single_list_fragment_recyclerview);
        clickRow(list, "Centrifugal pump");

        assertTrue(activity.isFinishing());
        // "Centrifugal pump" is 203; the default of -1 would show that the extra is missing.
        assertEquals(203L, shadowOf(activity).getResultIntent().getLongExtra("selected_list_item_id", -1));
    }

    /**
     * Lays out the list at 1080x1920 so rows are bound. It then clicks the first row whose text
     * lines include caption exactly and idles the looper so the click's effects run. If no row
     * matches, it fails with every text in the list.
     */
    private static void clickRow(RecyclerView list, String caption) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String texts = FirstScreen.texts(row, new StringBuilder()).toString();
            if (java.util.Arrays.asList(texts.split("\n")).contains(caption)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + caption + " in " + FirstScreen.texts(list, new StringBuilder()));
    }
}
