/*
 * Turns the connected app's menus into drawer entries, each with an icon, a localised label, a
 * target URI and a document count for that target. Menus are sorted before they are converted. A
 * logout entry is appended whenever no menu targets the logout action, so the drawer always offers
 * one.
 */
package com.elvotia.core.customisation;

import android.content.Context;

import com.elvotia.air.api.models.DAACustomApp;
import com.elvotia.air.api.models.DAACustomAppMenu;
import com.elvotia.core.R;
import com.elvotia.core.customisation.menu.DrawerMenuEntry;
import com.elvotia.core.customisation.model.ElvotiaURI;
import com.elvotia.core.customisation.model.ElvotiaURITargetParameters;
import com.elvotia.core.data.AppDataRepository;
import com.elvotia.core.data.DeviceDataRepository;
import com.elvotia.core.data.repositories.DocumentRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

/**
 * Helper class which builds the customised menu (the drawer) from the AIR UI information.
 */
public class UIManager {
    private UIManager() {
    }

    /**
     * Created on the first getInstance call and then held in this static field.
     */
    private static UIManager instance;

    public static UIManager getInstance() {
        if (instance == null) {
            instance = new UIManager();
        }
        return instance;
    }

    public List<DrawerMenuEntry> getMenu(Context context) {
        List<DrawerMenuEntry> menus = new ArrayList<>();

        DAACustomApp app = AppDataRepository.INSTANCE.getConnectedApp();

        boolean logoutMenu = false;
        // If the app data is null, display the sync menu so that the user is able to sync
        if (null == app.getData()) {
            Timber.e("SHOULD NOT HAPPEN: app is null!");
            menus.add(new DrawerMenuEntry("fa-refresh", "Sync", new ElvotiaURI("elvotia-air://app/sync"), null));
        } else {
            List<DAACustomAppMenu> appMenus = app.getData().getMenus();
            // Entries follow the order given by MenuIndexComparator.
            Collections.sort(appMenus, MenuIndexComparator.instance);

            // Get the document repository to get the counts for target
            DocumentRepository documentRepository = KoinJavaComponent.get(DocumentRepository.class);

            // Add all the available menus
            for (DAACustomAppMenu menu : appMenus) {
                ElvotiaURI target = new ElvotiaURI(menu.getTarget());
                String icon = menu.getIcon().getValue();
                // The label follows the device locale and falls back to English; it stays null if
                // neither key exists.
                String label = menu.getLabel().get(DeviceDataRepository.INSTANCE.getCurrentLocale());
                if (label == null) {
                    label = menu.getLabel().get("en");
                }
                ElvotiaURITargetParameters targetInfo = ElvotiaURITargetParameters.Companion.createFromUri(target);
                // Each count is queried while the menu is built, so the menu must be rebuilt to
                // show new counts.
                Integer itemsNumber = documentRepository.countItemFromTargetInfo(targetInfo);

                menus.add(new DrawerMenuEntry(icon, label, target, itemsNumber));
                // A configured logout menu replaces the default one; for example, menus [Home,
                // Logout] give two entries, and [Home] gives Home plus the default logout entry.
                if (CustomActions.LOGOUT.equals(target.getAction())) {
                    logoutMenu = true;
                }
            }
        }

        if (!logoutMenu) {
            menus.add(new DrawerMenuEntry("fa-sign-out", context.getString(R.string.logout), new ElvotiaURI("elvotia-air://app/logout"), null));
        }
        return menus;
    }
}
