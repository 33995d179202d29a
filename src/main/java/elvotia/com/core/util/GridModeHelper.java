package elvotia.com.core.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;

import java.util.Iterator;
import java.util.List;

/**
 * Decides, for a master document and one of its structure relations, whether detail documents open
 * in direct creation, in the smart grid, or behind a choice dialog.
 */
public class GridModeHelper {

    /**
     * Open Smart Grid from a MasterDocument
     */
    public static void openSmartGrid(final Context context, final Long masterDocumentId, final Long masterStructureId, final int version, final StructureRelation structureRelation) {
        if (structureRelation == null) {
            return;
        }

        // get the field which define the children simple lists
        StructureField mainListStructureField = getMainListItem(context, structureRelation.getDetailStructureId(), version);

        // if the field is a list field or other autofill field with a simple list as value (no children)
        // open creation directly, else the user need to select manually the item from a smart grid
        if (isSimpleList(mainListStructureField)) {
            ActivityActions.CREATE_DETAILS_SUBMISSIONS.perform(context, masterDocumentId, masterStructureId, structureRelation.getId(), (mainListStructureField == null ? -1L : mainListStructureField.getListId().longValue()), null);
        } else {
            ActivityActions.SMART_GRID_SUBMISSIONS.perform(context, masterDocumentId, masterStructureId, structureRelation.getId());
        }
    }

    /**
     * <p> For non simple lists :
     * A popup will be displayed with 2 options :
     * <br/> 1: "Open now" -> opens the creation of the item
     * <br/> 2: "Edit grid" -> opens the grid view
     * <p>
     * For simple lists :
     * Open automatically through {@link #openSmartGrid}
     */
    public static void openNextSubDocument(final Context context, final Long masterDocumentId, final Long masterStructureId, final int version, final StructureRelation relation) {
        // verify params
        if (context == null || masterDocumentId == null || masterStructureId == null || relation == null) {
            return;
        }

        // GET THE RELATED MASTER DOCUMENTS
        final List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findDocumentMasterRelations(masterDocumentId, relation.getId());

        // CHECK IF AT LEAST ONE MASTER DOCUMENT CAN BE SELECTED
        boolean valid = false;
        // A relation counts only when it carries the same structure relation id. With none, the
        // smart grid flow is used instead of the dialog.
        if (relations != null && !relations.isEmpty()) {
            for (final DocumentRelation dr : relations) {
                if (dr != null && relation.getId().equals(dr.getStructureRelationId())) {
                    valid = true;
                    break;
                }
            }
        }

        // OPEN THE AUTO CREATION IF NO DOCUMENT CAN BE ADDED DIRECTLY
        if (!valid) {
            openSmartGrid(context, masterDocumentId, masterStructureId, version, relation);
            return;
        }

        // FIND THE SIMPLE LIST STRUCTURE COLUMN
        final StructureField mainListStructureField = GridModeHelper.getMainListItem(context, relation.getDetailStructureId(), version);

        // OPEN CREATION WITH LIST VALUE FILLED IF LIST CAN BE OPENED IN DIRECT CREATION MODE
        if (GridModeHelper.isSimpleList(mainListStructureField)) {
            // openSmartGrid fetches the same field again and, since the list is simple, opens
            // direct creation.
            openSmartGrid(context, masterDocumentId, masterStructureId, version, relation);
            return;
        }

        // OPEN CREATION POPUP OR GRID
        final View customView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.subdocument_action_dialog, null);
        // The dialog is built before the listeners so that both click handlers can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setView(customView).create();
        ((Button) customView.findViewById(R.id.openButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // "Open now" starts creation with no preselected list value (-1).
                ActivityActions.CREATE_DETAILS_SUBMISSIONS.perform(context, masterDocumentId, masterStructureId, relation.getId(), -1L, true, null);
                dialog.dismiss();
            }

        });
        ((Button) customView.findViewById(R.id.editButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openSmartGrid(context, masterDocumentId, masterStructureId, version, relation);
                dialog.dismiss();
            }

        });
        dialog.show();

    }

    /**
     * Return the first AutoFill StructureField found
     *
     * @return returned structure field
     */
    public static StructureField getAutoFillTextView(final Long structureId, final int version) {

        StructureField autoFillField = null;

        if (structureId != null) {
            // find all structure fields of this structure
            final List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureId(structureId, version);

            if (structureFields != null) {

                for (final StructureField field : structureFields) {
                    // return the first AutoFill found
                    if (isAutoFillStructureField(field)) {
                        autoFillField = field;
                        break;
                    }
                }
            }
        }
        return autoFillField;

    }

    /**
     * Return true if the StructureField is an AutoFill field
     *
     * @return result
     */
    public static boolean isAutoFillStructureField(final StructureField structureField) {
        // All four conditions are needed; a field without a list id is never treated as autofill.
        return structureField != null && structureField.isAutoFill() && structureField.isStringType() && structureField.getListId() != null;
    }

    /**
     * @return the first list structure field of a structureV2 (field = the smallest position)
     */
    public static StructureField getMainListItem(final Context context, final Long structureId, final int version) {
        List<StructureField> structureFields;
        // A null context or structure id yields null, which isSimpleList treats as a simple list.
        if (context != null && structureId != null) {
            structureFields = StructureFieldDAO.getInstance().findAllByStructureId(structureId, version);
        } else {
            return null;
        }
        return getMainListItem(structureFields);
    }

    /**
     * Returns the active single-choice list field only when it is the first field that is not a
     * label, logo or separator. With text at 1 and a list at 2, fieldPosition 1 and listPosition 2
     * differ, so the result is null. With the list at 1 and text at 2, the list is returned. A
     * null or empty list leaves both at MAX_VALUE, so the result is null.
     */
    public static StructureField getMainListItem(final List<StructureField> structureFields) {
        int listPosition = Integer.MAX_VALUE;
        int fieldPosition = Integer.MAX_VALUE;

        StructureField result = null;

        if (structureFields != null) {
            for (final StructureField sf : structureFields) {
                // ignore label list comments, logos and separators
                if (sf.isLabelType() || sf.isLogoType() || sf.isSeparatorType()) {
                    continue;
                }

                // keep the smallest fieldPosition
                final int position = sf.getPosition();
                if (position < fieldPosition) {
                    fieldPosition = position;
                }

                // keep the list field with the smallest fieldPosition
                if (position < listPosition && sf.isActive() && sf.isListSingleType()) {
                    listPosition = position;
                    result = sf;
                }

                // A field at position 0 is taken as the first field, so the fields after it are
                // not examined.
                if (position == 0) {
                    break;
                }
            }
        }

        // if listPosition and fieldPosition have the same value, the mainListField is the first field
        return fieldPosition == listPosition ? result : null;
    }

    public static boolean isSimpleList(final StructureField mainListItem) {
        // A missing main list field counts as simple, so openSmartGrid goes straight to creation
        // with list id -1.
        return mainListItem == null || isSimpleList(mainListItem.getListId());
    }

    /**
     * The list is simple when no direct child of rootId has children of its own. A list with no
     * items is simple.
     */
    public static boolean isSimpleList(final Long rootId) {
        // Retrieve all included list item
        final ListItemDAO listDAO = ListItemDAO.getInstance();
        final List<ListItem> listValue = listDAO.getDirectChildren(rootId);

        // the list is simple when none of its items has children
        boolean isSimple = true;
        for (ListItem item : listValue) {
            if (listDAO.hasDirectChildren(item.getId())) {
                isSimple = false;
                break;
            }
        }
        return isSimple;
    }


}
