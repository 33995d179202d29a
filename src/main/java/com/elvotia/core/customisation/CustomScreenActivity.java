/*
 * A base activity that builds a configurable screen from the stored app description.
 * initializeScreen finds the screen the subclass names and takes its first page. It inflates a
 * layout with or without a side menu, may insert a banner image, and fills a GridLayout with
 * widget views placed by the layout's containers. PermissionsDispatcher annotations tie the screen
 * build to the storage write permission, and the denial and never-ask-again handlers show dialogs.
 * checkLastSync is a separate helper that limits a sync trigger to once per day through shared
 * preferences.
 */
package com.elvotia.core.customisation;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.extensions.ActivityKt;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.customisation.dao.BannerDAO;
import com.elvotia.core.customisation.dao.LayoutContainerDAO;
import com.elvotia.core.customisation.dao.LayoutDAO;
import com.elvotia.core.customisation.dao.PageDAO;
import com.elvotia.core.customisation.dao.ScreenDAO;
import com.elvotia.core.customisation.dao.WidgetDAO;
import com.elvotia.core.customisation.model.App;
import com.elvotia.core.customisation.model.Banner;
import com.elvotia.core.customisation.model.Layout;
import com.elvotia.core.customisation.model.LayoutContainer;
import com.elvotia.core.customisation.model.Page;
import com.elvotia.core.customisation.model.Widget;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.settings.Settings;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public abstract class CustomScreenActivity extends BaseActivity
{
    /**
     * Collects each widget view that initializeScreen adds, in container order; the Space fillers
     * are not included.
     */
    protected final List<CustomWidgetLayout> widgets = new ArrayList<>();
    private GridLayout gridLayout;

    /**
     * Returns true at most once per 24 hours, and it stores the current time whenever it does, so
     * the next call within a day returns false. With no stored date, the default of 0 stands for
     * the epoch, so the first call returns true.
     */
    protected boolean checkLastSync()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        Date lastSync = new Date(prefs.getLong("PREF_LAST_SYNC_DATE", 0L));
        Date now = new Date();
        long days = now.getTime() - lastSync.getTime();
        // The difference is in milliseconds and is compared with 86,400,000, which is one day. For
        // example, a last sync 25 hours ago gives 90,000,000, which triggers.
        boolean trigger = days > 1000 * 60 * 60 * 24;

        if (trigger)
        {
            prefs.edit().putLong("PREF_LAST_SYNC_DATE", now.getTime()).apply();
        }

        return trigger;
    }

    /**
     * The code that PermissionsDispatcher generates runs this only once the storage write
     * permission is held.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void initializeScreen()
    {
        // Empty documents are purged on each call, before the screen is built.
        DocumentDAO.getInstance().purgeEmptyDocs();

        //Get the appId
        final Long appId = Settings.getInstance().getAppId();

        final AbstractModel screen = ScreenDAO.getInstance().findByAppIdAndName(appId, getScreenName());
        List<Page> pages;
        // Without a matching screen nothing is inflated, and the activity keeps whatever content
        // view it had.
        if (screen == null)
        {
            ElvotiaLogger.log(Level.SEVERE, "No screens in App description!");
            return;
        }
        pages = PageDAO.getInstance().findAllByField("screen_id", screen.getId().toString(), null);
        // Only the first page found is used; with no pages the method returns without setting a
        // content view.
        if (!pages.isEmpty())
        {
            final Page page = pages.get(0);

            setContentView(page.isSideMenu() ? R.layout.custom_layout : R.layout.custom_layout_no_menu);

            gridLayout = findViewById(R.id.widget_container);

            final Toolbar toolbar = findViewById(R.id.toolbar2);

            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }

            // The app row for the stored id must exist, since its name is read without a null
            // check.
            final App app = AppDAO.getInstance().findByPrimaryKey(appId);

            setTitle(app.getName());

            int margin;

            // A widget spacing of 0 selects the no-spacing dimension; any other value selects the
            // standard spacing dimension, not the value itself.
            if (app.getWidgetSpacing() == 0)
            {
                margin = (int) getResources().getDimension(R.dimen.custom_home_page_no_spacing);
            }
            else
            {
                margin = (int) getResources().getDimension(R.dimen.custom_home_page_spacing);
            }

            //Looks if a banner has to be displayed
            final Banner banner = BannerDAO.getInstance().findFirstByField("app_id", appId.toString());

            if (banner != null && banner.isActive())
            {
                //Get the layout containing the banner and the gridview and apply the banner options if possible
                final LinearLayout ll = findViewById(R.id.custom_layout_linearlayout);

                if (ll != null)
                {
                    //set the banner to the layout
                    final ImageView imageView = new ImageView(this);

                    // Only the exact text "fit" gives FIT_CENTER; any other value, including null,
                    // crops.
                    if ("fit".equals(banner.getAspect()))
                    {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    else
                    {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    if (!TextUtils.isEmpty(banner.getColor()))
                    {
                        // The color must be in a format Color.parseColor accepts, such as #RRGGBB;
                        // any other text falls back to transparent, as widget colors do.
                        try
                        {
                            imageView.setBackgroundColor(Color.parseColor(banner.getColor()));
                        }
                        catch (IllegalArgumentException e)
                        {
                            imageView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                    if (!TextUtils.isEmpty(banner.getImage()))
                    {
                        Picasso.with(this).load(banner.getImage()).into(imageView);
                    }

                    // A height of 0 with a weight of 1 lets the LinearLayout share out its height
                    // by weight between the banner and the grid.
                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

                    lp.weight = 1;
                    lp.setMargins(margin * 2, margin * 2, margin * 2, 0);

                    // Indexes 1 and 2 are positions among the LinearLayout's existing children;
                    // the bottom position also moves the margin from the top to the bottom.
                    int index = 1;

                    if (banner.getPosition() != null && "bottom".equals(banner.getPosition()))
                    {
                        lp.setMargins(margin * 2, 0, margin * 2, margin * 2);
                        index = 2;
                    }

                    imageView.setLayoutParams(lp);

                    ll.addView(imageView, index);
                }
            }

            final Layout layout = LayoutDAO.getInstance().findFirstByField("page_id", page.getId().toString());
            //Get all the containers for this layout
            final List<LayoutContainer> containers = LayoutContainerDAO.getInstance().findAllByField("layout_id", layout.getId().toString(), "Order by y, x");
            // The grid size is the furthest extent of any container. For example, one container at
            // x 0, width 2, y 0, height 1 and another at x 0, width 1, y 1, height 2 give 2
            // columns and 3 rows.
            int rowCount = 0, columnCount = 0;

            //Compute the number of rows and columns
            for (final LayoutContainer container : containers)
            {
                int columnEnd = container.getX() + container.getWidth();

                if (columnEnd > columnCount)
                {
                    columnCount = columnEnd;
                }

                int rowEnd = container.getY() + container.getHeight();

                if (rowEnd > rowCount)
                {
                    rowCount = rowEnd;
                }
            }

            // In landscape the grid is transposed: stored rows become columns, and each
            // container's specs are swapped below to match.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                gridLayout.setRowCount(columnCount);
                gridLayout.setColumnCount(rowCount);
            }
            else
            {
                gridLayout.setRowCount(rowCount);
                gridLayout.setColumnCount(columnCount);
            }

            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridLayout.getLayoutParams();

            lp.setMargins(margin, margin, margin, margin);

            // The banner height becomes the grid's weight against the banner's weight of 1, so a
            // height of 3 gives the grid three times the banner's weight. Without an active banner
            // that has a height, the weight is 7.
            if (banner != null && banner.isActive() && banner.getHeight() != null)
            {
                int height = banner.getHeight().intValue();

                lp.weight = height;
            }
            else
            {
                lp.weight = 7;
            }

            gridLayout.setLayoutParams(lp);

            //display widgets
            final int labelOverlay = app.getLabelOverlay();
            final List<Widget> widgetsList = WidgetDAO.getInstance().findAllByField(Widget.Companion.getWIDGET_MODEL_KEY_PAGE_ID(), page.getId()
                .toString(), "ORDER BY position");

            // Widgets ordered by position pair with containers ordered by y and then x, by index.
            // A page with 4 containers and 3 widgets gets a Space in the last cell, and widgets
            // beyond the container count are never added.
            for (int i = 0; i < containers.size(); i++)
            {
                final LayoutContainer container = containers.get(i);
                // The third spec argument is the weight, so cells stretch in proportion to their
                // span; with width and height set to 0 below, GridLayout sizes each cell from
                // these weights alone.
                final GridLayout.Spec columnSpec = GridLayout.spec(container.getX(), container.getWidth(), container.getWidth());
                final GridLayout.Spec rowSpec = GridLayout.spec(container.getY(), container.getHeight(), container.getHeight());
                final ViewGroup.MarginLayoutParams params;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    params = new GridLayout.LayoutParams(columnSpec, rowSpec);
                }
                else
                {
                    params = new GridLayout.LayoutParams(rowSpec, columnSpec);
                }

                params.setMargins(margin, margin, margin, margin);
                params.height = 0;
                params.width = 0;

                //if we have enough widgets
                if (widgetsList.size() > i)
                {
                    //get the widget from the page.
                    final Widget widget = widgetsList.get(i);
                    //add the container
                    CustomWidgetLayout widgetLayout = new CustomWidgetLayout(this, widget, labelOverlay);

                    widgetLayout.setLayoutParams(params);
                    gridLayout.addView(widgetLayout);
                    widgets.add(widgetLayout);
                }
                else
                {
                    //space keeps the empty cell so the grid layout stays consistent.
                    final Space space = new Space(this);

                    space.setLayoutParams(params);

                    gridLayout.addView(space);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The storage permission is checked again on each resume.
        StoragePermissionHelper.checkStoragePermission(this);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void onStoragePermissionDenied()
    {
        ActivityKt.showStoragePermissionDenied(this, new CustomScreenCallback(this));
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void onStoragePermissionNeverAskAgain()
    {
        ActivityKt.showStoragePermissionNeverAskAgain(this, new OpenAppSettingsCallback(this));
    }

    /**
     * Subclasses supply the name used, together with the app id, to look up the screen row.
     */
    protected abstract String getScreenName();
}
