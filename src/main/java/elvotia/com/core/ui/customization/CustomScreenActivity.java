/*
 * Builds a screen's layout from stored customization data and renders it as a grid of widget
 * tiles, with an optional image banner. Subclasses name the screen; initializeScreen finds that
 * screen for the configured app, takes its first page, and hands it to applyPage. applyPage sets
 * the content view, then adds the banner, sizes the grid and fills it, in that order. The grid's
 * rows and columns swap in landscape, and sizeGrid and addWidgets must apply the same swap. Each
 * tile created is also kept in the widgets list. checkLastSync is a separate helper that limits a
 * sync to once per day through shared preferences.
 */
package elvotia.com.core.ui.customization;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.squareup.picasso.Picasso;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.dao.appcustomization.BannerDAO;
import elvotia.com.core.dao.appcustomization.LayoutContainerDAO;
import elvotia.com.core.dao.appcustomization.LayoutDAO;
import elvotia.com.core.dao.appcustomization.PageDAO;
import elvotia.com.core.dao.appcustomization.ScreenDAO;
import elvotia.com.core.dao.appcustomization.WidgetDAO;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.model.appcustomization.Banner;
import elvotia.com.core.model.appcustomization.Layout;
import elvotia.com.core.model.appcustomization.LayoutContainer;
import elvotia.com.core.model.appcustomization.Page;
import elvotia.com.core.model.appcustomization.Screen;
import elvotia.com.core.model.appcustomization.Widget;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public abstract class CustomScreenActivity extends BaseActivity {
    /**
     * Tiles added by addWidgets, in container order. addWidgets appends to this list and does not
     * clear it, so it keeps growing if the screen is initialized again.
     */
    protected final List<CustomWidgetLayout> widgets = new ArrayList<>();
    private GridLayout widgetContainer;
    private boolean reinitOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeScreen();

        reinitOnResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the screen on return only when the flag is set. onCreate leaves it false.
        if (reinitOnResume) {
            initializeScreen();
        }
    }

    /**
     * Returns true at most once per 24-hour window and records the current time when it does. With
     * the default of 0 the first call returns true. Example: last sync 25 hours ago gives
     * 90,000,000 ms, which is above 86,400,000, so it returns true and stores now. At 23 hours it
     * returns false and leaves the stored time unchanged.
     */
    protected boolean checkLastSync() {
        boolean executeSync = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        Date lastSyncDate = new Date(prefs.getLong("PREF_LAST_SYNC_DATE", 0));
        Date currentTimeDate = new Date();

        if (currentTimeDate.getTime() - lastSyncDate.getTime() > (1000 * 60 * 60 * 24)) {
            executeSync = true;
        }

        if (executeSync) {
            prefs
                    .edit()
                    .putLong("PREF_LAST_SYNC_DATE", currentTimeDate.getTime())
                    .apply();
        }

        return executeSync;
    }

    protected abstract String getScreenName();

    protected void initializeScreen() {
        Long appId = Settings.getInstance().getAppId();

        // load screens
        Screen screen = ScreenDAO.getInstance().findByAppIdAndName(appId, getScreenName());
        // With no screen, or with a screen that has no pages, no content view is set and the
        // activity shows nothing.
        if (screen == null) {
            ElvotiaLogger.log(Level.SEVERE, "No screens in App description!");
        } else {
            List<Page> pages = PageDAO.getInstance().findAllByField("screen_id", screen.getId().toString(), null);
            if (!pages.isEmpty()) {
                // Only the first page is rendered; any further pages are ignored.
                applyPage(appId, pages.get(0));
            }
        }
    }

    private void applyPage(final Long appId, Page page) {
        // This must run before everything else here, because it sets widgetContainer and the view
        // hierarchy that addBanner and sizeGrid look up.
        initContentView(page.isSideMenu());

        App app = AppDAO.getInstance().findByPrimaryKey(appId);
        setTitle(app.getName());

        int spacingId;
        // A widget spacing of 0 selects the no-spacing dimension. Any other value selects the
        // normal spacing. The chosen margin is used for the grid, the tiles and, doubled, the
        // banner.
        if (app.getWidgetSpacing() == 0) {
            spacingId = R.dimen.custom_home_page_no_spacing;
        } else {
            spacingId = R.dimen.custom_home_page_spacing;
        }

        int margin_pixels = (int) getResources().getDimension(spacingId);

        Banner banner = BannerDAO.getInstance().findFirstByField("app_id", appId.toString());
        if (banner != null && banner.isActive()) {
            addBanner(banner, margin_pixels);
        }

        Layout layout = LayoutDAO.getInstance().findFirstByField("page_id", page.getId().toString());
        // The y-then-x ordering fixes the order of the containers, and addWidgets pairs them by
        // index with widgets sorted by position.
        List<LayoutContainer> containers =
                LayoutContainerDAO.getInstance().findAllByField("layout_id", layout.getId().toString(), "Order by y, x");

        sizeGrid(containers, banner, margin_pixels);

        addWidgets(containers, page, margin_pixels, app.getLabelOverlay());
    }

    private void initContentView(boolean hasSideMenu) {
        setContentView(hasSideMenu ? (R.layout.custom_layout) : (R.layout.custom_layout_no_menu));

        widgetContainer = (GridLayout) findViewById(R.id.widget_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Grid extent is the furthest edge of any container. Example: containers at (x0,y0,w2,h1) and
     * (x0,y1,w1,h2) give horizontalSize 2 and verticalSize 3. Portrait uses 3 rows and 2 columns,
     * and landscape uses 2 rows and 3 columns. An empty list leaves both counts at 0.
     */
    private void sizeGrid(List<LayoutContainer> containers, Banner banner, int margin_pixels) {
        int horizontalSize = 0;
        int verticalSize = 0;

        for (LayoutContainer container : containers) {
            int x = container.getX() + container.getWidth();

            if (x > horizontalSize) {
                horizontalSize = x;
            }

            int y = container.getY() + container.getHeight();

            if (y > verticalSize) {
                verticalSize = y;
            }
        }

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widgetContainer.setRowCount(horizontalSize);
            widgetContainer.setColumnCount(verticalSize);
        } else {
            widgetContainer.setRowCount(verticalSize);
            widgetContainer.setColumnCount(horizontalSize);
        }

        // The cast requires the grid's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) widgetContainer.getLayoutParams();
        params.setMargins(margin_pixels, margin_pixels, margin_pixels, margin_pixels);

        // The grid's weight is set against the banner's weight of 1. An active banner with a
        // height uses that height, and otherwise the weight is 7, so a banner gets 1/8 of the
        // shared space.
        if (banner != null && banner.isActive() && banner.getHeight() != null) {
            params.weight = banner.getHeight().intValue();
        } else {
            params.weight = 7;
        }

        widgetContainer.setLayoutParams(params);
    }

    private void addBanner(Banner banner, int margin_pixels) {     // add banner
        LinearLayout container = (LinearLayout) findViewById(R.id.custom_layout_linearlayout);
        if (container != null) {
            ImageView bannerView = new ImageView(this);

            // set scale
            if ("fit".equals(banner.getAspect())) {
                bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            if (!TextUtils.isEmpty(banner.getColor())) {
                // An unparseable colour string falls back to transparent and does not fail the
                // screen.
                try {
                    bannerView.setBackgroundColor(Color.parseColor(banner.getColor()));
                } catch (IllegalArgumentException e) {
                    bannerView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // set image
            if (!TextUtils.isEmpty(banner.getImage())) {
                Picasso.with(this).load(new File(banner.getImage())).into(bannerView);
            }

            // Child index 1 puts the banner after the layout's first child. "bottom" uses index 2
            // and moves the zero margin from the bottom edge to the top edge. The height of 0 with
            // weight 1 lets the weight decide the height.
            int position = 1;
            LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            bannerParams.weight = 1;
            bannerParams.setMargins(margin_pixels * 2, margin_pixels * 2, margin_pixels * 2, 0);
            if (banner.getPosition() != null) {
                if ("bottom".equals(banner.getPosition())) {
                    position = 2;
                    bannerParams.setMargins(margin_pixels * 2, 0, margin_pixels * 2, margin_pixels * 2);
                }
            }
            bannerView.setLayoutParams(bannerParams);

            container.addView(bannerView, position);
        }
    }

    private void addWidgets(List<LayoutContainer> containers, Page page, int margin_pixels, int labelOverlay) {
        List<Widget> widgets = WidgetDAO.getInstance().findAllByField("page_id", page.getId().toString(), "Order by position");
        for (int i = 0; i < containers.size(); i++) {
            // Add widget
            LayoutContainer container = containers.get(i);
            // The third argument is the weight, equal to the span, so a two-cell tile gets twice
            // the stretch of a one-cell tile.
            GridLayout.Spec specX = GridLayout.spec(container.getX(), container.getWidth(), container.getWidth());
            GridLayout.Spec specY = GridLayout.spec(container.getY(), container.getHeight(), container.getHeight());

            GridLayout.LayoutParams params;
            int orientation = getResources().getConfiguration().orientation;

            // In landscape the x spec becomes the row spec, which matches the row and column swap
            // in sizeGrid.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params = new GridLayout.LayoutParams(specX, specY);
            } else {
                params = new GridLayout.LayoutParams(specY, specX);
            }
            params.setMargins(margin_pixels, margin_pixels, margin_pixels, margin_pixels);
            // A size of zero lets the grid weights decide the cell size, not the tile's own
            // content.
            params.height = 0;
            params.width = 0;

            // Containers and widgets are matched by index. A container with no widget gets a Space
            // so the grid keeps its shape, and widgets beyond the container count are not shown.
            if (widgets.size() > i) {
                Widget widget = widgets.get(i);
                CustomWidgetLayout widgetLayout = new CustomWidgetLayout(this, widget, labelOverlay);
                widgetLayout.setLayoutParams(params);
                widgetContainer.addView(widgetLayout);
                this.widgets.add(widgetLayout);
            } else {
                // add blank space to not change disposition
                Space space = new Space(this);
                space.setLayoutParams(params);
                widgetContainer.addView(space);
            }
        }
    }
}
