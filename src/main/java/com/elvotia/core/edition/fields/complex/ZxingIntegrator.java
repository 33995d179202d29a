/*
 * Finds an installed barcode scanner app that handles the zxing SCAN action and builds an intent
 * pinned to it. It also parses the scan result returned to an activity, and offers a dialog that
 * opens an app store page for a scanner. All members are static, and the private constructor keeps
 * the class from being instantiated.
 */
package com.elvotia.core.edition.fields.complex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.elvotia.core.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Starts a barcode scan through a supported third-party scanner application.
 */
public class ZxingIntegrator {
    /**
     * Code for returned payload as called by zxing.
     */
    public static final int REQUEST_CODE = 0xC0DE;

    /**
     * Supported alternative applications package ids.
     */
    private static final Collection<String> SUPPORTED_PACKAGES = Collections
            .unmodifiableCollection(Arrays.asList(
                    "com.srowen.bs.android", "com.srowen.bs.android.simple"));

    /**
     * Private constructor to prevent instantiation.
     */
    private ZxingIntegrator() {
    }

    /**
     * Returns null unless some activity matching the SCAN action belongs to one of the supported
     * packages. The first supported match in the package manager's order wins, and the intent is
     * then pinned to that package, so no app outside it handles the scan.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        List<ResolveInfo> installedApps = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        String supportedPackage = null;
        // A null list from the package manager is treated like an empty one, which leads to a null
        // return.
        if (installedApps != null) {
            for (ResolveInfo installedApp : installedApps) {
                String packageId = installedApp.activityInfo.packageName;
                if (SUPPORTED_PACKAGES.contains(packageId)) {
                    supportedPackage = packageId;
                    break;
                }
            }
        }

        if (supportedPackage == null) {
            return null;
        }

        intent.setPackage(supportedPackage);
        // These flags are added only once a supported package has been found.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return intent;

    }

    /**
     * Hands the result straight to the zxing IntentIntegrator parser, which reads the scanned
     * contents from the returned intent.
     */
    public static IntentResult parseActivityResult(
            int requestCode, int resultCode, Intent intent) {
        return IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds and shows the dialog at once, returning it already displayed. The positive button
     * opens the scanner's store page; if no app can open that link, the ActivityNotFoundException
     * is logged at info level and nothing else happens. The negative button has no listener, so it
     * only dismisses the dialog.
     */
    public static AlertDialog showDownloadDialog(final Context context) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context, R.style
                .AppThemeAlertDialog);
        downloadDialog.setTitle(R.string.no_scanner_title);
        downloadDialog.setMessage(R.string.no_scanner_message);
        downloadDialog.setPositiveButton(R.string.download_from_googleplay, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Uri uri = Uri.parse("market://details?id=com.srowen.bs.android.simple");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Market is not installed
                    Timber.i(e);
                }
            }
        });
        downloadDialog.setNegativeButton(R.string.cancel, null);
        return downloadDialog.show();
    }
}
