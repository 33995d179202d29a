/*
 * Opens WebviewActivity, passing the url entry of the map in the first parameter as the url extra.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public final class OpenWebviewAction implements IAction {
    public static final OpenWebviewAction instance = new OpenWebviewAction();

    private OpenWebviewAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {

        // A null or empty array returns without opening anything. A map without a url entry still
        // opens the activity, with a null extra.
        if (parameters == null || parameters.length <= 0) {
            return;
        }

        final Map<String, String> params = (Map<String, String>) parameters[0];
        final String url = params.get("url");

        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
