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
import com.elvotia.core.customisation.menu.DrawerMenuEntry;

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

/** Job 14: the home screen of the custom app: banner, widgets with counters, drawer header and the app's menu. */
@RunWith(RobolectricTestRunner.class)
public class DCHomeActivityTest {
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
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        LoggedInApp.waitFor(() -> !home.widgets.isEmpty(), "widgets");
        String texts = FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("New inspection"));
        assertTrue(texts, texts.matches("(?s).*My submissions \\(\\d+\\).*"));
        assertEquals("Alex Martin", ((TextView) home.findViewById(R.id.item_user_name)).getText().toString());
        View banner = ((ViewGroup) home.findViewById(R.id.custom_layout_linearlayout)).getChildAt(1);
        assertTrue(banner instanceof ImageView);
        assertEquals(0xFF1565C0, ((ColorDrawable) banner.getBackground()).getColor());

        ListView menu = home.findViewById(R.id.left_drawer_menu_items);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.append(((DrawerMenuEntry) menu.getAdapter().getItem(i)).getTitle()).append('|');
        }
        assertEquals("Home|New inspection|My submissions|My tasks|Search|Sync|Settings|Log out|", entries.toString());
    }
}
