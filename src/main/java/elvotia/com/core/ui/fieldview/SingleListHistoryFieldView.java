/*
 * Shows one list item as a tappable text field with a colour swatch. It also offers a shortcut to
 * a single remembered default item, taken from the line's JSON default value. The chosen item's
 * primary key is kept as a decimal string in value. A tap on the text opens SingleListActivity
 * through activityResultHandler, and processActivityResult turns a picker result or a barcode scan
 * into an item id. Every change goes through setValue, which records oldValue, redraws the text,
 * swatch and clear button, refreshes the default shortcut, and lets the inherited read-only check
 * disable the view.
 */
package elvotia.com.core.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.SingleListActivity;
import elvotia.com.core.util.ZxingIntegrator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SingleListHistoryFieldView extends StructureFieldWrapper implements ActivityResultRequester {

    /**
     * Root list id, used as the picker root for fields that are not dependent.
     */
    private Long listId;
    /**
     * Local flag with no setter in this class; its one use is deciding whether setValue shows the
     * clear button.
     */
    private boolean readOnly = false;

    private TextView valueView;
    private View colorView;
    /**
     * Swatch beside the current value; colorView is the swatch beside the default item.
     */
    private View secondColorView;
    private TextView defaultValueView;
    private Button historyButton;
    /**
     * Shown in valueView whenever there is no value or no item matches the id.
     */
    private String placeholderText;
    private String value; // single list value
    private String oldValue;
    private ImageButton nullifyButton;

    /**
     * Binds no views; bound instances come from the public constructor or
     * createStructureFieldWrapper.
     */
    SingleListHistoryFieldView() {
    }

    public SingleListHistoryFieldView(Context context, StructureField structureField, ViewGroup parent, boolean largeDisplay, boolean _mainListField) {
        super(context, structureField, parent, largeDisplay);
        this.listId = structureField.getListId();
        // Read before bindViews, because bindViews calls setValue, which writes the placeholder.
        this.placeholderText = context.getString(R.string.list_edit_placeholder_text);
        bindViews();
    }

    private void bindViews() {
        valueView = ((TextView) getView().findViewById(R.id.value));
        historyButton = ((Button) getView().findViewById(R.id.history_button));
        defaultValueView = ((TextView) getView().findViewById(R.id.default_value));
        nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        colorView = getView().findViewById(R.id.list_color);
        secondColorView = getView().findViewById(R.id.list_color2);

        valueView.setFocusable(true);
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure while moving focus is swallowed, and the picker still opens when a
                // handler is set.
                try {
                    valueView.requestFocus();
                    valueView.setFocusableInTouchMode(true);
                    valueView.requestFocusFromTouch();
                    valueView.setFocusableInTouchMode(false);
                } catch (Exception e) {
                }
                if (activityResultHandler != null)
                    requestSingleListActivityResult();

                valueView.requestFocusFromTouch();
            }
        });

        nullifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies here because setValue's null branch sends nothing.
                setValue(null);
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
        // value is null at this point, so the placeholder shows and the default shortcut is set up
        // from line if it is already set.
        setValue(value);
    }

    protected void requestSingleListActivityResult() {
        Intent intent = new Intent(context, SingleListActivity.class);
        // -1 means no selection; null or non-numeric values fail to parse and keep it.
        long singleListId = -1;
        try {
            singleListId = Long.valueOf(value);
        } catch (NumberFormatException e) {
        }

        // Every dependent field, whatever its level, starts the picker at dependentRootId.
        if (structureField.isDependent())
            intent.putExtra("root_list_id", dependentRootId);
        else
            intent.putExtra("root_list_id", listId);
        intent.putExtra("max_level", structureField.getDependentListMaxLevel());
        intent.putExtra("is_dependent_key", structureField.isDependent());
        intent.putExtra("selected_list_item_id", singleListId);
        intent.putExtra("title", structureField.getDisplayLabel());
        activityResultHandler.requestActivityResult(this, SINGLE_LIST_PICKER_REQUEST, intent);
    }

    @Override
    public String getLabel() {
        // Only null counts as empty here; an empty or non-numeric string throws
        // NumberFormatException to the caller.
        if (value != null) {
            ListItem singleListItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(value));
            if (singleListItem != null) {
                return singleListItem.getCaption();
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object _value) {
        oldValue = (String) _value;
    }

    @Override
    public String getReadableValue() {
        // Returns an empty string for null, non-numeric or unknown ids, printing parse failures.
        ListItem singleListItem = null;
        try {
            singleListItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(value));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return singleListItem != null ? singleListItem.getCaption() : "";
    }

    @Override
    public void beforePersist() {
        // do nothing
    }

    @Override
    public void setValue(Object value) {
        setOldValue(getValue());
        this.value = (String) value;
        // Null takes the placeholder branch; any other string, even "", is parsed as an id. With
        // no catch, a parse or colour error propagates after the finally block has notified value
        // listeners.
        if (this.value != null)
            try {
                Long id = Long.valueOf(this.value);
                ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(id);
                if (listItem != null) {
                    // The caption replaces the placeholder; a colour shows the second swatch, and
                    // otherwise it is hidden.
                    this.valueView.setText(listItem.getCaption());

                    if (!TextUtils.isEmpty(listItem.getColor())) {
                        secondColorView.setVisibility(View.VISIBLE);
                        secondColorView.setBackgroundColor(Color.parseColor(listItem.getColor()));
                    } else secondColorView.setVisibility(View.GONE);
                    // When the local readOnly flag is set, the clear button keeps its earlier
                    // visibility.
                    if (!isReadOnly())
                        nullifyButton.setVisibility(View.VISIBLE);
                } else {
                    this.valueView.setText(placeholderText);
                    secondColorView.setVisibility(View.GONE);
                    // INVISIBLE keeps the button's space in the layout, unlike GONE used when the
                    // view is disabled.
                    nullifyButton.setVisibility(View.INVISIBLE);
                }
            } finally {
                notifyValueChanged();
            }
        else {
            this.valueView.setText(placeholderText);
            secondColorView.setVisibility(View.GONE);
            nullifyButton.setVisibility(View.INVISIBLE);
        }

        // The shortcut is rebuilt on every setValue, so it follows the line's current default
        // value.
        if (historyButton != null && defaultValueView != null)
            if (line != null && !TextUtils.isEmpty(line.getDefaultValue())) {
                try {
                    // The default is a JSON array of item ids, and only a one-element array shows
                    // the shortcut. Example: "[42]" with item 42 present shows its caption and
                    // colour, and a tap stores "42". Other lengths or an unknown id leave the
                    // button and label as they were.
                    JSONArray defaultValuesArray = new JSONArray(line.getDefaultValue());
                    if (defaultValuesArray.length() == 1) {
                        // A non-numeric element raises JSONException, which is printed below.
                        final Long listItemId = defaultValuesArray.getLong(0);
                        final ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                        if (listItem != null) {
                            historyButton.setVisibility(View.VISIBLE);
                            historyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // setValue sends notifyValueChanged only, so the field
                                    // listeners are notified here.
                                    setValue(listItemId.toString());
                                    notifyFieldValueChanged();
                                }
                            });
                            defaultValueView.setVisibility(View.VISIBLE);
                            defaultValueView.setText(listItem.getCaption());
                            if (!TextUtils.isEmpty(listItem.getColor())) {
                                colorView.setVisibility(View.VISIBLE);
                                colorView.setBackgroundColor(Color.parseColor(listItem.getColor()));
                            } else colorView.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // No line or an empty default hides both the button and the default label.
                historyButton.setVisibility(View.GONE);
                defaultValueView.setVisibility(View.GONE);
            }


        // Uses the inherited read-only check; when it holds, the whole view is disabled again
        // after each change.
        if (isReadonly())
            enableDisableView(getView(), !isReadonly());
    }


    @Override
    public void enableDisableView(final View view, boolean enabled) {
        super.enableDisableView(view, enabled);
        // Disabling only hides the clear button here; clickability is left to the superclass.
        if (!enabled) {
            if (nullifyButton != null)
                nullifyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SingleListFieldView", "processActivityResult: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // Cancelled or failed results are ignored and the value stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            // request code of a barcode scan
            if (requestCode == SCAN_CODE) {
                IntentResult scanResult = null;
                try {
                    scanResult = ZxingIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        String scannedValue = scanResult.getContents();
                        // The scanned text is matched as a caption within the field's list at its
                        // configured level.
                        ListItem scannedItem = ListItemDAO.getInstance().findByRootCaptionAndLevel(this.getStructureField().getListId(), scannedValue, this.getStructureField().getListLevel());
                        if (scannedItem == null) {
                            throw new RuntimeException(getContext().getString(R.string.scanned_item_not_found, scannedValue));
                        }
                        // Descends while the item has exactly one child. Example: a scan matches
                        // item 5 whose only child 8 has none, so the value becomes "8"; two or
                        // more children stop with an error.
                        for (boolean itemHasChild = true; itemHasChild; ) {
                            List<ListItem> children = ListItemDAO.getInstance().getDirectChildren(scannedItem.getId());
                            if (children.isEmpty()) {
                                itemHasChild = false;
                            } else {
                                if (children.size() != 1) {
                                    throw new RuntimeException(getContext().getString(R.string.scan_error_too_many_children, children.size(), scannedValue));
                                }
                                scannedItem = children.get(0);
                                itemHasChild = true;
                            }
                        }
                        this.setValue(Long.toString(scannedItem.getId()));
                        notifyFieldValueChanged();
                    } else {
                        throw new RuntimeException(getContext().getString(R.string.scan_result_parsing_error));
                    }
                } catch (Exception e) {
                    // Any failure is sent to DCExceptionManager and shown to the user with its
                    // message; failures before setValue leave the value unchanged.
                    DCExceptionManager.exception(e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
                    builder.setMessage(e.getMessage())
                            .setIcon(new IconDrawable(context, FontAwesomeIcons.fa_question_circle)
                                    .colorRes(R.color.app_icon_color)
                                    .actionBarSize())
                            .setTitle(R.string.scan_error)
                            .setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } else {
                // Any other code is a picker result; a missing extra yields "-1", which is drawn
                // as the placeholder unless an item has that id.
                setValue(String.valueOf(data.getLongExtra("selected_list_item_id", -1)));
                notifyFieldValueChanged();
            }
        }
    }

    @Override
    protected int getLayoutId(boolean largeDisplay) {
        // Grid layout for large displays, list layout otherwise.
        return largeDisplay ? R.layout.grid_item_list : R.layout.list_item_list;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    private boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean largeDisplay, boolean _readable_mode, Document document, Line line) {
        // Returns a new instance with its views bound and the placeholder shown.
        return new SingleListHistoryFieldView(context, structureField, parent, largeDisplay, _readable_mode);
    }
}
