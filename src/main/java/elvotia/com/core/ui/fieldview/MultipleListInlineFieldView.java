/*
 * Shows each leaf item of the field's list as a tappable row in a flow layout, and keeps the
 * chosen item ids as one comma-separated string. The constructor builds the rows through
 * loadItems. Tapping a row toggles its id in selectedIds and passes the joined ids, or null, to
 * setValue. setValue moves the previous string into oldValue, rebuilds selectedIds and the
 * checkbox ticks from the new string, and fires both change notifications. getLabel turns the
 * stored ids back into captions through ListItemDAO, and enableDisableView switches the rows on or
 * off through itemLayouts.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class MultipleListInlineFieldView extends StructureFieldWrapper {

    private FlowLayout container;
    private String oldValue;
    private String selectedValue;
    /**
     * Ids currently chosen, in the order they were added; row clicks and setValue both rewrite
     * this list.
     */
    private List<Long> selectedIds = new ArrayList<>();
    private List<LinearLayout> itemLayouts = new ArrayList<>();

    /**
     * Maps each loaded item id to its row checkbox, so only ids that loadItems built a row for can
     * be ticked.
     */
    private HashMap<Long,CheckBox> checkBoxes = new HashMap<>();

    MultipleListInlineFieldView() {
        super();

    }
    MultipleListInlineFieldView(Context c, StructureField sf, ViewGroup parent, boolean largeDisplay) {
        super(c, sf, parent, largeDisplay);
        initializeLayout();
    }


    /**
     * Rows must exist before setValue runs, because setValue ticks checkboxes found through
     * checkBoxes; replaying selectedValue also copies it into oldValue.
     */
    public void initializeLayout() {
        container = (FlowLayout) getView().findViewById(R.id.container);
        loadItems();

        setValue(selectedValue);

    }

    private void loadItems() {
        try {
            // Only leaf items of the field's list become rows.
            List<ListItem> lisItems = ListItemDAO.getInstance().findAllLeafs(structureField.getListId());

            // The container is emptied before new rows are added.
            container.removeAllViews();

            for (final ListItem listItem : lisItems) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final LinearLayout item = (LinearLayout) inflater.inflate(R.layout.list_item_list_inline_cb_value, null);

                // The row's tag carries the item id as text; the click handler parses it back to
                // find the id and its checkbox.
                item.setTag(listItem.getId().toString());

                final CheckBox cb = (CheckBox) item.findViewById(R.id.list_cb);
                final TextView nameTextView = (TextView) item.findViewById(R.id.name);
                final View colorView = item.findViewById(R.id.list_color);
                final ImageView imageView = (ImageView) item.findViewById(R.id.list_img);

                // The checkbox ignores taps, so the row's click listener alone decides the ticked
                // state.
                cb.setClickable(false);

                if (listItem.isHasImage() && !TextUtils.isEmpty(listItem.getImageFile())) {
                    imageView.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).load(new File(listItem.getImageFile())).into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }


                nameTextView.setText(listItem.getCaption());

                // Items that have a url show their caption in blue.
                if (!TextUtils.isEmpty(listItem.getUrl())) {
                    nameTextView.setTextColor(Color.BLUE);
                }

                if (!TextUtils.isEmpty(listItem.getColor())) {
                    // Color.parseColor throws on text it cannot parse; the swatch is then hidden
                    // and loading goes on with the next item.
                    try {
                        colorView.setBackgroundColor(Color.parseColor(listItem.getColor()));
                        colorView.setVisibility(View.VISIBLE);
                    } catch (IllegalArgumentException e) {
                        colorView.setVisibility(View.GONE);
                    }
                } else {
                    // Items without a colour get a transparent, hidden swatch.
                    colorView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                    colorView.setVisibility(View.GONE);
                }
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // itemId is a Long object, so remove(Object) drops that id rather than the
                        // entry at an index. Example: with [3, 7], tapping row 7 leaves [3] and
                        // calls setValue("3").
                        Long itemId = Long.parseLong(v.getTag().toString());
                        if (selectedIds.contains(itemId)) {
                            selectedIds.remove(itemId);
                            checkBoxes.get(itemId).setChecked(false);
                        } else {
                            selectedIds.add(itemId);
                            checkBoxes.get(itemId).setChecked(true);
                        }

                        // An empty selection is stored as null rather than "", which setValue
                        // handles by clearing everything.
                        if (selectedIds.size() > 0) {
                            setValue(StringUtils.join(selectedIds, ","));
                        } else {
                            setValue(null);
                        }
                    }
                });

                // Once the row is laid out, the caption gets the width left after right padding,
                // swatch, swatch margin, image and checkbox. Example: 300 - 10 - 20 - 5 - 40 - 30
                // = 195. The listener then removes itself, so this runs once per row.
                item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int imgWidth = item.getWidth() - item.getPaddingRight();
                        imgWidth -= colorView.getWidth();
                        imgWidth -= ((LinearLayout.LayoutParams) colorView.getLayoutParams()).rightMargin;
                        imgWidth -= imageView.getWidth();
                        imgWidth -= cb.getWidth();

                        nameTextView.setMaxWidth(imgWidth);
                        item.requestLayout();

                        item.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                itemLayouts.add(item);
                container.addView(item);
                checkBoxes.put(listItem.getId(), cb);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getReadableValue() {

        // A stored id that is not a number makes getLabel throw NumberFormatException; that case
        // and an empty selection both give "".
        String label = null;
        try {
            label = getLabel();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return label != null ? label : "";
    }

    @Override
    public void beforePersist() {

    }

    @Override
    public String getLabel() {

        String returnedValue = null;
        // A null or empty selection gives null.
        if (!TextUtils.isEmpty(selectedValue)) {

            String[] value_ids = selectedValue.split(",");
            ListItem item = null;
            StringBuilder builder = new StringBuilder();
            for (String value_id : value_ids) {
                value_id = value_id.trim();
                // Each part is trimmed before parsing, and ids with no stored item are skipped.
                // Example: "3, 9" with item 9 missing gives only the caption of item 3.
                item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(value_id));
                if (item == null) {
                    continue;
                }

                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(item.getCaption());

            }
            returnedValue = builder.toString();
        }
        return returnedValue;
    }


    @Override
    public String getValue() {
        return selectedValue;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object value) {
        this.oldValue = (String) value;
    }


    private void uncheckAll() {
        for (CheckBox cb : checkBoxes.values()) {
            cb.setChecked(false);
        }
    }

    @Override
    public void setValue(Object value) {

        // The value being replaced becomes oldValue before the new one is stored.
        setOldValue(selectedValue);
        this.selectedValue = (String) value;
        Log.d("tag", "selectedItems : " + selectedValue );
        // Only null clears the selection; an empty string leaves selectedIds and the checkboxes as
        // they were.
        if (this.selectedValue != null) {

            if (!TextUtils.isEmpty(this.selectedValue)) {

                String[] value_ids = this.selectedValue.split(",");
                selectedIds.clear();
                uncheckAll();

                for (int i = 0; i < value_ids.length; i++) {

                    // Parts are parsed without trimming, and a part that is not a plain number
                    // throws NumberFormatException out of setValue.
                    Long id = Long.parseLong(value_ids[i]);

                    ListItem item = ListItemDAO.getInstance().findByPrimaryKey(id);
                    // An id is kept only if its item exists and belongs to this field's list.
                    // Example: "4,12" with 12 from another list gives selectedIds [4], while
                    // selectedValue still reads "4,12".
                    if (item != null && item.getRootId().equals(structureField.getListId())) {
                        // Duplicate ids in the string are added once.
                        if(!selectedIds.contains(id))
                            selectedIds.add(id);

                        // Ids that have no row, such as non-leaf items, are kept in selectedIds
                        // but tick nothing.
                        if(checkBoxes.containsKey(id)){
                            Log.d("inlineMulti", "mapCb contain : " + id );
                            checkBoxes.get(id).setChecked(true);
                        }
                    }
                }
            }
        } else {
            selectedIds.clear();
            uncheckAll();
        }
        notifyFieldValueChanged();
        notifyValueChanged();

        // A read-only field disables its rows again after each value change.
        if (isReadonly()) {
            enableDisableView(getView(), !isReadonly());
        }
    }


    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);

        // The rows must be switched as well, because the rows, not their checkboxes, take the
        // clicks.
        for (LinearLayout item : itemLayouts) {
            item.setClickable(enabled);
        }
    }


    @Override
    protected int getLayoutId(boolean largeDisplay) {
        return R.layout.list_item_list_inline;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    /**
     * mainListField, document and line are not used, and isGridLayout is passed on as
     * largeDisplay.
     */
    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                             StructureField structureField, ViewGroup v, boolean isGridLayout, boolean mainListField, Document document, Line line) {
        return new MultipleListInlineFieldView(context, structureField, v, isGridLayout);
    }

}
