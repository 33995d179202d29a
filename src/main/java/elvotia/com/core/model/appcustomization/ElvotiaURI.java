/*
 * Parses an in-app link string and maps its path to an app action. The constructor checks for the
 * scheme elvotia-air and the authority app, reporting a mismatch as a warning through
 * DCExceptionManager; only a link that passes both checks has its query parameters parsed.
 * getAction looks up the path in a static table of paths and actions that is filled once, when the
 * class loads.
 */
package elvotia.com.core.model.appcustomization;

import android.net.Uri;
import android.support.v4.util.SimpleArrayMap;

import com.joshdholtz.sentry.Sentry;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.action.IAction;

import timber.log.Timber;

public final class ElvotiaURI {
    /**
     * Shared by all instances and left unchanged after the static block.
     */
    private static final SimpleArrayMap<String, IAction> actionsByPath = new SimpleArrayMap<>();
    private Uri uri;
    /**
     * Stays null when the scheme or authority check fails.
     */
    private SimpleArrayMap<String, String> parameters;

    static {
        actionsByPath.put("/home", ActivityActions.SWITCH_TO_HOME);
        actionsByPath.put("/new_submission", ActivityActions.NEW_ITEM);
        actionsByPath.put("/my_submission", ActivityActions.MY_ITEMS);
        actionsByPath.put("/sync", ActivityActions.SYNCHRONIZATION);
        actionsByPath.put("/logout", ActivityActions.LOGOUT);
        actionsByPath.put("/settings", ActivityActions.SETTINGS);
        actionsByPath.put("/autofill", ActivityActions.AUTOFILL);
        actionsByPath.put("/my_tasks", ActivityActions.MY_TASKS);
        actionsByPath.put("/search", ActivityActions.SEARCH);
        actionsByPath.put("/nfc_admin", ActivityActions.NFC_ADMIN);
        actionsByPath.put("/webview", ActivityActions.WEBVIEW);
    }

    public ElvotiaURI(final String uri) {
        Timber.i("Create ElvotiaURI from: " + uri);
        this.uri = Uri.parse(uri);
        if (!"elvotia-air".equals(this.uri.getScheme())) {
            DCExceptionManager.capture(this.uri, Sentry.SentryEventLevel.WARNING, "Wrong URI scheme");
        } else if (!"app".equals(this.uri.getAuthority())) {
            DCExceptionManager.capture(this.uri, Sentry.SentryEventLevel.WARNING, "Wrong URI authority");
        } else {
            parameters = parseParameters();
        }
    }

    /**
     * Each name maps to the value Uri.getQueryParameter returns for it, which is the first value
     * when a name repeats. For scheme elvotia-air, authority app, path /sync and query x=1, the
     * map holds x mapped to 1.
     */
    private SimpleArrayMap<String, String> parseParameters() {
        final SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        for (final String parameterName : uri.getQueryParameterNames()) {
            map.put(parameterName, uri.getQueryParameter(parameterName));
        }
        return map;
    }

    public IAction getAction() {
        // Uses only the path, so it answers even when the scheme or authority was wrong; a path
        // missing from the table, such as /unknown, gives null.
        return actionsByPath.get(uri.getPath());
    }

    public SimpleArrayMap<String, String> getParameters() {
        return parameters;
    }
}
