/*
 * Describes one row of the drawer menu: an icon given as a resource id or as an icon name, a
 * title, the action run on tap, optional string params handed to that action, and an optional
 * counter. getCounterText turns the counter's value into the row's badge text.
 */
package elvotia.com.core.menu;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import elvotia.com.core.action.IAction;

public class DrawerMenuEntry {

    private final String faIcon;
    private final int icon;
    private final Long id;
    private final String title;
    private final IAction action;
    private final SimpleArrayMap<String, String> params;
    private final ICounterUpdater counter;

    /**
     * Resource-icon entry: id and params are null and faIcon is empty, so getFaIcon yields the
     * {fa-question} fallback.
     */
    public DrawerMenuEntry(int icon, String title, IAction action, ICounterUpdater counter) {

        this.id = null;
        this.icon = icon;
        this.faIcon = "";
        this.title = title;
        this.action = action;
        this.counter = counter;
        params = null;

    }

    public DrawerMenuEntry(final Long id, String faIcon, String title, IAction action, ICounterUpdater counter) {

        this.id = id;
        // Icon-name entries set icon to -1 in place of a resource id.
        icon = -1;
        this.faIcon = faIcon;
        this.title = title;
        this.action = action;
        this.counter = counter;
        params = null;
    }

    public DrawerMenuEntry(final Long id, String faIcon, String title, IAction action, SimpleArrayMap<String, String> params, ICounterUpdater counter) {

        this.id = id;
        icon = -1;
        this.faIcon = faIcon;
        this.title = title;
        this.action = action;
        this.counter = counter;
        this.params = params;
    }

    public int getIcon() {

        return icon;
    }

    public String getTitle() {
        return title;
    }

    public ICounterUpdater getCounter() {

        return counter;
    }

    public IAction getAction() {

        return action;
    }

    SimpleArrayMap<String, String> getParams() {

        return params;
    }

    public CharSequence getCounterText() {

        if (counter == null) {
            return null;
        }

        // The counter is queried with a null args array, so implementations must not rely on args.
        // Example: 12 becomes "12", while -1 skips both branches and returns null.
        int value = counter.getValue((Object[]) null);

        if (value == 0) {
            return " - ";
        }

        if (value > 0) {
            return Integer.toString(value);
        }

        return null;
    }

    public Long getId() {
        return id;
    }

    public String getFaIcon() {
        // Wraps the name in braces, e.g. "star" gives "{star}"; a null or empty name gives
        // "{fa-question}".
        return TextUtils.isEmpty(faIcon) ? "{fa-question}" : '{' + faIcon + '}';
    }
}
