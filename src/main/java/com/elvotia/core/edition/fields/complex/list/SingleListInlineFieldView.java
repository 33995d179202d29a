/*
 * Shows every leaf of the field's list as a tappable radio row in a flow layout and keeps at most
 * one row checked, storing that leaf's id as a decimal string. initializeLayout builds the rows
 * and indexes each row's radio button and view by item id; setValue, uncheckAll and
 * enableDisableView work through those two maps. Tapping a row calls setValue with the row's id,
 * or with null when that row is already checked. Rows of unreadable items stay hidden unless their
 * item is the selected value, in which case the row is shown greyed and struck through.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import timber.log.Timber;

public class SingleListInlineFieldView extends StructureFieldWrapper {

    private String value;
    private String oldValue;
    private FlowLayout container;

    /**
     * Radio buttons by item id, filled in initializeLayout; hidden rows are included so setValue
     * can still check them.
     */
    private LongSparseArray<RadioButton> radioButtons = new LongSparseArray<>();
    /**
     * Row views by the same ids, used to hide, reveal and enable rows.
     */
    private SimpleArrayMap<Long, LinearLayout> itemViews = new SimpleArrayMap<>();

    @Override
    public String getLabel() {
        // A non-numeric value yields null rather than an exception.
        if (value != null) {
            ListItem root;
            try {
                root = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(value));
            } catch (NumberFormatException nfe) {
                return null;
            }
            if (root != null) {
                String label = root.getCaption();
                if (root.isHidden()) {
                    label = context.getString(R.string.field_list_item_unreadable);
                }
                return label;
            }
        }
        return null;
    }

    public SingleListInlineFieldView() {
    }

    private SingleListInlineFieldView(Context context, StructureField structureField, ViewGroup parent, final boolean isGridDisplay) {
        super(context, structureField, parent, isGridDisplay);
        Long rootListId = structureField.getListId();
        initializeLayout();
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
                                                             ViewGroup parent, boolean isGridDisplay, boolean isSummary, Document document, Line line) {
        return new SingleListInlineFieldView(context, structureField, parent, isGridDisplay);
    }

    /**
     * Removes any rows already in the container before inflating one per leaf. An exception stops
     * the loop and is only logged, leaving the rows added so far.
     */
    public void initializeLayout() {
        FlowLayout clContainer = (FlowLayout) getView().findViewById(R.id.container);
        this.container = clContainer;
        // Clear the previously added items from the container
        try {
            final List<ListItem> leafs;
            clContainer.removeAllViews();
            leafs = ListItemDAO.getInstance().findAllLeafs(structureField.getListId());

            // Translate to individual items
            for (final ListItem listItem : leafs) {
                final LinearLayout convertView = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_list_inline_radio_value, null);
                // The tag carries the id as a String; the click handler parses it for the map
                // lookup and passes it unchanged to setValue, which casts it to String.
                convertView.setTag(listItem.getId().toString());
                final RadioButton cbItem = (RadioButton) convertView.findViewById(R.id.list_radio);
                final TextView tvPath = (TextView) convertView.findViewById(R.id.name);
                View listColor = convertView.findViewById(R.id.list_color);
                final ImageView imgItem = (ImageView) convertView.findViewById(R.id.list_img);

                // The radio ignores taps, so the row's listener is the only place the choice
                // changes.
                cbItem.setClickable(false);

                if (listItem.isHasImage() && !TextUtils.isEmpty(listItem.getImageFile())) {
                    imgItem.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).
                            load(listItem.getImageFile()).
                            into(imgItem);
                } else {
                    imgItem.setVisibility(View.GONE);
                }

                //Add the label.
                String label = listItem.getCaption();
                if (listItem.isHidden()) {
                    label = context.getString(R.string.field_list_item_unreadable);
                }
                tvPath.setText(label);

                if (!TextUtils.isEmpty(listItem.getUrl())) {
                    tvPath.setTextColor(Color.BLUE);
                }

                // An unparseable color is logged and the swatch hidden, as when no color is set.
                if (!TextUtils.isEmpty(listItem.getColor())) {
                    try {
                        listColor.setBackgroundColor(Color.parseColor(listItem.getColor()));
                        listColor.setVisibility(View.VISIBLE);
                    } catch (IllegalArgumentException e) {
                        Timber.i(e);
                        listColor.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                        listColor.setVisibility(View.GONE);
                    }
                } else {
                    listColor.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                    listColor.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles on the row's current check: tapping the checked row clears the
                        // field, tapping any other row selects it.
                        boolean checked = radioButtons.get(Long.parseLong(view.getTag().toString())).isChecked();
                        if (checked) {
                            setValue(null);
                        } else {
                            setValue(view.getTag());
                        }
                    }
                });
                container.addView(convertView);
                radioButtons.put(listItem.getId(), cbItem);
                itemViews.put(listItem.getId(), convertView);
                // The hidden row stays registered in both maps.
                if (!listItem.isReadable()) {
                    convertView.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void enableDisableView(View v, boolean enabled) {
        super.enableDisableView(v, enabled);
        // Only row clickability changes here; the radio buttons were made unclickable when built.
        for (int i = 0; i < itemViews.size(); i++) {
            itemViews.valueAt(i).setClickable(enabled);
        }
    }

    /**
     * Unchecks every radio; a checked row for an unreadable item is hidden again, undoing the
     * reveal setValue made for it.
     */
    private void uncheckAll() {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (radioButtons.valueAt(i).isChecked()) {
                ListItem item = ListItemDAO.getInstance().findByPrimaryKey(radioButtons.keyAt(i));
                if (item != null && !item.isReadable()) {
                    itemViews.get(radioButtons.keyAt(i)).setVisibility(View.GONE);
                }
            }
            radioButtons.valueAt(i).setChecked(false);
        }
    }

    @Override
    public void beforePersist() {

    }

    /**
     * flag is passed as the inverse of "enabled", so true makes the rows unclickable.
     */
    public void setReadOnlyField(boolean flag) {
        enableDisableView(getView(), !flag);
    }

    @Override
    public void setValue(Object value) {
        // oldValue is taken before the assignment so getOldValue returns the previous id.
        oldValue = getValue();
        this.value = (String) value;

        ((Activity) context).runOnUiThread(() -> {
            if (!TextUtils.isEmpty(SingleListInlineFieldView.this.value)) {

                try {
                    Long listItemId = Long.valueOf(SingleListInlineFieldView.this.value);
                    ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                    // Clearing all first keeps a single checked row; an id with no row or a
                    // non-numeric value leaves none checked while the stored value stays.
                    uncheckAll();
                    // the item may not be among the displayed leaves
                    if (radioButtons.get(listItemId) != null) {
                        radioButtons.get(listItemId).setChecked(true);
                        // An unreadable selected item is revealed but disabled, greyed and struck
                        // through.
                        if (listItem != null && !listItem.isReadable()) {
                            itemViews.get(listItemId).setVisibility(View.VISIBLE);
                            itemViews.get(listItemId).setEnabled(false);
                            TextView nameView = (TextView) itemViews.get(listItemId).findViewById(R.id.name);
                            nameView.setTextColor(context.getResources().getColor(R.color.light_grey));
                            nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    }

                } catch (NumberFormatException nfe) {
                    uncheckAll();
                }

            } else {
                uncheckAll();
            }
            // Both notifications fire after any value, including a cleared or unknown one, so row
            // taps need no extra call.
            notifyFieldValueChanged();
            notifyValueChanged();
            switchViewToEditable();
        });
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public int getLayoutId(boolean isGridDisplay) {
        // The same layout serves grid and list display.
        return R.layout.list_item_list_inline;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }
}
