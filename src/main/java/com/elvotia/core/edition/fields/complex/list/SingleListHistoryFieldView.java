/*
 * Edits a form field that holds one list item, stored as the item id in a decimal string. The
 * public no-argument instance serves as a factory: createStructureFieldWrapper calls the private
 * constructor, which binds the views and renders the empty value through setValue. A new value
 * arrives through processActivityResult, either from the picker started by openListPicker or from
 * a barcode scan matched against list captions. setValue records oldValue, stores the id and then,
 * on the UI thread, redraws the caption, color swatch, clear button and a button offering the
 * line's default item.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.complex.ZxingIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class SingleListHistoryFieldView extends StructureFieldWrapper implements ActivityResultRequester {

    /**
     * Item id as a decimal string; null or empty means no selection.
     */
    private String value;
    /**
     * The value held before the latest setValue call, returned by getOldValue.
     */
    private String oldValue;
    /**
     * Root of the picker tree for fields that are not dependent.
     */
    private Long rootListId;
    TextView valueView;
    private Button historyButton;
    private TextView defaultValueView;
    private String placeholderText;

    @Override
    public String getLabel() {
        // Gives the item caption, the unreadable-item text when the item is hidden, or null when
        // nothing is selected or no item has that id.
        if (value != null) {
            ListItem root = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(value));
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

    private View listColor;
    private View listColorSecondary;

    /**
     * Builds an instance without views; createStructureFieldWrapper on it creates the working
     * field.
     */
    public SingleListHistoryFieldView() {

    }

    private ImageButton nullifyButton;

    private SingleListHistoryFieldView(Context context, StructureField structureField, ViewGroup parent, final boolean isGridDisplay) {
        super(context, structureField, parent, isGridDisplay);
        this.rootListId = structureField.getListId();

        placeholderText = context.getString(R.string.list_edit_placeholder_text);
        valueView = (TextView) getView().findViewById(R.id.value);
        historyButton = (Button) getView().findViewById(R.id.history_button);
        nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        defaultValueView = (TextView) getView().findViewById(R.id.default_value);
        listColor = getView().findViewById(R.id.list_color);
        listColorSecondary = getView().findViewById(R.id.list_color2);

        valueView.setFocusable(true);
        valueView.setOnClickListener(new HistoryFocusClickListener(this));
        nullifyButton.setOnClickListener(new HistoryClearClickListener(this));
        // value is still null here, so this renders the placeholder, hides the clear button and
        // sets oldValue to null.
        setValue(value);

    }

    /**
     * Starts the picker with the extra keys SingleListFragment reads, plus the current id and the
     * field label. A null or non-numeric value fails Long.valueOf and is sent as -1. Dependent
     * fields root the picker at dependentRootId instead of the field's own list, and the answer
     * returns to processActivityResult under SINGLE_LIST_PICKER_REQUEST.
     */
    static void openListPicker(SingleListHistoryFieldView fieldView) {
        Intent intent = new Intent(fieldView.context, SingleListActivity.class);

        long selectedListItemId = -1L;
        try {
            selectedListItemId = Long.valueOf(fieldView.value);
        } catch (NumberFormatException ignored) {
        }

        if (fieldView.structureField.isDependent()) {
            intent.putExtra(SingleListFragment.ROOT_LIST_ID_KEY, fieldView.dependentRootId);
        } else {
            intent.putExtra(SingleListFragment.ROOT_LIST_ID_KEY, fieldView.rootListId);
        }
        intent.putExtra(SingleListFragment.MAX_LEVEL_KEY, fieldView.structureField.getDependentListMaxLevel());
        intent.putExtra(SingleListFragment.IS_DEPENDENT_KEY, fieldView.structureField.isDependent());
        intent.putExtra("selected_list_item_id", selectedListItemId);
        intent.putExtra("title", fieldView.structureField.getDisplayLabel());

        fieldView.activityResultHandler.requestActivityResult(fieldView, ActivityResultRequester.SINGLE_LIST_PICKER_REQUEST, intent);
    }

    /**
     * Returns false for every field, so setValue shows the clear button whenever the stored id
     * resolves to an item.
     */
    static boolean isReadOnly(SingleListHistoryFieldView fieldView) {
        return false;
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
                                                             ViewGroup parent, boolean isGridDisplay, boolean isSummary, Document document, Line line) {
        return new SingleListHistoryFieldView(context, structureField, parent, isGridDisplay);
    }

    /**
     * Results other than RESULT_OK are ignored. A scan result is handled in place; any other
     * request code is read as a picker result.
     */
    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ZxingIntegrator.REQUEST_CODE) {
                String itemName = null;
                try {
                    IntentResult result = ZxingIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        itemName = result.getContents();
                    } else {
                        throw new RuntimeException(getContext().getString(R.string.scan_result_parsing_error));
                    }

                    // The scanned text is matched as a caption under the field's list; from the
                    // match the loop walks down while each item has exactly one child and stops at
                    // an item with none. A match A whose only child B has no children stores B's
                    // id; if A had three children the scan fails with a message naming the count
                    // 3.
                    AbstractModel model = ListItemDAO.getInstance().findByRootCaptionAndLevel(getStructureField().getListId(), itemName);
                    if (model != null) {

                        boolean found = false;
                        do {
                            final List<ListItem> children = ListItemDAO.getInstance().getDirectChildren(model.getId());
                            if (!children.isEmpty()) {
                                if (children.size() == 1) {
                                    model = children.get(0);
                                    found = true;
                                } else {
                                    throw new RuntimeException(getContext().getString(R.string.scan_error_too_many_children, children.size(), itemName));
                                }
                            } else {
                                found = false;
                            }
                        } while (found);

                        setValue(Long.toString(model.getId()));
                        notifyFieldValueChanged();
                    } else {
                        throw new RuntimeException(getContext().getString(R.string.scanned_item_not_found, itemName));
                    }

                } catch (Exception e) {
                    // Every failure in the scan path, including a missing scan result or an
                    // unknown caption, leaves the value unchanged and shows the exception message
                    // in a dialog.
                    Timber.d(e);
                    AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                            .setMessage(e.getMessage())
                            .setIcon(
                                    new IconDrawable(context, MaterialIcons.md_help)
                                            .colorRes(R.color.app_icon_color)
                                            .actionBarSize())
                            .setTitle(R.string.scan_error)
                            .setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            } else {
                // Without the extra the value becomes "-1", which displays the placeholder unless
                // an item with id -1 exists.
                final long selectedListItemId = data.getLongExtra("selected_list_item_id", -1L);
                setValue(String.valueOf(selectedListItemId));
                // setValue does not call notifyFieldValueChanged itself, so each result path calls
                // it after storing the new id.
                notifyFieldValueChanged();
            }
        }
    }

    /**
     * oldValue is read before the assignment so getOldValue reports the previous id. The redraw is
     * posted with runOnUiThread, so context must be an Activity, and it reads the value field when
     * it runs rather than this argument.
     */
    @Override
    public void setValue(Object value) {
        oldValue = getValue();
        this.value = (String) value;

        ((Activity) context).runOnUiThread(new HistoryItemHolder() {
            @Override
            public void run() {
                // An id whose item exists shows its caption, or the unreadable text for hidden
                // items, plus the item's color in the secondary swatch.
                if (!TextUtils.isEmpty(SingleListHistoryFieldView.this.value)) {
                    String label;
                    try {
                        Long listItemId = Long.valueOf(SingleListHistoryFieldView.this.value);
                        ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                        // An id with no stored item shows the placeholder, as an empty value does.
                        if (listItem != null) {
                            label = listItem.getCaption();
                            if (listItem.isHidden()) {
                                label = context.getString(R.string.field_list_item_unreadable);
                            }
                            valueView.setText(label);
                            if (!TextUtils.isEmpty(listItem.getColor())) {
                                listColorSecondary.setVisibility(View.VISIBLE);
                                listColorSecondary.setBackgroundColor(Color.parseColor(listItem.getColor()));
                            } else {
                                listColorSecondary.setVisibility(View.GONE);
                            }
                            if (!isReadOnly(SingleListHistoryFieldView.this)) {
                                nullifyButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            valueView.setText(placeholderText);
                            listColorSecondary.setVisibility(View.GONE);
                            nullifyButton.setVisibility(View.INVISIBLE);
                        }
                    } finally {
                        // notifyValueChanged runs for every non-empty value even if the lookup
                        // throws, but is not called when the value is empty.
                        SingleListHistoryFieldView.this.notifyValueChanged();
                    }
                } else {
                    valueView.setText(placeholderText);
                    listColorSecondary.setVisibility(View.GONE);
                    nullifyButton.setVisibility(View.INVISIBLE);
                }
                // The default-value block runs only when the layout holds both views. The line's
                // default is a JSON array of ids and is offered only when it has exactly one entry
                // that resolves to an item: for "[42]" with item 42 present, the button and
                // caption for 42 are shown, while "[1,2]" or an unknown id leaves the button
                // enabled with its visibility unchanged. Malformed JSON is only logged.
                if (historyButton != null && defaultValueView != null) {
                    historyButton.setEnabled(true);
                    if (line != null && !TextUtils.isEmpty(line.getDefaultValue())) {
                        try {
                            JSONArray defaultListItemIdArray = new JSONArray(line.getDefaultValue());
                            if (defaultListItemIdArray.length() == 1) {
                                final Long defaultValueListItemId = defaultListItemIdArray.getLong(0);
                                final ListItem defaultListItem = ListItemDAO.getInstance()
                                        .findByPrimaryKey(defaultValueListItemId);
                                if (defaultListItem != null) {
                                    historyButton.setVisibility(View.VISIBLE);
                                    historyButton.setOnClickListener(new HistoryItemClickListener(this, defaultValueListItemId));

                                    defaultValueView.setVisibility(View.VISIBLE);
                                    String label = defaultListItem.getCaption();
                                    if (defaultListItem.isHidden()) {
                                        label = context.getString(R.string.field_list_item_unreadable);
                                    }
                                    defaultValueView.setText(label);

                                    if (!TextUtils.isEmpty(defaultListItem.getColor())) {
                                        listColor.setVisibility(View.VISIBLE);
                                        listColor.setBackgroundColor(Color.parseColor(defaultListItem.getColor()));
                                    } else {
                                        listColor.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Timber.i(e);
                        }

                    } else {
                        // Without a default value the button is disabled and the default caption
                        // and swatch are hidden.
                        historyButton.setEnabled(false);
                        listColor.setVisibility(View.GONE);
                        defaultValueView.setVisibility(View.GONE);
                    }
                }

                // switchViewToEditable runs after every redraw, whatever the value.
                switchViewToEditable();
            }

        });
    }

    /**
     * The view update that setValue posts; its default-value button sets the field through
     * {@link HistoryItemClickListener}.
     */
    abstract class HistoryItemHolder implements Runnable {
        /**
         * Inside setValue's Runnable, this is the holder, which is what gets passed to
         * HistoryItemClickListener; this field gives access to the enclosing field view from it.
         */
        final SingleListHistoryFieldView fieldView = SingleListHistoryFieldView.this;
    }

    @Override
    public void enableDisableView(View v, boolean enabled) {
        // Disabling hides the clear button; enabling leaves it hidden until the next setValue
        // shows it for a resolved item.
        super.enableDisableView(v, enabled);
        if (!enabled && nullifyButton != null) {
            nullifyButton.setVisibility(View.GONE);
        }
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
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    @Override
    public int getLayoutId(boolean isGridDisplay) {
        return isGridDisplay ? R.layout.grid_item_list : R.layout.list_item_list;
    }

    /**
     * Nothing to prepare, as the value is already kept as the id string.
     */
    @Override
    public void beforePersist() {

    }

}
