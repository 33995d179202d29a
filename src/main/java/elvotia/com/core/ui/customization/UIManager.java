/*
 * Builds the drawer menu for the configured app from its stored menu entries, in position order.
 * Each entry's target is parsed into an action with parameters, and entries whose target gives no
 * action are left out. A label is looked up for the current locale. A counter updater is attached
 * when the target mentions submissions or tasks, with the submission check winning when both
 * appear. A single lazily created instance serves all callers.
 */
package elvotia.com.core.ui.customization;

import android.content.Context;

import elvotia.com.core.action.IAction;
import elvotia.com.core.dao.appcustomization.LabelDAO;
import elvotia.com.core.dao.appcustomization.MenuEntryDAO;
import elvotia.com.core.menu.AbstractCounterUpdater;
import elvotia.com.core.menu.DrawerMenuEntry;
import elvotia.com.core.menu.SubmissionCounterUpdater;
import elvotia.com.core.menu.TaskCounterUpdater;
import elvotia.com.core.model.appcustomization.ElvotiaURI;
import elvotia.com.core.model.appcustomization.Label;
import elvotia.com.core.model.appcustomization.MenuEntry;
import elvotia.com.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class UIManager {

    private static UIManager instance;

    private UIManager() {
    }

    public static UIManager getInstance() {
        if (instance == null) {
            instance = new UIManager();
        }
        return instance;
    }

    public List<DrawerMenuEntry> getMenu(Context context) {
        List<DrawerMenuEntry> menu = new ArrayList<>();

        List<MenuEntry> menuEntries = MenuEntryDAO.getInstance().findAllByField("app_id",
                Settings.getInstance().getAppId().toString(), "order by position");

        for (MenuEntry menuEntry : menuEntries) {
            // The label lookup's result is used without a null check when the entry is built.
            Label label = LabelDAO.getInstance().findByIdAndLocal(menuEntry.getLabelId(), Label.getCurrentLocal());
            ElvotiaURI uri = new ElvotiaURI(menuEntry.getTarget());

            IAction action = uri.getAction();

            if (action != null) {
                AbstractCounterUpdater updater = null;

                if (menuEntry.getTarget().contains("my_submission")) {
                    updater = new SubmissionCounterUpdater(context, menuEntry.getTarget());
                } else if (menuEntry.getTarget().contains("my_tasks")) {
                    updater = new TaskCounterUpdater(context);
                }

                DrawerMenuEntry entry = new DrawerMenuEntry(menuEntry.getId(), menuEntry.getIconValue(),
                        label.getValue(), action, uri.getParameters(), updater);
                menu.add(entry);
            }
        }
        return menu;
    }

}
