/*
 * Each public method builds an Intent for one action constant, attaches that event's extras and
 * passes it to sendBroadcastIntent, which sets the app's package on the intent before sending it.
 * A null context makes every method do nothing. Receivers must filter on these constants, not on
 * strings built from their names, because several values differ from their names. Extra keys are
 * plain literals repeated in each method, so a receiver has to read exactly the keys and types
 * used here.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends in-app broadcasts through the LocalBroadcastManager, so they stay inside the app. Receivers
 * register there for these action strings and read extras by the keys used here.
 */
public class BroadcastHelper {

    public static final String DOCUMENT_UPDATE           =
            "com.elvotia.pictbase.intent.DOCUMENT_UPDATE";
    public static final String DOCUMENT_UPLOADED         =
            "com.elvotia.pictbase.intent.DOCUMENT_UPLOADED";
    public static final String DOCUMENTS_CONFLICT        =
            "com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT";
    public static final String DRAWER_COUNTER_UPDATE     =
            "com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE";
    /**
     * The action text ends in FULL_APP, not FULL_SYNC_APP.
     */
    public static final String FULL_SYNC_APP             =
            "com.elvotia.pictbase.intent.FULL_APP";
    public static final String FULL_SYNC_CONTEXT         =
            "com.elvotia.pictbase.intent.FULL_SYNC_CONTEXT";
    public static final String FULL_SYNC_DONE            =
            "com.elvotia.pictbase.intent.FULL_SYNC_DONE";
    public static final String FULL_SYNC_LIST            =
            "com.elvotia.pictbase.intent.FULL_SYNC_LIST";
    public static final String FULL_SYNC_REFERENCE       =
            "com.elvotia.pictbase.intent.FULL_SYNC_REFERENCE";
    public static final String FULL_SYNC_STRUCTURES      =
            "com.elvotia.pictbase.intent.FULL_SYNC_STRUCTURES";
    public static final String FULL_SYNC_TASKS           =
            "com.elvotia.pictbase.intent.FULL_SYNC_TASKS";
    public static final String GPS_ADDRESS_SOLVED        =
            "com.elvotia.pictbase.intent.GPS_ADDRESS_SOLVED";
    public static final String GPS_CONNECTION_UPDATE     =
            "com.elvotia.pictbase.intent.GPS_CONNECTION_UPDATE";
    public static final String LOGOUT_DONE               =
            "com.elvotia.pictbase.intent.LOGOUT_DONE";
    public static final String LOGOUT_PENDING            =
            "com.elvotia.pictbase.intent.LOGOUT_PENDING";
    public static final String REF_PROGRESS_COUNT        =
            "com.elvotia.pictbase.intent.REF_PROGRESS_COUNT";
    public static final String REQUEST_USER_PASSWORD     =
            "com.elvotia.pictbase.intent.REQUEST_USER_PASSWORD";
    /**
     * The action text ends in DELETED_ON_BO, without the SUBMISSION prefix.
     */
    public static final String SUBMISSION_DELETED_ON_BO  =
            "com.elvotia.pictbase.intent.DELETED_ON_BO";
    public static final String TASK_DELETE               =
            "com.elvotia.pictbase.intent.TASK_DELETE";
    public static final String TASK_IN_SYNC              =
            "com.elvotia.pictbase.intent.TASK_IN_SYNC";
    public static final String TASK_UPDATE               =
            "com.elvotia.pictbase.intent.TASK_UPDATE";
    /**
     * The value uses the plural TILES_GENERATED, while the other constant for tiles out of memory
     * keeps the singular TILE_GENERATED_OOM.
     */
    public static final String TILE_GENERATED            =
            "com.elvotia.pictbase.intent.TILES_GENERATED";
    public static final String TILE_GENERATED_OOM        =
            "com.elvotia.pictbase.intent.TILE_GENERATED_OOM";
    /**
     * The value uses the plural TILES_GENERATING.
     */
    public static final String TILE_GENERATING           =
            "com.elvotia.pictbase.intent.TILES_GENERATING";
    public static final String CONTEXT_SYNCING           =
            "com.elvotia.pictbase.intent.CONTEXT_SYNCING";
    public static final String CONTEXT_SYNCED            =
            "com.elvotia.pictbase.intent.CONTEXT_SYNCED";

    /**
     * Central send path for every method. It sets the package to the app's own, then delivers
     * through the local manager, which reaches only receivers registered with it in this process.
     * A null context or intent sends nothing.
     */
    private static void sendBroadcastIntent(Context context, Intent intent) {
        if (context != null && intent != null) {
            intent.setPackage(context.getPackageName());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void notifyTaskUpdate(Context context,
                                        long[] updatedDateIds,
                                        long[] updatedModelIds) {
        if (context != null) {
            final Intent intent = new Intent(TASK_UPDATE);

            // Both arrays are put even when null, so receivers must allow for a missing array
            // under either key.
            intent.putExtra("updated_date_ids", updatedDateIds);
            intent.putExtra("updated_model_ids", updatedModelIds);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyTilesGenerated(Context context) {
        if (context != null) {
            final Intent intent = new Intent(TILE_GENERATED);

            sendBroadcastIntent(context, intent);
        }
    }

    /**
     * Sends DOCUMENT_UPDATE, the same action as notifyDocumentUpdate, not DOCUMENT_UPLOADED, so
     * receivers cannot tell the two calls apart. The id extra is added only when non-null.
     */
    public static void notifyDocumentUpload(Context context, Long id) {
        if (context != null) {
            final Intent intent = new Intent(DOCUMENT_UPDATE);

            if (id != null) {
                intent.putExtra("id", id);
            }

            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyDocumentUpdate(Context context, Long id) {
        if (context != null) {
            final Intent intent = new Intent(DOCUMENT_UPDATE);

            if (id != null) {
                intent.putExtra("id", id);
            }

            sendBroadcastIntent(context, intent);
        }
    }

    public static void updateGPSConnection(Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(GPS_CONNECTION_UPDATE));
        }
    }

    public static void addressSolved(Context context, List<Address> addresses,
                                     String text, boolean forceZoom) {
        if (context != null) {
            final Intent intent = new Intent(GPS_ADDRESS_SOLVED);

            if (addresses != null) {
                // putParcelableArrayListExtra needs an ArrayList, so the list is copied into one.
                // A null list leaves "Addresses" absent.
                intent.putParcelableArrayListExtra("Addresses",
                        new ArrayList<>(addresses));
            }

            if (text != null) {
                intent.putExtra("Address", text);
            }

            // "AnimateTo" is always set, unlike the other two extras.
            intent.putExtra("AnimateTo", forceZoom);
            sendBroadcastIntent(context, intent);
        }
    }

    /**
     * Same action as the text overload, but the position goes under "Position" instead of
     * "Address". Receivers can tell which overload sent the broadcast by the key that is present.
     */
    public static void addressSolved(Context context, List<Address> addresses,
                                     LatLng latLng, boolean forceZoom) {
        if (context != null) {
            final Intent intent = new Intent(GPS_ADDRESS_SOLVED);

            if (addresses != null) {
                intent.putParcelableArrayListExtra("Addresses",
                        new ArrayList<>(addresses));
            }

            if (latLng != null) {
                intent.putExtra("Position", latLng);
            }

            intent.putExtra("AnimateTo", forceZoom);
            sendBroadcastIntent(context, intent);
        }
    }

    /**
     * Carries no extras; receivers only learn that the drawer counters should be refreshed.
     */
    public static void notifyDrawerCounterUpdate(Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(DRAWER_COUNTER_UPDATE));
        }
    }

    public static void notifyDocumentUploaded(Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(DOCUMENT_UPLOADED));
        }
    }

    public static void notifyStructureSync(Context context, boolean ok) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_STRUCTURES);

            // The structure, context, list, task and reference sync notifications all put their
            // boolean outcome under "res".
            intent.putExtra("res", ok);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyContextSync(Context context, boolean ok) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_CONTEXT);

            intent.putExtra("res", ok);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyListSync(Context context, boolean ok) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_LIST);

            intent.putExtra("res", ok);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyTaskSync(Context context, boolean ok) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_TASKS);

            intent.putExtra("res", ok);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyReferenceSync(Context context, boolean ok) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_REFERENCE);

            intent.putExtra("res", ok);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyFullSyncDone(Context context, boolean ok) {
        // Delegates with a null message.
        notifyFullSyncDone(context, ok, null);
    }

    public static void notifyFullSyncDone(Context context, boolean ok,
                                          String errorMessage) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_DONE);

            intent.putExtra("res", ok);
            // The message is put even when null, so a successful sync arrives with a null
            // "message".
            intent.putExtra("message", errorMessage);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyTilesStartGenerating(Context context) {
        if (context != null) {
            final Intent intent = new Intent(TILE_GENERATING);

            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyTilesGeneratedOutOfMemory(Context context) {
        if (context != null) {
            final Intent intent = new Intent(TILE_GENERATED_OOM);

            sendBroadcastIntent(context, intent);
        }
    }

    /**
     * Reports reference download progress: countDl goes under "nbDl" and totalCount under
     * "totalCount", so 3 of 10 files arrives as nbDl 3 and totalCount 10.
     */
    public static void notifyReferenceDownloadingCount(Context context,
                                                       int countDl,
                                                       int totalCount) {
        if (context != null) {
            final Intent intent = new Intent(REF_PROGRESS_COUNT);

            intent.putExtra("totalCount", totalCount);
            intent.putExtra("nbDl", countDl);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyDocumentsConflict(Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(DOCUMENTS_CONFLICT));
        }
    }

    /**
     * LOGOUT_PENDING and LOGOUT_DONE are sent without extras. The action alone marks the stage of
     * the logout.
     */
    public static void notifyPendingLogout(Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(LOGOUT_PENDING));
        }
    }

    public static void notifyLogoutDone(Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(LOGOUT_DONE));
        }
    }

    public static void notifyAppSync(Context context, int res, String appName) {
        if (context != null) {
            final Intent intent = new Intent(FULL_SYNC_APP);

            // Here "res" is an int, unlike the boolean "res" of the other sync actions, so
            // FULL_SYNC_APP receivers must read it as an int.
            intent.putExtra("res", res);
            intent.putExtra("appName", appName);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyTaskUpdateStart(Context context) {
        if (context != null) {
            // Announces with TASK_IN_SYNC that a task sync has begun. No extras are attached.
            sendBroadcastIntent(context, new Intent(BroadcastHelper.TASK_IN_SYNC));
        }
    }
}
