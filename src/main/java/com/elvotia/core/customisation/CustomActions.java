/*
 * Holds the home screen's actions as static IAction constants, most bound to the instance fields
 * of action classes and two implemented inline. SWITCH_TO_HOME starts whatever activity class was
 * stored through setHomeClass, so that setter has to run first. EDIT_ITEM checks that a document
 * and its exact structure version exist before opening the document editor for a result. The class
 * has no instances and keeps the home class as shared static state.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivity;

import timber.log.Timber;

/**
 * Holds all available actions declared in home screen
 */
@SuppressWarnings("unused")
public class CustomActions
{
    public final static String EXTRA_MY_FILTER_MODE               = "EXTRA_MY_FILTER_MODE";
    public final static String EXTRA_MY_ITEMS_VIEW                = "EXTRA_MY_ITEMS_VIEW";
    public final static String EXTRA_MY_ITEMS_ID_STRUCTURE        = "EXTRA_MY_ITEMS_ID_STRUCTURE";

    /**
     * Set through setHomeClass and read by SWITCH_TO_HOME only when it is performed, so a later
     * call changes where that action leads.
     */
    private static Class<?> homeClass;

    public final static IAction NEW_ITEM;
    public final static IAction MY_ITEMS;
    public final static IAction MY_TASKS;
    public final static IAction NFC_ADMIN;
	public final static IAction SYNCHRONIZATION;
    public final static IAction SETTINGS;
    public final static IAction AUTOFILL;
    public final static IAction SEARCH;
    public final static IAction SWITCH_TO_HOME;
    public final static IAction EDIT_ITEM_FOR_TASK;
    public final static IAction CREATE_ITEM;
    public final static IAction EDIT_ITEM;
	public final static IAction READONLY_ITEM;
    public final static IAction CREATE_DETAILS_SUBMISSIONS;
    public final static IAction SMART_GRID_SUBMISSIONS;
    public final static IAction WEBVIEW;
    public final static IAction EXTERNAL_APP;
	public final static IAction LOGOUT;

    public final static IAction NOT_IMPLEMENTED;

    public final static int RESULT_CODE_RESTART = 1000;

    /**
     * Runs once, when the class is first loaded, and binds each constant; reading the referenced
     * instance fields loads those action classes at the same time.
     */
    static
    {
		NEW_ITEM                    = OpenStructureAction.instance;
        MY_ITEMS                    = OpenMyDocumentsAction.INSTANCE;
        MY_TASKS                    = OpenMyTasksAction.instance;
        NFC_ADMIN                   = OpenNfcAdminAction.instance;
        SYNCHRONIZATION             = SyncAction.INSTANCE;
        SETTINGS                    = OpenSettingsAction.INSTANCE;
        AUTOFILL                    = OpenAutofillAction.instance;
        SEARCH                      = SearchStructureAction.instance;
        // Takes an optional single Boolean param. True asks for the home activity to open in a new
        // task, which Android requires when ctx is not an Activity.
        SWITCH_TO_HOME              = new IAction()
                                        {
                                            @Override
                                            public void perform(Context ctx, Object... params)
                                            {
                                                Intent intent = new Intent(ctx, homeClass);
                                                // Clears the activities above an existing home
                                                // instance so that the back stack returns to it.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                if ((params != null) && (params.length == 1)
                                                    && (params[0] instanceof Boolean)
                                                    && ((Boolean) params[0]))
                                                {
                                                    // setFlags replaces the flags instead of adding to
                                                    // them, so in this branch the intent carries only
                                                    // FLAG_ACTIVITY_NEW_TASK.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }
                                                ctx.startActivity(intent);
                                            }
                                        };
        EDIT_ITEM_FOR_TASK          = EditItemForTaskAction.instance;
        CREATE_ITEM                 = CreateItemAction.INSTANCE;
        // Params are [0] the request code as an Integer, [1] the document id as a Long and an
        // optional [2] relation id as a Long. ctx must be an Activity because the editor is
        // started through startActivityForResult.
        EDIT_ITEM                   = new IAction()
                                        {
                                            @Override
                                            public void perform(Context ctx, Object... params)
                                            {
                                                // Fewer than two params throw
                                                // ArrayIndexOutOfBoundsException, and params of the
                                                // wrong type throw ClassCastException.
                                                final int requestCode = (int) params[0];
                                                final Long id = (Long) params[1];
                                                final Document doc = DocumentDAO.getInstance().findByPrimaryKey(id);

                                                // A missing document gets a warning log and an error
                                                // dialog instead of opening the editor.
                                                if (doc == null)
                                                {
                                                    String msg = ctx.getString(R.string.document_not_found_msg);

                                                    Timber.w(msg);
                                                    new AlertDialog.Builder(ctx, R.style.AppThemeAlertDialog)
                                                        .setTitle(R.string.error)
                                                        .setMessage(msg)
                                                        .setNeutralButton(android.R.string.ok, null)
                                                        .show();
                                                }
                                                else
                                                {
                                                    Long structureId = doc.getStructureId();
                                                    int structureVersion = doc.getStructureVersion();

                                                    // The document opens only if the exact structure
                                                    // version it was written against is stored locally.
                                                    // For example, a document on structure 5 version 2
                                                    // is refused when only version 3 is stored.
                                                    if (StructureDAO
                                                        .getInstance()
                                                        .findByIdAndVersion(structureId, structureVersion) == null)
                                                    {
                                                        String msg = ctx.getString(R.string.document_no_structure_msg);

                                                        Timber.w(msg);
                                                        new AlertDialog.Builder(ctx, R.style.AppThemeAlertDialog)
                                                            .setTitle(R.string.error)
                                                            .setMessage(msg)
                                                            .setNeutralButton(android.R.string.ok, null)
                                                            .show();
                                                    }
                                                    else
                                                    {
                                                        // UNKNOWN_ID marks the case with no relation; a
                                                        // third param that is not a Long is ignored.
                                                        Long documentRelationId = DAConstants.UNKNOWN_ID;

                                                        if ((params.length >= 3) && (params[2] instanceof Long))
                                                        {
                                                            documentRelationId = (Long) params[2];
                                                        }

                                                        final Intent intent = new Intent(ctx, DocumentActivity.class);
                                                        intent.putExtra("doc_id", id);
                                                        // The relation extra is added only for a real id, so
                                                        // the extra is absent rather than carrying the
                                                        // marker value.
                                                        if (!documentRelationId.equals(DAConstants.UNKNOWN_ID))
                                                        {
                                                            intent.putExtra("DOCUMENT_RELATION_ID", documentRelationId);
                                                        }

                                                        // Start activity
                                                        ((Activity) ctx).startActivityForResult(intent, requestCode);
                                                    }
                                                }
                                            }
                                        };
		READONLY_ITEM               = OpenReadOnlyDocumentAction.instance;
        CREATE_DETAILS_SUBMISSIONS  = OpenGridDetailsAction.INSTANCE;
        SMART_GRID_SUBMISSIONS      = OpenListItemAction.instance;
        WEBVIEW                     = OpenWebviewAction.instance;
        EXTERNAL_APP                = ExternalAppAction.instance;
		LOGOUT = LogoutConfirmAction.instance;

        NOT_IMPLEMENTED             = NotImplementedAction.instance;
    }

    /**
     * Private, so the class serves only as a holder of static members.
     */
    private CustomActions()
    {
    }

    public static Class getHomeClass()
    {
        return homeClass;
    }

    /**
     * Must be called before SWITCH_TO_HOME is performed, because a null class makes that action's
     * Intent constructor throw.
     */
    public static void setHomeClass(Class clazz)
    {
        homeClass = clazz;
    }
}
