package com.elvotia.core.customisation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import timber.log.Timber;

/**
 * Route "/external_app": opens another installed app, named by the "package" URI parameter
 * (e.g. elvotia-air://app/external_app?package=com.example.app). When that app is not
 * installed, its store page is opened instead.
 */
public final class ExternalAppAction implements IAction {
    public static final ExternalAppAction instance = new ExternalAppAction();

    private ExternalAppAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        // Null or empty parameters open nothing.
        if (parameters == null || parameters.length <= 0) {
            return;
        }

        // The first parameter is the URI parameter map, as for the other routes.
        final Map<String, String> params = (Map<String, String>) parameters[0];
        final String packageName = params.get("package");
        if (TextUtils.isEmpty(packageName)) {
            NotImplementedAction.instance.perform(context, parameters);
            return;
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "No activity to open %s", packageName);
            NotImplementedAction.instance.perform(context, parameters);
        }
    }
}
