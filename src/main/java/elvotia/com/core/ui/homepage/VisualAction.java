/*
 * Pairs an IAction with the name and icon used to show it; the name can be replaced later, while
 * the action and icon are fixed when the object is built.
 */
package elvotia.com.core.ui.homepage;

import android.graphics.drawable.Drawable;

import com.elvotia.core.customisation.IAction;

public class VisualAction {

    private String name;
    private final IAction action;
    private final Drawable icon;

    public VisualAction(final IAction action, final String name, final Drawable icon) {
        this.action = action;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public IAction getAction() {
        return action;
    }

    public Drawable getIcon() {
        return icon;
    }
}
