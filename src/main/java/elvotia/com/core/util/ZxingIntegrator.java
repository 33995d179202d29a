/*
 * Launches a barcode scan through an installed ZXing-compatible scanner app and reads its result.
 * getIntent returns an intent bound to the first known scanner package found, or null when none is
 * installed. In that case showDownloadDialog offers the store page. After the scan,
 * parseActivityResult turns the returned data into an IntentResult.
 */
package elvotia.com.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import elvotia.com.core.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ZxingIntegrator {

    /**
     * Request code for starting the scan; parseActivityResult passes it on to IntentIntegrator,
     * which gives a null result for codes it does not expect.
     */
    public static final int REQUEST_CODE = 0xC0DE;

    /**
     * Only activities from these packages are accepted as scanners.
     */
    private static final Collection<String> scannerPackages = toUnmodifiableCollection(
            "com.google.zxing.client.android",
            "com.srowen.bs.android",
            "com.srowen.bs.android.simple"
    );

    private ZxingIntegrator() {}

    private static String findScannerPackage(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
        // getIntent adds; the first listed resolver from a known package wins.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos == null) return null;
        for( ResolveInfo i : resolveInfos ) {
            String packageName = i.activityInfo.packageName;
            if (scannerPackages.contains( packageName )) return packageName;
        }
        return null;
    }

    private static Collection<String> toUnmodifiableCollection(String... s) {
        return Collections.unmodifiableCollection(Arrays.asList(s));
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String scannerPackage = findScannerPackage(context, intent);

        if (scannerPackage == null)
            intent = null;
        else {
            // Naming the package sends the intent straight to that scanner, with no chooser even
            // when several apps handle the action.
            intent.setPackage(scannerPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }

        return intent;
    }

    public static IntentResult parseActivityResult(int requestCode, int result, Intent intent) {
        return IntentIntegrator.parseActivityResult(requestCode, result, intent);
    }

    /**
     * Raccourcis pour AlertDialog
     */
    public static AlertDialog showDownloadDialog(final Context context) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
        downloadDialog.setTitle(R.string.no_scanner_title);
        downloadDialog.setMessage(R.string.no_scanner_message);

        downloadDialog.setPositiveButton(R.string.download_from_googleplay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // A device without a store app throws ActivityNotFoundException, which is only
                    // logged.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Timber.i(anfe);
                }
            }
        });

        // A null listener still closes the dialog when pressed.
        downloadDialog.setNegativeButton(R.string.cancel, null);

        return downloadDialog.show();
    }
}
