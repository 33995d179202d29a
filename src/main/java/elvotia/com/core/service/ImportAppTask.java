/*
 * Downloads one remote app's customization from the web service and stores it locally inside one
 * database user transaction. perform finds the local App by remote id and platform URL, or starts
 * a new one. It then fetches the JSON, retrying once after a token refresh. If the response
 * carries an "app" object, importApp writes, in order, the header, banner, splash, menu entries,
 * screens with their pages, widgets and layouts, and custom settings. Every step shares the App
 * held in the app field; child rows take app.getId() only after importAppHeader has saved it.
 * Image references are replaced by the string NetworkHelper.downloadAppFile returns.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.dao.appcustomization.BannerDAO;
import elvotia.com.core.dao.appcustomization.CustomSettingsDAO;
import elvotia.com.core.dao.appcustomization.LayoutContainerDAO;
import elvotia.com.core.dao.appcustomization.LayoutDAO;
import elvotia.com.core.dao.appcustomization.MenuEntryDAO;
import elvotia.com.core.dao.appcustomization.PageDAO;
import elvotia.com.core.dao.appcustomization.ScreenDAO;
import elvotia.com.core.dao.appcustomization.SplashDAO;
import elvotia.com.core.dao.appcustomization.WidgetDAO;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.model.appcustomization.Banner;
import elvotia.com.core.model.appcustomization.Layout;
import elvotia.com.core.model.appcustomization.LayoutContainer;
import elvotia.com.core.model.appcustomization.MenuEntry;
import elvotia.com.core.model.appcustomization.Page;
import elvotia.com.core.model.appcustomization.Screen;
import elvotia.com.core.model.appcustomization.Splash;
import elvotia.com.core.model.appcustomization.Widget;
import elvotia.com.core.service.exception.InvalidUserException;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.CustomSettings;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.AccessErrorException;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImportAppTask {

    /**
     * Used only to open the default SharedPreferences when comparing custom setting values.
     */
    private final Context context;
    /**
     * Set by perform, filled and saved by the import steps, and reset to null when importApp
     * fails.
     */
    private App app;
    /**
     * When null, perform makes no request and returns null.
     */
    private final Long remoteAppId;
    private ElvotiaV3WS ws;

    public ImportAppTask(Context context, Long remoteAppId) {
        this.context = context;
        this.remoteAppId = remoteAppId;
        ws = new ElvotiaV3WS();
    }

    /**
     * Returns null when remoteAppId is null, when the fetch yields null, or when importApp fails.
     * When the response's "app" key is missing or null, it returns the local App as found or newly
     * created, and nothing is written.
     */
    public App perform() throws ServiceException, AccessErrorException {
        App result = null;
        if (remoteAppId != null) {
            // The lookup is keyed on both the remote id and the current platform URL, so the same
            // remote id on another platform maps to a different local row.
            app = AppDAO.getInstance().findByRemoteIdAndPlatform(remoteAppId.toString(), Settings.getInstance().getPlatformURL());
            if (app == null) {
                // A fresh App supplies its default getUpdatedAt as the since value for the
                // request.
                app = new App();
            }
            JSONObject json = fetchAppJson(app);
            if (json != null) {
                if (json.isNull("app")) result = app;
                else result = importApp(json);
            }
        }
        return result;
    }

    /**
     * Success is marked only after all six steps finish without a DAOException or JSONException.
     * endUserTransaction runs in finally on every path. On a caught failure the method returns
     * null and clears the app field. Other runtime exceptions propagate after the transaction is
     * ended.
     */
    private App importApp(JSONObject json) {
        App result = null;
        PictbaseDB.getInstance().beginUserTransaction();
        try {
            // fromJson receives the whole response, while the steps below receive only its "app"
            // object.
            app.fromJson(json);
            JSONObject appJSON = json.getJSONObject("app");
            importAppHeader(appJSON);
            importBanner(appJSON);
            importSplash(appJSON);
            importMenuEntries(appJSON);
            importScreens(appJSON);
            importCustomSettings(appJSON);
            PictbaseDB.getInstance().transactionUserSuccessfull();
            result = app;
        } catch (DAOException | JSONException e) {
            Timber.w(e);
            app = null;
        } finally {
            PictbaseDB.getInstance().endUserTransaction();
        }
        return result;
    }

    /**
     * Saves the App before any child is written, so later steps can use its id. widget_spacing
     * defaults to 1 when absent or not numeric.
     */
    private void importAppHeader(JSONObject json) throws DAOException, JSONException {
        app.setPlatformUrl(Settings.getInstance().getPlatformURL());
        // The remote logo value set by fromJson is passed to the download, and the returned string
        // replaces it.
        String logoFile = NetworkHelper.downloadAppFile(Settings.getInstance().getVerticalMetier().getShortName(), app.getAppId(), app.getLogo(), IOUtils.generateAppFilename(app.getId()));
        app.setLogo(logoFile);
        app.setWidgetSpacing(json.optInt("widget_spacing", 1));
        int labelOverlay;
        // A missing or null label_overlay counts as on. For example, "label_overlay": false gives
        // 0, while no key at all gives 1.
        if (json.isNull("label_overlay") || json.optBoolean("label_overlay")) labelOverlay = 1;
        else labelOverlay = 0;
        app.setLabelOverlay(labelOverlay);
        AppDAO.getInstance().createOrUpdate(app);
    }

    /**
     * app.getUpdatedAt is sent as the since value. On a TokenException the token is refreshed once
     * and the call repeated. A null refresh result, or a second TokenException, becomes an
     * InvalidUserException.
     */
    private JSONObject fetchAppJson(App app) throws ServiceException, AccessErrorException {
        JSONObject json;
        try {
            json = ws.getApp(Settings.getInstance().getVerticalMetier().getShortName(), remoteAppId, app.getUpdatedAt());
        } catch (TokenException e) {
            Timber.i(e);
            try {
                if (ws.refreshToken() == null) throw new InvalidUserException("No token");
                json = ws.getApp(Settings.getInstance().getVerticalMetier().getShortName(), remoteAppId, app.getUpdatedAt());
            } catch (TokenException e1) {
                throw new InvalidUserException(e1);
            }
        }
        return json;
    }

    /**
     * A missing or null "banner" leaves any stored banner as it is; the splash step below follows
     * the same rule.
     */
    private void importBanner(JSONObject json) throws DAOException, JSONException {
        if (!json.isNull("banner")) {
            Banner banner = new Banner(json.getJSONObject("banner"));
            banner.setAppId(app.getId());
            String bannerImage = NetworkHelper.downloadAppFile(Settings.getInstance().getVerticalMetier().getShortName(), app.getAppId(), banner.getImage(), IOUtils.generateAppFilename(app.getId()));
            banner.setImage(bannerImage);
            BaseDAO.createOrUpdate(banner, BannerDAO.getInstance());
        }
    }

    private void importSplash(JSONObject json) throws DAOException, JSONException {
        if (!json.isNull("splash")) {
            Splash splash = new Splash(json.getJSONObject("splash"));
            splash.setAppId(app.getId());
            String splashImage = NetworkHelper.downloadAppFile(Settings.getInstance().getVerticalMetier().getShortName(), app.getAppId(), splash.getImage(), IOUtils.generateAppFilename(app.getId()));
            splash.setImage(splashImage);
            BaseDAO.createOrUpdate(splash, SplashDAO.getInstance());
        }
    }

    /**
     * A missing "menus" key keeps the stored entries. Otherwise every entry of the app is deleted
     * before the array is inserted, so an empty array clears the menu. getJSONArray runs before
     * the delete, so a non-array value throws without deleting anything.
     */
    private void importMenuEntries(JSONObject json) throws DAOException, JSONException {
        if (!json.isNull("menus")) {
            JSONArray menus = json.getJSONArray("menus");
            MenuEntryDAO.getInstance().deleteEntriesForApp(app.getId());
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menuJSONEntry = menus.getJSONObject(i);
                MenuEntry menuEntry = new MenuEntry(menuJSONEntry);
                menuEntry.setAppId(app.getId());
                BaseDAO.createOrUpdate(menuEntry, MenuEntryDAO.getInstance());
            }
        }
    }

    /**
     * Screens are upserted, not deleted first. Each screen is saved before importPages so that
     * screen.getId() is available as the pages' foreign key.
     */
    private void importScreens(JSONObject json) throws DAOException, JSONException {
        if (!json.isNull("screens")) {
            JSONArray screens = json.getJSONArray("screens");
            for (int i = 0; i < screens.length(); i++) {
                JSONObject screenJSON = screens.getJSONObject(i);
                Screen screen = new Screen(screenJSON);
                screen.setAppId(app.getId());
                BaseDAO.createOrUpdate(screen, ScreenDAO.getInstance());
                importPages(screenJSON, screen);
            }
        }
    }

    /**
     * Each page is saved before its widgets and layout, which link to it through page.getId().
     */
    private void importPages(JSONObject json, Screen screen) throws DAOException, JSONException {
        if (!json.isNull("pages")) {
            JSONArray pages = json.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject pageJSON = pages.getJSONObject(i);
                Page page = new Page(pageJSON);
                page.setScreenId(screen.getId());
                BaseDAO.createOrUpdate(page, PageDAO.getInstance());
                importWidgets(pageJSON, page);
                importLayouts(pageJSON, page);
            }
        }
    }

    /**
     * Replaces all widgets of the page. An icon is downloaded only when its type is "image" and
     * its value is non-empty. A background is downloaded whenever it is non-empty.
     */
    private void importWidgets(JSONObject json, Page page) throws DAOException, JSONException {
        if (!json.isNull("widgets")) {
            JSONArray widgetsJSON = json.getJSONArray("widgets");
            WidgetDAO.getInstance().deleteWidgetsForPage(page.getId());
            for (int i = 0; i < widgetsJSON.length(); i++) {
                JSONObject widgetJSON = widgetsJSON.getJSONObject(i);
                Widget widget = new Widget(widgetJSON);
                widget.setPageId(page.getId());
                if ("image".equals(widget.getIconType()) && !TextUtils.isEmpty(widget.getIconValue())) {
                    String iconImage = NetworkHelper.downloadAppFile(Settings.getInstance().getVerticalMetier().getShortName(), app.getAppId(), widget.getIconValue(), IOUtils.generateAppFilename(app.getId()));
                    widget.setIconValue(iconImage);
                }
                if (!TextUtils.isEmpty(widget.getBackground())) {
                    String background = NetworkHelper.downloadAppFile(Settings.getInstance().getVerticalMetier().getShortName(), app.getAppId(), widget.getBackground(), IOUtils.generateAppFilename(app.getId()));
                    widget.setBackground(background);
                }
                BaseDAO.createOrUpdate(widget, WidgetDAO.getInstance());
            }
        }
    }

    /**
     * The page's "layout" object holds its own "layout" array of containers. The page's layouts
     * are deleted, then one Layout is saved, and then each container is linked to it through
     * layout.getId().
     */
    private void importLayouts(JSONObject json, Page page) throws DAOException, JSONException {
        if (!json.isNull("layout")) {
            JSONObject layoutsJSON = json.getJSONObject("layout");
            LayoutDAO.getInstance().deleteLayoutsForPage(page.getId());
            Layout layout = new Layout(layoutsJSON);
            layout.setPageId(page.getId());
            LayoutDAO.getInstance().createOrUpdate(layout);
            if (!layoutsJSON.isNull("layout")) {
                JSONArray layoutContainersJSON = layoutsJSON.getJSONArray("layout");
                for (int i = 0; i < layoutContainersJSON.length(); i++) {
                    JSONObject layoutContainerJSON = layoutContainersJSON.getJSONObject(i);
                    LayoutContainer container = new LayoutContainer(layoutContainerJSON);
                    container.setLayoutId(layout.getId());
                    LayoutContainerDAO.getInstance().createOrUpdate(container);
                }
            }
        }
    }

    /**
     * Collects, across all settings, the preference keys that still hold the previously stored
     * default. loadCustomSettings then runs once for those keys after the loop. findSetting runs
     * before createOrUpdate, so the comparison uses the old stored default.
     */
    private void importCustomSettings(JSONObject json) throws DAOException, JSONException {
        if (!json.isNull("settings")) {
            List<String> restoringKeys = new ArrayList<>();
            JSONArray settings = json.getJSONArray("settings");
            for (int i = 0; i < settings.length(); i++) {
                JSONObject settingJSON = settings.getJSONObject(i);
                CustomSettings settingFromJSON = new CustomSettings(settingJSON);
                settingFromJSON.setAppId(app.getId());
                CustomSettings savedSetting = CustomSettingsDAO.getInstance().findSetting(app.getId(), settingFromJSON.getKey());
                applyCustomSettingValue(settingFromJSON, savedSetting, restoringKeys);
                CustomSettingsDAO.getInstance().createOrUpdate(settingFromJSON);
            }
            if (!restoringKeys.isEmpty()) Settings.getInstance().loadCustomSettings(false, restoringKeys);
        }
    }

    /**
     * Applies only to settings already stored. The user's current preference is read with a type
     * chosen by key: DOCUMENT_DISPLAY_MODE as a string defaulting to "", integer settings as an
     * int defaulting to 1, and all others as a boolean defaulting to false. For example, an
     * integer setting with stored default "1" and no preference saved gives "1", so its key is
     * added.
     */
    private void applyCustomSettingValue(CustomSettings settingFromJSON, CustomSettings savedSetting, List<String> restoringKeys) {
        if (savedSetting != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String preferenceKey = Settings.getInstance().buildUserAppKey(settingFromJSON.getKey());
            String currentValue;
            if (settingFromJSON.getKey().equals("DOCUMENT_DISPLAY_MODE")) {
                currentValue = sharedPreferences.getString(preferenceKey, "");
            } else if (CustomSettings.getIntegerSettings().contains(settingFromJSON.getKey())) {
                currentValue = String.valueOf(sharedPreferences.getInt(preferenceKey, 1));
            } else {
                try {
                    currentValue = String.valueOf(sharedPreferences.getBoolean(preferenceKey, false));
                } catch (ClassCastException e) {
                    Timber.i(e);
                    currentValue = String.valueOf(false);
                }
            }
            if (savedSetting.getDefaultValue() != null && savedSetting.getDefaultValue().equals(currentValue)) {
                // The built user-app key is added, not the raw setting key.
                restoringKeys.add(preferenceKey);
            }
            // Reusing the stored id makes createOrUpdate update the row instead of inserting a
            // second one for the same key.
            settingFromJSON.setId(savedSetting.getId());
        }
    }

}
