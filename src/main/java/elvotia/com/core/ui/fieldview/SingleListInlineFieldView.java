/*
 * Shows a single-choice list field as a row of tappable items, each with a radio button, caption,
 * optional image and optional color swatch, laid out in a FlowLayout. The constructor runs
 * initializeLayout, which fills the container with the items that ListItemDAO.findAllLeafs returns
 * for the field's list id, then applies the current value. The value is an item id held as a
 * string. setValue checks the matching radio button through the id-to-button map, keeps the
 * previous value and notifies both listener kinds. Tapping a row toggles it, so tapping the
 * checked row clears the value.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureField;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class SingleListInlineFieldView extends StructureFieldWrapper {

    /**
     * Maps each item id to its radio button. setValue and the row click handler look buttons up
     * here, so keys must be the ids stored in populateItems.
     */
    private HashMap<Long, RadioButton> radioButtons = new HashMap<>();
    /**
     * Rows are kept so that enableDisableView can switch off their taps, because the rows, not the
     * radio buttons, receive clicks.
     */
    private List<LinearLayout> itemLayouts = new ArrayList<>();
    private String value;
    private String oldValue;
    private FlowLayout container;

    /**
     * Prototype instance with no context or view; createStructureFieldWrapper builds the working
     * instance.
     */
    SingleListInlineFieldView() {
    }

    private SingleListInlineFieldView(Context context, StructureField structureField, ViewGroup parentView, boolean isGridMode, boolean isMainListField) {
        super(context, structureField, parentView, isGridMode);
        // Runs after the super constructor has set context and structureField, which getView and
        // populateItems need. At this point value is null, so the setValue call inside leaves
        // every button unchecked.
        initializeLayout();
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentView, boolean isGridMode, boolean isMainListField, Document document, Line line) {
        return new SingleListInlineFieldView(context, structureField, parentView, isGridMode, isMainListField);
    }

    @Override
    protected int getLayoutId(boolean isTablet) {
        return R.layout.list_item_list_inline;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    @Override
    public void beforePersist() {
    }

    @Override
    public void setValue(Object value) {
        // The previous value is read before it is overwritten, so notifyFieldValueChanged can
        // report both old and new.
        setOldValue(getValue());
        this.value = (String) value;
        if (!TextUtils.isEmpty(this.value)) {
            try {
                Long id = Long.valueOf(this.value);
                // Unchecking everything first keeps at most one button checked. An id with no
                // button, for example "42" when no item has id 42, is still stored but nothing is
                // checked.
                uncheckAll();
                if (radioButtons.get(id) != null)
                    radioButtons.get(id).setChecked(true);
            } catch (NumberFormatException e) {
                // A non-numeric value such as "abc" is still stored, with no button checked.
                uncheckAll();
            }
        } else {
            uncheckAll();
        }
        notifyFieldValueChanged();
        notifyValueChanged();
        // Only reapplies the disabled state when the field is read-only; an editable field is not
        // re-enabled here.
        if (isReadonly())
            enableDisableView(getView(), !isReadonly());
    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);
        for (LinearLayout il : itemLayouts) {
            il.setClickable(enabled);
        }
    }

    public void setReadOnlyField(boolean readOnly) {
        enableDisableView(getView(), !readOnly);
    }

    @Override
    public String getLabel() {
        // Stays null when the value is null, non-numeric or matches no item.
        String label = null;
        if (this.value != null) {
            try {
                ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(this.value));
                if (listItem != null) {
                    label = listItem.getCaption();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object oldValue) {
        this.oldValue = (String) oldValue;
    }

    @Override
    public String getReadableValue() {
        ListItem item = null;
        try {
            // Long.valueOf on a null value throws NumberFormatException, so an empty field yields
            // "" rather than failing.
            item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(value));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return item != null ? item.getCaption() : "";
    }

    public void initializeLayout() {
        container = (FlowLayout) getView().findViewById(R.id.container);
        populateItems();
        // populateItems must run first so that the map holds buttons for setValue to check.
        setValue(value);
    }

    private void populateItems() {
        try {
            container.removeAllViews();
            final List<ListItem> listItems = (ListItemDAO.getInstance().findAllLeafs(structureField.getListId()));
            for (ListItem listItem : listItems) {
                final LinearLayout listItemlayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.list_item_list_inline_radio_value, null);
                // The tag carries the item id as a string. The click handler parses it back to
                // find the button and passes it unchanged as the new value.
                listItemlayout.setTag(listItem.getId().toString());
                final RadioButton cb = (RadioButton) listItemlayout.findViewById(R.id.list_radio);
                final TextView nameTV = (TextView) listItemlayout.findViewById(R.id.name);
                final View viewColor = listItemlayout.findViewById(R.id.list_color);
                final ImageView listImg = (ImageView) listItemlayout.findViewById(R.id.list_img);

                // Taps pass through to the row listener, which alone drives the checked state
                // through setValue.
                cb.setClickable(false);
                if (listItem.isHasImage() && !TextUtils.isEmpty(listItem.getImageFile())) {
                    listImg.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).load(new File(listItem.getImageFile())).into(listImg);
                } else {
                    listImg.setVisibility(View.GONE);
                }
                nameTV.setText(listItem.getCaption());
                if (!TextUtils.isEmpty(listItem.getUrl())) {
                    nameTV.setTextColor(Color.BLUE);
                }
                if (!TextUtils.isEmpty(listItem.getColor())) {
                    // Color.parseColor throws on an unparsable string. The outer catch then stops
                    // the loop, so later items are not added.
                    viewColor.setBackgroundColor(Color.parseColor(listItem.getColor()));
                    viewColor.setVisibility(View.VISIBLE);
                } else {
                    viewColor.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                    viewColor.setVisibility(View.GONE);
                }
                listItemlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the checked row clears the value; tapping any other row selects
                        // its id.
                        if (radioButtons.get(Long.parseLong(v.getTag().toString())).isChecked()) {
                            setValue(null);
                        } else {
                            setValue(v.getTag());
                        }
                    }
                });
                itemLayouts.add(listItemlayout);
                listItemlayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Caps the caption width at the row width minus right padding, swatch
                        // width and its right margin, image width and radio width. For example,
                        // 400 - 8 - 20 - 4 - 0 - 48 = 320 px, where a GONE image measures 0.
                        int maxTxtWidth = listItemlayout.getWidth() - listItemlayout.getPaddingRight() - viewColor.getWidth() - ((LinearLayout.LayoutParams) viewColor.getLayoutParams()).rightMargin - listImg.getWidth() - cb.getWidth();
                        nameTV.setMaxWidth(maxTxtWidth);
                        listItemlayout.requestLayout();
                        // Removing the listener after the first layout pass means the cap is
                        // computed once per row.
                        listItemlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    }
                });
                container.addView(listItemlayout);
                radioButtons.put(listItem.getId(), cb);
            }
        } catch (Exception e) {
            // Any exception ends population; rows already added stay in place.
            e.printStackTrace();
        }
    }

    private void uncheckAll() {
        for (RadioButton check : radioButtons.values()) {
            check.setChecked(false);
        }
    }
}
