/*
 * Shows every leaf item of the field's list at once, each as a tappable row with a check box
 * inside a flow layout, and keeps a comma-separated id string as the value. The constructor builds
 * one row per item and indexes rows, check boxes and items by item id. Tapping a row toggles its
 * id in selectedIds and passes the joined ids to setValue. setValue splits the string into
 * valueIds, moves the previous value into oldValue and oldValueIds, works out which ids were added
 * or removed, and posts refreshSelection on the UI thread. refreshSelection rebuilds the ticks
 * from valueIds and uses updateItemState to hide or grey out unreadable items.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import timber.log.Timber;

/**
 * Multi-select list displayed inline with a view by list item
 */
public class MultipleListInlineFieldView extends StructureFieldWrapper {
    /**
     * The flow layout that receives one row per leaf item.
     */
    private FlowLayout container;

    /**
     * The current value as a comma-separated id string; null or empty means no selection.
     */
    private String value;
    private String oldValue;
    /**
     * Ids currently ticked, as Longs. The row listener toggles them, and refreshSelection rebuilds
     * them from valueIds.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Rows, items and check boxes are keyed by item id and filled once in the constructor, so only
     * leaf items of the field's list have entries.
     */
    private LongSparseArray<LinearLayout> itemLayouts = new LongSparseArray<>();
    private LongSparseArray<ListItem> itemsById = new LongSparseArray<>();
    private SimpleArrayMap<Long, CheckBox> checkBoxes = new SimpleArrayMap<>();
    /**
     * The split parts of value and oldValue, kept as strings. Both come from Arrays.asList, so
     * they are fixed-size lists.
     */
    private List<String> valueIds = new ArrayList<>();
    private List<String> oldValueIds = new ArrayList<>();

    public MultipleListInlineFieldView() {
    }

    /* package */MultipleListInlineFieldView(Context context, StructureField structureField, ViewGroup container,
                                             boolean createView) {
        super(context, structureField, container, createView);

        structureField.getListId();

        this.container = (FlowLayout) getView().findViewById(R.id.container);

        try {

            // Only leaf items of the field's list get rows. If loading or building fails, the
            // exception is logged and construction carries on with the rows added so far.
            List<ListItem> listItems = ListItemDAO.getInstance().findAllLeafs(structureField.getListId());

            this.container.removeAllViews();

            for (final ListItem item : listItems) {

                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout itemLayout = (LinearLayout) vi.inflate(R.layout.list_item_list_inline_cb_value, null);
                // The id is stored as a string tag so the click listener can recover which item
                // was tapped.
                itemLayout.setTag(item.getId().toString());
                CheckBox checkBox = (CheckBox) itemLayout.findViewById(R.id.list_cb);
                TextView name = (TextView) itemLayout.findViewById(R.id.name);
                View color = itemLayout.findViewById(R.id.list_color);
                ImageView imageView = (ImageView) itemLayout.findViewById(R.id.list_img);

                // The box ignores taps, so each tap reaches the row listener, which keeps
                // selectedIds and the box in step.
                checkBox.setClickable(false);

                if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
                    imageView.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).
                            load(item.getImageFile()).
                            into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }

                String caption = item.getCaption();
                if (item.isHidden()) {
                    caption = this.context.getString(R.string.field_list_item_unreadable);
                }
                name.setText(caption);
                // Items with a URL get blue caption text.
                if (!TextUtils.isEmpty(item.getUrl())) {
                    name.setTextColor(Color.BLUE);
                }

                if (!TextUtils.isEmpty(item.getColor())) {
                    // A colour string that Color.parseColor rejects is logged and the strip is
                    // hidden, rather than stopping the whole list from being built.
                    try {
                        color.setBackgroundColor(Color.parseColor(item.getColor()));
                        color.setVisibility(View.VISIBLE);
                    } catch (IllegalArgumentException e) {
                        Timber.i(e);
                        color.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                        color.setVisibility(View.GONE);
                    }
                } else {
                    color.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                    color.setVisibility(View.GONE);
                }

                // Tapping a row flips its id. With selection [4, 9], tapping 4 leaves [9] and sets
                // the value "9"; tapping 9 next empties the list and sets null, not an empty
                // string.
                itemLayout.setOnClickListener(clicked -> {
                        Long selectedId = Long.parseLong(clicked.getTag().toString());
                        if (selectedIds.contains(selectedId)) {
                            selectedIds.remove(selectedId);
                            checkBoxes.get(selectedId).setChecked(false);
                        } else {
                            selectedIds.add(selectedId);
                            checkBoxes.get(selectedId).setChecked(true);
                        }
                        if (selectedIds.size() > 0) {
                            setValue(StringUtils.join(selectedIds, ","));
                        } else {
                            setValue(null);
                        }
                    }
                );
                this.container.addView(itemLayout);
                checkBoxes.put(item.getId(), checkBox);
                itemLayouts.append(item.getId(), itemLayout);
                itemsById.put(item.getId(), item);
            }

            // This loop runs only after every row exists, because updateItemState looks rows up by
            // id.
            for (ListItem item : listItems) {
                updateItemState(item);
            }

        } catch (Exception e) {
            Timber.i(e);
        }

        // Passes whatever value holds at this point back through setValue, then also makes it the
        // old value, so the field starts with no pending change.
        setValue(value);
        setOldValue(value);

    }

    /**
     * Only unreadable items are affected: one not in valueIds has its row hidden, while one still
     * selected stays visible with grey, struck-through text. Readable rows are left untouched.
     */
    private void updateItemState(@NonNull ListItem item) {
        long id = item.getId();
        if (!item.isReadable()) {
            if (!valueIds.contains(String.valueOf(id))) {
                itemLayouts.get(id).setVisibility(View.GONE);
            } else {
                itemLayouts.get(id).setVisibility(View.VISIBLE);
                TextView name = itemLayouts.get(id).findViewById(R.id.name);
                name.setTextColor(context.getResources().getColor(R.color.light_grey));
                name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Splits the old value the same way setValue splits the new one; null or empty gives an empty
     * list.
     */
    private void setOldValue(Object object) {

        oldValue = (String) object;
        String[] newValues = {};
        if (!TextUtils.isEmpty(oldValue)) {
            newValues = oldValue.split(",");
        }
        oldValueIds = Arrays.asList(newValues);
    }

    /**
     * setValue keeps value current, so nothing needs copying before saving.
     */
    @Override
    public void beforePersist() {
        // Not needed for this field
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup container,
                                                            boolean createView, boolean indoor, Document document, Line line) {
        // Factory called on a bare instance; indoor, document and line are not passed to the new
        // view.
        return new MultipleListInlineFieldView(context, structureField, container, createView);
    }

    /**
     * values holds the ids that setValue found added or removed.
     */
    public void refreshSelection(List values) {

        // When the single changed id was removed, because valueIds is now shorter than
        // oldValueIds, that item's row is enabled only if the item is readable. Deselecting an
        // unreadable item 7 therefore leaves its row disabled.
        if (!values.isEmpty() && values.size() == 1) {
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong((String)values.get(0)));
            if (item != null && valueIds.size() < oldValueIds.size()){
                itemLayouts.get(Long.parseLong((String)values.get(0))).setEnabled(item.isReadable());
            }
        }

        // This rebuilds selectedIds and the boxes from the value, keeping only items under this
        // field's list and skipping duplicates.
        selectedIds.clear();
        // With a selection, the ticks come from valueIds. With none, every box is cleared and each
        // previously selected item goes through updateItemState, which hides the unreadable ones
        // because valueIds no longer holds them.
        if (!valueIds.isEmpty()) {
            for (int i = 0; i < checkBoxes.size(); i++) {
                checkBoxes.valueAt(i).setChecked(false);
            }
            for (String value : valueIds) {
                Long selectedId = Long.parseLong(value);
                ListItem item = ListItemDAO.getInstance().findByPrimaryKey(selectedId);
                // Ids whose item is missing or belongs to another root list are neither ticked nor
                // counted.
                if (item != null && item.getRootId().equals(structureField.getListId())) {
                    if (!selectedIds.contains(selectedId)) {
                        selectedIds.add(selectedId);
                    }
                    if (checkBoxes.containsKey(selectedId)) {
                        checkBoxes.get(selectedId).setChecked(true);
                    }
                    updateItemState(item);
                }
            }

        } else {
            for (int i = 0; i < checkBoxes.size(); i++) {
                checkBoxes.valueAt(i).setChecked(false);
            }
            for (String value : oldValueIds) {
                Long selectedId = Long.parseLong(value);
                ListItem item = ListItemDAO.getInstance().findByPrimaryKey(selectedId);
                if (item != null) {
                    updateItemState(item);
                }
            }
        }

        // Both notifications fire after every refresh, including the one posted during
        // construction.
        notifyFieldValueChanged();
        notifyValueChanged();
        switchViewToEditable();
    }


    /*********************************************************
     * Properties n-liÃ©es aux data
     *********************************************************/
    @Override
    public void enableDisableView(View container, boolean enabled) {
        super.enableDisableView(container, enabled);
        // Only the rows are toggled, since the boxes inside them already ignore taps.
        for (int i = 0; i < itemLayouts.size(); i++) {
            itemLayouts.valueAt(i).setClickable(enabled);
            itemLayouts.valueAt(i).setEnabled(enabled);
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    @Override
    public String getLabel() {
        // A null or empty value gives a null label.
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        // Captions are joined with ", " in stored order and ids with no item are skipped, so
        // "4,99" with no item 99 yields just the caption of 4.
        String[] tmpSelectedIds = value.split(",");
        StringBuilder sb = new StringBuilder();
        for (String tmpSelectedId : tmpSelectedIds) {
            tmpSelectedId = tmpSelectedId.trim();
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(tmpSelectedId));
            if (item == null) {
                continue;
            }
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
        return R.layout.list_item_list_inline;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(Object object) {
        // The current value moves into oldValue and oldValueIds before it is replaced, so the diff
        // below compares the previous ids with the new ones.
        setOldValue(value);
        value = (String) object;
        String[] newValues = {};
        if (!TextUtils.isEmpty(value)) {
            newValues = value.split(",");
        }
        valueIds = Arrays.asList(newValues);

        // The diff holds the ids in the longer list that the shorter one lacks, and only when the
        // counts differ. Old "1,2,3" to new "1,3" gives ["2"], "1" to "1,5" gives ["5"], and "1,2"
        // to "1,3" gives an empty diff. The result goes to refreshSelection on the UI thread, so
        // context must be an Activity.
        List diff = new ArrayList();
        List longer = oldValueIds.size() > newValues.length ? oldValueIds : Arrays.asList(newValues);
        List shorter = oldValueIds.size() < newValues.length ? oldValueIds : Arrays.asList(newValues);
        if(oldValueIds.size() != newValues.length) {
            for (Object o : longer) {
                if (!shorter.contains(o)) {
                    diff.add(o);
                }
            }
        }

        // Refresh display
        ((Activity) context).runOnUiThread(() -> refreshSelection(diff));
    }
}
