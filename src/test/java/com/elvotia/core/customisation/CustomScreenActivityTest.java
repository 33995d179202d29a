/*
 * Checks how the home activity draws the custom page from the stored page, banner and widget rows.
 * One test turns off the page's side menu before the screen is built and expects no drawer, the
 * widget grid and the menu's actions as widgets. The other waits for the sync's image downloads,
 * stores a banner colour in CSS rgb() form, and then polls, moving the main looper's clock, until
 * the banner and two widget images have drawables. The image helper finds a widget's image view by
 * the start of its label text.
 */
package com.elvotia.core.customisation;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.customisation.dao.BannerDAO;
import com.elvotia.core.customisation.dao.PageDAO;
import com.elvotia.core.customisation.dao.WidgetDAO;
import com.elvotia.core.customisation.model.Banner;
import com.elvotia.core.customisation.model.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A page without side menu is shown with custom_layout_no_menu: the widget grid, no drawer. */
@RunWith(RobolectricTestRunner.class)
public class CustomScreenActivityTest {
    /**
     * Session harness, started before and stopped after each test, so the stored page and banner
     * changes start from the seed each time.
     */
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
    public void pageWithoutSideMenuHasNoDrawer() throws Exception {
        // The first stored page has its side-menu flag cleared and saved before the activity is
        // built, so that the screen is set up from the changed row.
        Page page = PageDAO.getInstance().findAll().get(0);
        page.setSideMenu(false);
        PageDAO.getInstance().update(page);
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        LoggedInApp.waitFor(() -> !home.widgets.isEmpty(), "widgets");
        // No drawer list exists in this layout, so findViewById returns null.
        assertNull(home.findViewById(R.id.left_drawer_menu_items));
        // All 11 widgets of the seeded page are still shown, and the texts include the "Log out"
        // action as well as "New inspection".
        assertEquals(11, home.widgets.size());
        String texts = FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains("New inspection") && texts.contains("Log out"));
    }

    /**
     * The banner image and the widgets' background and icon images, downloaded by the sync, are shown; a banner
     * colour the parser does not take (CSS-style rgb()) leaves the banner transparent.
     */
    @Test
    public void bannerAndWidgetImagesAreShown() throws Exception {
        // Waits until the sync has replaced image URLs with local "file:" paths: for the banner,
        // and for each widget that has either a background or an image icon.
        LoggedInApp.waitFor(() -> BannerDAO.getInstance().findAll().get(0).getImage().startsWith("file:")
                && WidgetDAO.getInstance().findAll().stream().allMatch(w -> w.getBackground().isEmpty() && !"image".equals(w.getIconType())
                        || (w.getBackground() + w.getIconValue()).contains("file:")), "images downloaded");
        Banner stored = BannerDAO.getInstance().findAll().get(0);
        // The values 21, 101 and 192 are 0x15, 0x65 and 0xC0, the same colour as 0xFF1565C0
        // checked in DCHomeActivityTest. Only the rgb() notation differs, and that alone leaves
        // the background transparent.
        stored.setColor("rgb(21,101,192)");
        BannerDAO.getInstance().update(stored);
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        LoggedInApp.waitFor(() -> !home.widgets.isEmpty(), "widgets");
        // Child 1 of the custom layout's linear layout is the banner image view, the same position
        // DCHomeActivityTest reads.
        ImageView banner = (ImageView) ((ViewGroup) home.findViewById(R.id.custom_layout_linearlayout)).getChildAt(1);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) banner.getBackground()).getColor());
        ImageView help = image(home, "Help"), newInspection = image(home, "New inspection");
        // Picasso hands its decoded images on in batches after a short delay: the clock moves on.
        LoggedInApp.waitFor(() -> {
            // Each poll moves the main looper's clock on by 100 ms and runs what became due, so
            // delayed deliveries arrive without real waiting.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return banner.getDrawable() != null && help.getDrawable() != null && newInspection.getDrawable() != null;
        }, "images shown");
    }

    /**
     * Returns the first child of the visual layout of the first widget whose label starts with the
     * given text, so a counter after the title does not stop the match.
     */
    private static ImageView image(DCHomeActivity home, String label) {
        for (CustomWidgetLayout widget : home.widgets) {
            if (((TextView) widget.findViewById(R.id.custom_widget_label)).getText().toString().startsWith(label)) {
                return (ImageView) ((ViewGroup) widget.findViewById(R.id.custom_widget_visual_layout)).getChildAt(0);
            }
        }
        // No widget matched: the failure names the label that was looked for.
        throw new AssertionError("no widget " + label);
    }
}
