/*
 * Copies a downloaded custom-app description into the local database. save first looks up the
 * stored app by remote id and platform URL. If its updatedAt is unchanged, save only refreshes the
 * connected user's cached JSON and Settings.appId, then returns. Otherwise it writes the app row,
 * then the banner, the splash and the first screen. It then rebuilds that screen's pages with
 * their widgets, layout and containers, and finally replaces the app's custom settings. Image
 * references are sent to ApiDataRepository.getAppFile, whose callbacks write the returned value
 * back into the row.
 */
package com.elvotia.core.sync

import android.text.TextUtils
import com.elvotia.air.api.models.DAACustomApp
import com.elvotia.air.api.models.toJSON
import com.elvotia.core.customisation.dao.AppDAO
import com.elvotia.core.customisation.dao.BannerDAO
import com.elvotia.core.customisation.dao.LabelDAO
import com.elvotia.core.customisation.dao.LayoutContainerDAO
import com.elvotia.core.customisation.dao.LayoutDAO
import com.elvotia.core.customisation.dao.PageDAO
import com.elvotia.core.customisation.dao.ScreenDAO
import com.elvotia.core.customisation.dao.SplashDAO
import com.elvotia.core.customisation.dao.WidgetDAO
import com.elvotia.core.customisation.model.Label
import com.elvotia.core.customisation.model.Layout
import com.elvotia.core.customisation.model.LayoutContainer
import com.elvotia.core.customisation.model.Page
import com.elvotia.core.customisation.model.Widget
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.settings.CustomSettings
import com.elvotia.core.settings.CustomSettingsDAO
import java.io.File
import com.elvotia.core.settings.Settings

object CustomAppSaver {
    // Stores every translation under the same label id and returns that id
    private fun saveLabels(labels: Map<String, String?>): Long {
        // nextId is read once before the loop, so every Label row gets the same id and differs
        // only by local. An empty map creates no row but still returns that id.
        val startId = LabelDAO.getInstance().nextId
        for ((key,value) in labels) {
            LabelDAO.getInstance().create(Label().apply { id = startId; local = key; this.value = value })
        }
        return startId
    }

    /**
     * Expects daaApp.screens to be non-empty, because first() throws NoSuchElementException on an
     * empty list.
     */
    fun save(app: DAACustomApp) {
        val daaApp = app.data
        val externalId = daaApp.id.toString()
        // The key is the remote id plus the platform URL, so the same remote id on another
        // platform is a separate app row.
        val existingApp = AppDAO.getInstance().findByRemoteIdAndPlatform(externalId, Settings.getInstance().platformURL)
        // An equal updatedAt means the stored copy is current, so no banner, splash, screen, page
        // or setting row is touched.
        if (existingApp != null && existingApp.updatedAt == daaApp.updatedAt) {
            LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)?.let {
                it.customApp = app.toJSON()
                LocalUserDAO.getInstance().update(it)
            }
            Settings.getInstance().appId = existingApp.id
            return
        }

        // fromDAACustomApp builds a fresh model. On update, id, logoPath and platformUrl are
        // copied from the stored row, so the update hits that row and keeps those local values.
        val currentApp =
            if (existingApp != null) AppDAO.getInstance().update(AppDAO.getInstance().fromDAACustomApp(daaApp).apply { id = existingApp.id; logoPath = existingApp.logoPath; platformUrl = existingApp.platformUrl })
            else AppDAO.getInstance().create(AppDAO.getInstance().fromDAACustomApp(daaApp))
        // appId is set before any child row is written, and each child row below uses
        // currentApp.id.
        Settings.getInstance().appId = currentApp.id
        LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)?.let {
            it.appId = currentApp.id
            it.customApp = app.toJSON()
            LocalUserDAO.getInstance().update(it)
        }

        // A stored banner is always overwritten from daaApp.banner, whether active or not. A new
        // banner is created only when the remote one is active, so an inactive remote banner with
        // no stored row leaves no banner.
        var currentBanner = BannerDAO.getInstance().findFirstByField("app_id", currentApp.id.toString())
        if (currentBanner != null) {
            currentBanner = BannerDAO.getInstance().update(BannerDAO.getInstance().fromDAACustomAppBanner(daaApp.banner).apply { id = currentBanner.id; appId = currentBanner.appId })
        }
        else if (daaApp.banner?.active == true) {
            currentBanner = BannerDAO.getInstance().create(BannerDAO.getInstance().fromDAACustomAppBanner(daaApp.banner).apply { appId = currentApp.id })
        }

        if (currentBanner?.image != null) {
            // The callback replaces the image reference with the downloaded file's URI. A null
            // file leaves image null.
            ApiDataRepository.getAppFile(currentApp, currentBanner!!.image!!) { file -> currentBanner = BannerDAO.getInstance().update(currentBanner!!.apply { image = file }) }
        }

        // Splash follows the same rule as the banner: overwrite a stored row, or create one only
        // when the remote splash is active.
        var currentSplash = SplashDAO.getInstance().findFirstByField("app_id", currentApp.id.toString())
        if (currentSplash != null) {
            currentSplash = SplashDAO.getInstance().update(SplashDAO.getInstance().fromDAACustomAppSplash(daaApp.splash).apply { id = currentSplash.id; appId = currentSplash.appId; })
        }
        else if (daaApp.splash?.active == true) {
            currentSplash = SplashDAO.getInstance().create(SplashDAO.getInstance().fromDAACustomAppSplash(daaApp.splash).apply { appId = currentApp.id })
        }

        if (currentSplash?.image != null) {
            // Unlike the banner, only the file name of the returned path is stored. For example,
            // "/files/app/splash.png" becomes "splash.png".
            ApiDataRepository.getAppFile(currentApp, currentSplash!!.image!!) { file -> currentSplash = SplashDAO.getInstance().update(currentSplash!!.apply { image = File(file).name }) }
        }

        // Only the first remote screen is stored, so each app has at most one screen row, reused
        // by id on later syncs.
        var currentScreen = ScreenDAO.getInstance().findFirstByField("app_id", currentApp.id.toString())
        if (currentScreen != null) {
            currentScreen = ScreenDAO.getInstance().update(ScreenDAO.getInstance().fromDAACustomAppScreen(daaApp.screens.first()).apply { id = currentScreen.id; appId = currentScreen.appId })
        }
        else {
            currentScreen = ScreenDAO.getInstance().create(ScreenDAO.getInstance().fromDAACustomAppScreen(daaApp.screens.first()).apply { appId = currentApp.id })
        }

        // Pages are deleted and recreated on every sync, so page ids change each time. The widget
        // and layout deletes below use the new page ids.
        PageDAO.getInstance().deleteByField("screen_id", currentScreen.id.toString())
        for (daaPage in daaApp.screens.first().pages) {
            val currentPage = PageDAO.getInstance().create(Page().apply {
                name = daaPage.systemName
                // Each page title map becomes a group of label rows that share one id.
                labelId = saveLabels(daaPage.title)
                isSideMenu = daaPage.sideMenu
                screenId = currentScreen.id
            })
            //Widgets
            val daaWidgets = daaPage.widgets
            // Runs against a page id that was just created.
            WidgetDAO.getInstance().deleteByField("page_id", currentPage.id.toString())
            for (daaWidget in daaWidgets) {
                val currentWidget = WidgetDAO.getInstance().create(
                    Widget(currentPage.id, daaWidget.type, saveLabels(daaWidget.label), daaWidget.index,
                        daaWidget.color, daaWidget.target, daaWidget.icon.type, daaWidget.icon.value, daaWidget.background))
                //Widget Image
                if (!TextUtils.isEmpty(daaWidget.background)) {
                    // The callback mutates and re-saves the same currentWidget instance created
                    // above.
                    ApiDataRepository.getAppFile(currentApp, daaWidget.background!!) { file -> WidgetDAO.getInstance().update(currentWidget.apply { background = file }) }
                }
                else if (Widget.WIDGET_ICON_TYPE_IMAGE == daaWidget.icon.type && !TextUtils.isEmpty(daaWidget.icon.value)) {
                    ApiDataRepository.getAppFile(currentApp, daaWidget.icon.value!!) { file -> WidgetDAO.getInstance().update(currentWidget.apply { iconValue = file }) }
                }
            }
            //Layout
            val daaLayout = daaPage.layout
            LayoutDAO.getInstance().deleteByField("page_id", currentPage.id.toString())
            // Each page gets exactly one layout row, copied from daaLayout's name and active flag.
            val currentLayout = LayoutDAO.getInstance().create(Layout().apply {
                pageId = currentPage.id
                name = daaLayout.name
                isActive = daaLayout.active
            })
            LayoutContainerDAO.getInstance().deleteByField("layout_id", currentLayout.id.toString())
            // Each remote layout entry becomes one container holding its x, y, height and width.
            for (daaLayoutContent in daaLayout.layout)  {
                LayoutContainerDAO.getInstance().create(LayoutContainer().apply {
                    layoutId = currentLayout.id
                    this.x = daaLayoutContent.x
                    this.y = daaLayoutContent.y
                    this.height = daaLayoutContent.height
                    this.width = daaLayoutContent.width
                })
            }
        }

        // Settings are replaced wholesale by deleting by that field, then creating one row per
        // remote entry.
        CustomSettingsDAO.getInstance().deleteByField("app_d", currentApp.id.toString())
        daaApp.settings.forEach {
            CustomSettingsDAO.getInstance().create(CustomSettings().apply {
                appId = currentApp.id
                key = it.key
                isVisible = it.visible
                isEditable = it.editable
                // defaultValue is stored as its toString() text.
                defaultValue = it.defaultValue.toString()
            })
        }
    }
}
