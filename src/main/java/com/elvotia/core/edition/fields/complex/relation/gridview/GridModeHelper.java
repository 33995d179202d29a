/*
 * Chooses how the sub-documents of a master document are opened through a structure relation. It
 * finds the detail structure's main list field, which is the active single-list field only when no
 * other non-decorative field comes before it, and checks whether that field's list is flat. A flat
 * or missing list leads to CREATE_DETAILS_SUBMISSIONS, while a hierarchical list leads to
 * SMART_GRID_SUBMISSIONS. When sub-documents already exist and the list is hierarchical, a dialog
 * offers an open button, which calls CREATE_DETAILS_SUBMISSIONS with list id -1 and a true
 * argument, and an edit button, which runs the same relation action.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.elvotia.core.R;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;

import java.util.List;

public class GridModeHelper {

    /**
     * Returns null when the context or structure id is null, or when the structure has no main
     * list field.
     */
    private static StructureField findMainListField(Context context, Long structureId, int taskSchemaVersion) {
        StructureField listField = null;
        if (context != null && structureId != null) {
            listField = getMainListItem(StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structureId, taskSchemaVersion));
        }
        return listField;
    }

    private static boolean isSimpleOrMissing(StructureField listField) {
        return listField == null || GridModeHelper.isSimpleList(listField.getListId());
    }

    private static void performRelationAction(final Context context, final Long masterDocumentId,
                                              final Long taskId, final int taskSchemaVersion, final StructureRelation structureRelation) {
        if(structureRelation == null) {
            return;
        }
        // When no list field is found, -1 is passed as the list id.
        StructureField listField = findMainListField(context, structureRelation.getDetailStructureId(), taskSchemaVersion);
        if (isSimpleOrMissing(listField)) {
            CustomActions.CREATE_DETAILS_SUBMISSIONS.perform(context, masterDocumentId, taskId, structureRelation.getId(),
                    listField == null ? -1L : listField.getListId(), null);
        } else {
            CustomActions.SMART_GRID_SUBMISSIONS.perform(context, masterDocumentId, taskId, structureRelation.getId());
        }
    }

    /**
     * Returns the first field, in DAO order, that is auto-fill, string-typed and has a list id;
     * otherwise null.
     */
    public static StructureField getAutoFillTextView(Long structureId, int version) {
        StructureField result = null;

        if (structureId != null) {
            List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structureId, version);

            if (fields != null) {
                for (StructureField currentField : fields) {
                    if (currentField != null && currentField.isAutoFill() && currentField.isStringType() && currentField.getListId() != null) {
                        result = currentField;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Label, logo and separator fields are ignored. The first active single-list field is returned
     * only if its position is the lowest among the rest. For example, text at 1 and list at 2 give
     * null, while list at 1 and text at 2 return the list. On equal positions the earlier field
     * wins, because the comparison is strict. An empty list leaves both positions at MAX_VALUE,
     * and null is returned.
     */
    public static StructureField getMainListItem(List<StructureField> fields) {
        StructureField result = null;

        if (fields != null) {
            int firstPosition = Integer.MAX_VALUE;
            StructureField firstPositionListField = null;
            int firstPositionListFieldPosition = Integer.MAX_VALUE;

            for (StructureField field : fields) {
                if (field.isLabelType() || field.isLogoType() || field.isSeparatorType()) {
                    continue;
                }

                int currentPosition = field.getPosition();

                if (currentPosition < firstPosition) {
                    firstPosition = currentPosition;
                }
                if (currentPosition < firstPositionListFieldPosition && field.isActiveByDefault() && field.isListSingleType()) {
                    firstPositionListField = field;
                    firstPositionListFieldPosition = currentPosition;
                }

                // A list field at position 0 cannot be beaten, so the remaining fields are not examined.
                if (firstPositionListFieldPosition == 0) {
                    break;
                }
            }
            if (firstPosition == firstPositionListFieldPosition) {
                result = firstPositionListField;
            }
        }

        return result;
    }

    /**
     * True when no direct child of the list has children of its own, which includes an empty list.
     * Each child costs one extra lookup.
     */
    public static boolean isSimpleList(Long listId) {
        List<ListItem> listItems = ListItemDAO.getInstance().getDirectChildren(listId);

        for (ListItem currentItem : listItems) {
            if (ListItemDAO.getInstance().hasDirectChildren(currentItem.getId())) {
                return false;
            }
        }

        return true;
    }

    public  static  void openNextSubDocument(final Context context, final Long masterDocumentId,
      final Long taskId, final int taskSchemaVersion, final StructureRelation relation){
        // Any null argument returns without doing anything.
        if(context == null || masterDocumentId == null || taskId == null || relation == null)
            return;
        List<DocumentRelation> documentRelations = DocumentRelationDAO.getInstance()
                .findByMasterAndStructureRelation(masterDocumentId, relation.getId());
        // With no existing sub-documents, the relation action runs directly.
        if(documentRelations == null || documentRelations.isEmpty()) {
            performRelationAction(context, masterDocumentId, taskId, taskSchemaVersion, relation);
            return;
        }
        boolean hasDocumentRelation = false;
        // Any non-null relation whose structure relation id matches is enough to treat
        // sub-documents as present.
        for(DocumentRelation item : documentRelations){
            if(item != null &&
              relation.getId().equals(item.getStructureRelationId())) {
                hasDocumentRelation = true;
                break;
            }
        }
        if(hasDocumentRelation) {
            //Check if mainDetail field is simpleList
            StructureField listField = findMainListField(context, relation.getDetailStructureId(),
                    taskSchemaVersion);
            // The choice dialog is shown only for a hierarchical main list; otherwise the relation
            // action runs directly.
            if (!isSimpleOrMissing(listField)) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View subItemsDialogView = inflater.inflate(R.layout.subdocument_action_dialog, null);
                final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                        .setView(subItemsDialogView)
                        .create();
                Button openButton = subItemsDialogView.findViewById(R.id.openButton);
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomActions.CREATE_DETAILS_SUBMISSIONS.perform(context, masterDocumentId, taskId,
                                relation.getId(), -1L, true, null);
                        dialog.dismiss();
                    }
                });
                Button editButton = subItemsDialogView.findViewById(R.id.editButton);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performRelationAction(context, masterDocumentId, taskId, taskSchemaVersion, relation);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else{
                performRelationAction(context, masterDocumentId, taskId, taskSchemaVersion, relation);
            }
        }else{
            performRelationAction(context, masterDocumentId, taskId, taskSchemaVersion, relation);
        }
    }
}
