/*
 * Handles a tap on a document search result. A document that findByPrimaryKey returns as local
 * goes straight to the EDIT_ITEM action. Any other id, including one with no stored document, gets
 * a dialog with Cancel, a read-only button, and one extra button that depends on the current tab.
 * On SAVED_FROM_SERVER the extra button edits the document; otherwise it saves it locally. Each
 * button dismisses the dialog after acting.
 */
package elvotia.com.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.ui.DocumentReadOnlyActivity;
import elvotia.com.core.ui.fragment.UserDocumentsFragment;

import java.util.Collections;

/**
 * SearchResultHelper
 */
public class SearchResultHelper {

    /**
     * Displays dialog when user clicks on a item from search result
     *
     * @param context
     * @param currentTab
     * @param documentId
     */
    public static void onSearchResultAction(final Activity context, final UserDocumentsFragment.DocumentsTabEnum currentTab, final long documentId) {
        // A null activity makes the call do nothing.
        if(context!=null) {
            final Document d = DocumentDAO.getInstance().findByPrimaryKey(documentId);
            // A null lookup result falls through to the dialog rather than the direct edit.
            if (d!=null && d.isLocal()) {
                ActivityActions.EDIT_ITEM.perform(context, 10, documentId);
            } else {
                LayoutInflater inflaterDg = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflaterDg.inflate(R.layout.document_search_result_action_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
                builder.setView(layout);
                // The dialog is created before the button listeners are set, since each listener
                // needs alertDialog to dismiss it.
                final AlertDialog alertDialog = builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();

                // read only button
                Button readOnlyButton = (Button) layout.findViewById(R.id.readOnlyButton);
                readOnlyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DocumentReadOnlyActivity.class);
                        // The document id travels to DocumentReadOnlyActivity under the extra key
                        // "doc_id".
                        intent.putExtra("doc_id", documentId);
                        context.startActivity(intent);
                        alertDialog.dismiss();
                    }
                });

                // edit /save buttons
                if (currentTab == UserDocumentsFragment.DocumentsTabEnum.SAVED_FROM_SERVER) {
                    // Only one of the edit and save buttons gets a listener and is made visible,
                    // depending on the tab.
                    Button editButton = (Button) layout.findViewById(R.id.editButton);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // DocumentHelper.edit runs for this single id before EDIT_ITEM opens
                            // it, and the dialog closes last.
                            DocumentHelper.edit(context, Collections.singletonList(documentId));
                            ActivityActions.EDIT_ITEM.perform(context, 10, documentId);
                            alertDialog.dismiss();
                        }
                    });
                    editButton.setVisibility(View.VISIBLE);
                }
                else {
                    Button saveButton = (Button) layout.findViewById(R.id.saveButton);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The document is saved locally without opening it, and the dialog
                            // then closes.
                            DocumentHelper.saveLocally(context, Collections.singletonList(documentId));
                            alertDialog.dismiss();
                        }
                    });
                    saveButton.setVisibility(View.VISIBLE);
                }
                // The dialog is shown only after the tab-specific button is set up.
                alertDialog.show();
            }
        }
    }
}
