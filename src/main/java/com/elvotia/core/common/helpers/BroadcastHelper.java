/*
 * Holds the intent action names and sends app events and sync progress as local broadcasts. Each
 * notify method quietly does nothing when given a null context. The sync progress methods need no
 * context, because they use the application instance. Three of the progress counters are static
 * state shared by every caller. They keep growing until resetSyncProgress zeroes them, so a sync
 * run must reset them before it starts.
 */
package com.elvotia.core.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;

import timber.log.Timber;

/**
 * Static helpers for app intents. The named actions and sync progress go out through the
 * in-process LocalBroadcastManager, so they stay inside the app.
 */
public class BroadcastHelper {

    /**
     * The private constructor keeps the class static-only.
     */
    private BroadcastHelper() {}

    /**
     * Receivers match on the string value, not the constant name, so changing a value here breaks
     * any IntentFilter built from the old text.
     */
    public static final String CONTEXT_SYNCED = "com.elvotia.pictbase.intent.CONTEXT_SYNCED";
    public static final String CONTEXT_SYNCING = "com.elvotia.pictbase.intent.CONTEXT_SYNCING";
    public static final String DOCUMENT_UPDATE = "com.elvotia.pictbase.intent.DOCUMENT_UPDATE";
    public static final String DOCUMENT_UPLOADED = "com.elvotia.pictbase.intent.DOCUMENT_UPLOADED";
    public static final String DOCUMENTS_CONFLICT = "com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT";
    public static final String TASK_IN_SYNC = "com.elvotia.pictbase.intent.TASK_IN_SYNC";
    public static final String TASK_UPDATE = "com.elvotia.pictbase.intent.TASK_UPDATE";
    public static final String DRAWER_COUNTER_UPDATE = "com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE";
    public static final String LOGOUT_DONE = "com.elvotia.pictbase.intent.LOGOUT_DONE";
    public static final String LOGOUT_PENDING = "com.elvotia.pictbase.intent.LOGOUT_PENDING";
    public static final String SUBMISSION_DELETED_ON_BO = "com.elvotia.pictbase.intent.DELETED_ON_BO";
    public static final String TILE_GENERATED = "com.elvotia.pictbase.intent.TILES_GENERATED";
    public static final String TILE_GENERATED_OOM = "com.elvotia.pictbase.intent.TILE_GENERATED_OOM";
    public static final String TILE_GENERATING = "com.elvotia.pictbase.intent.TILES_GENERATING";

    // sync progress
    public static final String INTENT_FILTER_SYNC_PROGRESS = "INTENT_FILTER_SYNC_PROGRESS";
    /**
     * These counters are incremented by the no-argument progress methods and zeroed only by
     * resetSyncProgress, so they carry over between runs until that reset.
     */
    private static int listsSyncCount;
    private static int listAccessSetsSyncCount;
    private static int resourcesSyncCount;

    private static void sendBroadcastIntent(final Context context, final Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The extra key is the display text of the string resource, not its id, so a receiver must
     * resolve the same resource to read the count. The value is a ready-made label such as "3/10"
     * or "7".
     */
    private static void sendSyncProgress(final int type, final String count) {
        final Context context = BaseApplication.getInstance();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(INTENT_FILTER_SYNC_PROGRESS).putExtra(context.getString(type), count));
    }

    /**
     * The index i is zero-based, so current shifts it to one-based for display. For example, i = 4
     * and total = 5 sends "5/5".
     */
    public static void broadcastAssignedSubmissionsSyncProgress(final int i, final int total) {
        final int current = i + 1;
        Timber.i(current + "/" + total);
        sendSyncProgress(R.string.fragment_sync_text_assigned_submissions, current + "/" + total);
    }

    public static void broadcastBroadcastSubmissionsSyncProgress(final int i, final int total) {
        // Java evaluates left to right, so i + 1 is added as integers before the string is joined.
        // With i = 2 and total = 10 this gives "3/10". Putting the string first would give "21/10"
        // instead.
        sendSyncProgress(R.string.fragment_sync_text_broadcast_submissions, i + 1 + "/" + total);
    }

    public static void broadcastContextSyncProgress(final int i, final int total) {
        sendSyncProgress(R.string.fragment_sync_text_context, i + 1 + "/" + total);
    }

    public static void broadcastListsSyncProgress() {
        // The pre-increment makes the first call after a reset send "1". The count has no total,
        // so it only shows how many lists have been seen so far.
        sendSyncProgress(R.string.fragment_sync_text_lists, String.valueOf(++listsSyncCount));
    }

    public static void broadcastListAccessSetsSyncProgress() {
        sendSyncProgress(R.string.fragment_sync_text_las, String.valueOf(++listAccessSetsSyncCount));
    }

    public static void broadcastResourcesSyncProgress() {
        sendSyncProgress(R.string.fragment_sync_text_resources, String.valueOf(++resourcesSyncCount));
    }

    /**
     * This zeroes only the three counter-based progress values; the index-based methods keep no
     * state.
     */
    public static void resetSyncProgress() {
        listsSyncCount = 0;
        listAccessSetsSyncCount = 0;
        resourcesSyncCount = 0;
    }

    public static void broadcastStructuresSyncProgress(final int i, final int total) {
        sendSyncProgress(R.string.fragment_sync_text_structures, i + 1 + "/" + total);
    }

    public static void broadcastTasksSyncProgress(final int i, final int total) {
        sendSyncProgress(R.string.fragment_sync_text_tasks, i + 1 + "/" + total);
    }

    public static void notifyDocumentUpdate(final Context context, final Long documentId) {
        if (context != null) {
            final Intent intent = new Intent(DOCUMENT_UPDATE);
            // The "id" extra is set only for a non-null id, so a receiver must supply a default
            // when the extra is absent.
            if (documentId != null) intent.putExtra("id", documentId);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyDocumentUpload(final Context context, final Long documentId) {
        if (context != null) {
            // This builds the same DOCUMENT_UPDATE intent as notifyDocumentUpdate; the
            // DOCUMENT_UPLOADED action is sent only by notifyDocumentUploaded.
            final Intent intent = new Intent(DOCUMENT_UPDATE);
            if (documentId != null) intent.putExtra("id", documentId);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyDocumentUploaded(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(DOCUMENT_UPLOADED));
        }
    }

    public static void notifyDocumentsConflict(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(DOCUMENTS_CONFLICT));
        }
    }

    public static void notifyDrawerCounterUpdate(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(DRAWER_COUNTER_UPDATE));
        }
    }

    public static void notifyTaskInSync(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(TASK_IN_SYNC));
        }
    }

    public static void notifyTaskUpdate(final Context context, final long[] ids, final long[] modelsId) {
        if (context != null) {
            final Intent intent = new Intent(TASK_UPDATE);
            // Both arrays go under fixed extra keys that the receivers must read by the same
            // names.
            intent.putExtra("updated_date_ids", ids);
            intent.putExtra("updated_model_ids", modelsId);
            sendBroadcastIntent(context, intent);
        }
    }

    public static void notifyTilesGenerated(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(TILE_GENERATED));
        }
    }

    /**
     * This one, notifyTilesGenerated and notifyTilesStartGenerating report the tile generation
     * stages under three separate actions.
     */
    public static void notifyTilesGeneratedOutOfMemory(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(TILE_GENERATED_OOM));
        }
    }

    public static void notifyTilesStartGenerating(final Context context) {
        if (context != null) {
            sendBroadcastIntent(context, new Intent(TILE_GENERATING));
        }
    }
}
