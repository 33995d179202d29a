/*
 * Shows a multi-select list field as a collapsible column of rows, one per selected list item,
 * while the choosing itself happens in MultipleListActivity. The value is a comma-separated string
 * of list item ids. setValue stores it, keeps the previous string as the old value and rebuilds
 * the rows on the UI thread from items loaded through ListItemDAO. openListActivity sends the
 * current ids to the activity with request code 1003, and processActivityResult feeds the ids it
 * returns back into setValue. The enabled flag saved by enableDisableView and the expanded flag
 * decide which controls, and how many rows, setValue shows.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.joanzapata.iconify.widget.IconButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Multi-select list field; the selection is edited in {@link MultipleListActivity}.
 */
public class MultipleListFieldView extends StructureFieldWrapper {
    /**
     * getValue reads selectedIds directly, so there is nothing to copy out of the views before
     * saving.
     */
    @Override
    public void beforePersist() {
        // Not needed for this field
    }

    /**
     * Composants graphiques
     */
    private boolean enabled = false;
    /**
     * These controls are looked up lazily by their getters and cached here, so code should go
     * through the getters, because the fields stay null until first accessed.
     */
    private Button editButton;
    private ImageButton nullifyButton;
    private IconButton expandButton;
    private LinearLayout valuesLayout; // just a container for the values
    /**
     * When false, setValue renders at most three rows; when true it renders them all. It is read
     * on each redraw, so a change only shows after the next setValue call.
     */
    boolean expanded = false;

    /**
     * Id of the list whose items can be chosen, taken from the structure field; openListActivity
     * sends it as the root list unless the field is dependent with a level above zero.
     */
    private Long listId;
    /**
     * Comma-separated list item ids such as "12, 7". Each part is trimmed and parsed as a Long
     * when rendering or labelling, and null or empty means no selection.
     */
    private String selectedIds;
    /**
     * The string selectedIds held just before the latest setValue call, which is what getOldValue
     * returns.
     */
    private String oldSelectedIds;

    /**
     * A bare instance with no view; createStructureFieldWrapper builds configured ones through the
     * package-private constructor.
     */
    public MultipleListFieldView() {
    }

    /**
     * @param context   le contexte de l'activité
     * @param structureField le champ du document
     * @param container le conteneur de l'activité
     * @param createView transmis au constructeur parent
     */
    /* package */MultipleListFieldView(Context context, StructureField structureField, ViewGroup container, boolean createView) {
        super(context, structureField, container, createView);

        listId = structureField.getListId();

        // set touch visibility
        ViewGroup standardDisplayLayout = (ViewGroup) getView().findViewById(R.id.standard_display_layout);
        standardDisplayLayout.setVisibility(View.VISIBLE);

        getEditButton().setFocusable(true);

        // Each control gets its own listener object holding a reference to this view, and those
        // listener classes decide what a tap does.
        getEditButton().setOnClickListener(new MultipleListFocusClickListener(this));
        getNullifyButton().setOnClickListener(new MultipleListClearClickListener(this));
        getExpandButton().setOnClickListener(new MultipleListToggleClickListener(this));
        getValuesLayout().setOnClickListener(new MultipleListOpenClickListener(this));
    }

    /*********************************************************
     * Propriétés non-liées aux données affichées
     *********************************************************/

    @Override
    public void enableDisableView(View container, boolean enabled) {
        super.enableDisableView(container, enabled);
        // The flag is kept because setValue redraws later and needs it to decide whether the clear
        // button shows and whether the edit button stays enabled.
        this.enabled = enabled;

        if (getNullifyButton() != null) {
            getNullifyButton().setVisibility(this.enabled ? View.VISIBLE : View.GONE);
        }

        // Making the values container non-clickable stops its open listener from firing while the
        // field is disabled.
        getValuesLayout().setClickable(enabled);

        getEditButton().setEnabled(enabled);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    @Override
    public String getLabel() {
        // An empty or null selection gives a null label rather than an empty string.
        if (TextUtils.isEmpty(selectedIds)) {
            return null;
        }

        // Captions are joined with ", " in the stored order, not the sorted order used for rows;
        // for "12, 7" this gives the caption of 12 and then that of 7, and hidden items show the
        // unreadable-item text instead.
        String[] tmpSelectedIds = selectedIds.split(",");
        StringBuilder sb = new StringBuilder();
        for (String tmpSelctedId : tmpSelectedIds) {
            tmpSelctedId = tmpSelctedId.trim();
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(tmpSelctedId));

            if (sb.length() > 0) {
                sb.append(", ");
            }
            String label = item.getCaption();
            if (item.isHidden()) {
                label = context.getString(R.string.field_list_item_unreadable);
            }
            sb.append(label);
        }

        return sb.toString();
    }

    @Override
    public int getLayoutId(final boolean forceStandard) {
        // The same layout is returned whether or not a standard layout is forced.
        return R.layout.list_item_list2;
    }

    @Override
    public String getOldValue() {
        return oldSelectedIds;
    }

    @Override
    public String getValue() {
        return selectedIds;
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // Reads the ids under the same extra key that openListActivity sends them with, then
            // notifies field listeners; a result other than RESULT_OK leaves the value unchanged.
            setValue(data.getStringExtra("selected_list_item_ids"));
            notifyFieldValueChanged();
        }
    }

    /*********************************************************
     * Composants graphiques
     *********************************************************/
    final Button getEditButton() {
        if (editButton == null) {
            editButton = (Button) getView().findViewById(R.id.edit);
        }
        return editButton;
    }

    final IconButton getExpandButton() {
        if (expandButton == null) {
            expandButton = getView().findViewById(R.id.expand_button);
        }
        return expandButton;
    }

    private LinearLayout getValuesLayout() {
        if (valuesLayout == null) {
            valuesLayout = (LinearLayout) getView().findViewById(R.id.layout_values);
        }
        return valuesLayout;
    }

    final ImageButton getNullifyButton() {
        if (nullifyButton == null) {
            nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        }
        return nullifyButton;
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(
            Context context,
            StructureField structureField,
            ViewGroup container,
            boolean createView,
            boolean indoor,
            Document document,
            Line line
    ) {
        // Factory called on a bare instance; indoor, document and line are not passed to the new
        // view.
        return new MultipleListFieldView(context, structureField, container, createView);
    }

    @Override
    public void setValue(Object object) {

        // The previous string becomes the old value before the new one is stored, so getOldValue
        // reports what the field held before this call.
        oldSelectedIds = selectedIds;
        // The cast requires a String or null. The context must be an Activity because the redraw
        // is posted with runOnUiThread, and that redraw reads selectedIds when it runs, not when
        // it is posted.
        selectedIds = (String) object;
        
        // pour que l'affichage se fasse dans le thread de l'UI
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // With no selection the rows are cleared, the clear and expand buttons are hidden
                // and the edit button is shown.
                if (TextUtils.isEmpty(selectedIds)) {

                    getValuesLayout().removeAllViews();
                    getNullifyButton().setVisibility(View.GONE);
                    getEditButton().setVisibility(View.VISIBLE);
                    getExpandButton().setVisibility(View.GONE);

                } else {
                    try {

                        // A blank part, as in "3,,5", or a non-numeric part makes Long.valueOf
                        // throw NumberFormatException, which the catch below handles by resetting
                        // the value to null.
                        String[] tmpSelectedIds = selectedIds.split(",");

                        // effacement des éléments déjà présents
                        LayoutInflater vi = (LayoutInflater) context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE
                        );

                        getValuesLayout().removeAllViews();

                        ArrayList<ListItem> listItems = new ArrayList<>();

                        for (String tmpSelectedId : tmpSelectedIds) {
                            tmpSelectedId = tmpSelectedId.trim();
                            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf
                                    (tmpSelectedId));
                            listItems.add(item);
                        }

                        // Rows appear in the order ListItemIdComparator gives, not in the stored
                        // order, so that order decides which three rows a collapsed view shows.
                        Collections.sort(listItems, ListItemIdComparator.INSTANCE);

                        for (ListItem listItem : listItems) {
                            // The collapsed view stops after three rows. With five ids and
                            // expanded false, three rows are added and the loop breaks on the
                            // fourth; with expanded true all five are added.
                            if (expanded || getValuesLayout().getChildCount() < 3) {

                                addItemView(MultipleListFieldView.this, vi, listItem);
                            } else {
                                break;
                            }
                        }

                        // The expand button depends on the number of stored ids, not on expanded,
                        // so it stays visible while expanded. For example, 4 ids show it and 3
                        // hide it.
                        if (tmpSelectedIds.length > 3) {
                            getExpandButton().setVisibility(View.VISIBLE);
                        } else {
                            getExpandButton().setVisibility(View.GONE);
                        }

                        // Mets à jour le layout sinon les changements ne sont pas visibles.
                        getValuesLayout().invalidate();

                        // This uses the flag saved by enableDisableView, because the value can
                        // change after the field was enabled or disabled.
                        getNullifyButton().setVisibility(enabled ? View.VISIBLE : View.GONE);

                        getEditButton().setEnabled(enabled);

                    } catch (NumberFormatException e) {
                        // The recursive call stores null, which turns the bad string into the old
                        // value and posts another redraw that takes the empty branch.
                        setValue(null);
                    } finally {
                        // This runs whether parsing succeeded or not, so listeners hear about
                        // every non-empty value, including one that was just rejected.
                        notifyValueChanged();
                    }
                }

                // This runs after both the empty and the non-empty branch.
                switchViewToEditable();
            }
        });
    }

    /**
     * Inflates one value row for an item with no parent and appends it to the field's values
     * container, showing the caption, or the unreadable-item text for hidden items.
     */
    private static void addItemView(MultipleListFieldView fieldView, LayoutInflater vi, ListItem item) {
        RelativeLayout rowView = (RelativeLayout) vi.inflate(R.layout.list_item_list2_value, null);

        TextView name = (TextView) rowView.findViewById(R.id.name);
        View color = rowView.findViewById(R.id.list_color);
        ImageView imageView = rowView.findViewById(R.id.list_img);

        String caption = item.getCaption();

        name.setText(item.isHidden() ? fieldView.context.getString(R.string
                .field_list_item_unreadable) : caption);

        // The image is shown only when the item both says it has one and names a file, and Picasso
        // loads it asynchronously into the row.
        if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(fieldView.getContext()).
                    load(item.getImageFile()).
                    into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Non-empty colour strings such as "#FF0000" go through Color.parseColor; otherwise the
        // colour strip is made transparent.
        if (!TextUtils.isEmpty(item.getColor())) {
            color.setBackgroundColor(Color.parseColor(item.getColor()));
        } else {
            color.setBackgroundColor(fieldView.getContext().getResources().getColor(R.color.transparent));
        }
        fieldView.getValuesLayout().addView(rowView);
    }

    /**
     * Builds the intent for MultipleListActivity carrying the root list, the dependency settings,
     * the current ids, the confirm-fragment flag and the title. It then asks the parent's result
     * handler to start it with request code 1003.
     */
    static void openListActivity(MultipleListFieldView fieldView, boolean openConfirmFragment) {

        Intent intent = new Intent(fieldView.context, MultipleListActivity.class);
        // Dependent fields with a level above zero open from dependentRootId, which the parent
        // class holds; all others open from this field's own listId.
        if (fieldView.structureField.isDependent() && fieldView.structureField
                .getDependentListLevel() > 0) {
            intent.putExtra("root_list_id", fieldView.dependentRootId);
        } else {
            intent.putExtra("root_list_id", fieldView.listId);
        }

        intent.putExtra("is_dependent_key", fieldView.structureField.isDependent());
        intent.putExtra("max_level", fieldView.structureField
                .getDependentListMaxLevel());
        // This may be null when nothing is selected, and the activity's answer is read back under
        // this same key.
        intent.putExtra(
                "selected_list_item_ids",
                fieldView.selectedIds
        );
        intent.putExtra("open_confirm_fragment", openConfirmFragment);
        intent.putExtra("title", fieldView.structureField.getDisplayLabel());
        fieldView.activityResultHandler.requestActivityResult(
                fieldView,
                1003,
                intent
        );


    }

}
