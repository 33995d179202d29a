/*
 * Shows one item of a stored list as an editable form field, keeping the chosen item's primary key
 * as a decimal string in value. A tap on the row or edit button opens SingleListActivity through
 * activityResultHandler. processActivityResult then takes either the picked id or a barcode scan,
 * resolves it to an item and passes it to setValue. setValue is the one place that renders the
 * row, swaps the edit and clear buttons and moves the previous value into oldValue, so every
 * change path goes through it. The listeners, the picker request and the label methods all read
 * the same value field.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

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

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class SingleListFieldView extends StructureFieldWrapper implements ActivityResultRequester {

    /**
     * Binds no views, so every view field stays null; bound instances come from the private
     * constructor through createStructureFieldWrapper.
     */
    SingleListFieldView() {
    }

    /**
     * Root list id taken from the structure field; it is the picker's root unless the field is
     * dependent and above level zero.
     */
    private Long listId;
    /**
     * Local flag changed only through setReadOnlyField; it is separate from the inherited
     * isReadonly check used at the end of setValue.
     */
    private boolean readOnly = false;

    private LinearLayout valuesLayout;
    /**
     * Null or empty means no selection; otherwise it is parsed as a list item primary key.
     */
    private String value; // single list value
    /**
     * Value held before the most recent setValue or updateInput call.
     */
    private String oldValue;
    private Button editButton;
    private ImageButton nullifyButton;

    private SingleListFieldView(Context context, StructureField structureField, ViewGroup parent, boolean largeDisplay, boolean _mainListField) {
        super(context, structureField, parent, largeDisplay);
        this.listId = structureField.getListId();
        // Views are bound only after the superclass constructor has run, since bindViews reads
        // them from getView().
        bindViews();
    }

    private void bindViews() {
        editButton = ((Button) getView().findViewById(R.id.edit));
        nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        valuesLayout = (LinearLayout) getView().findViewById(R.id.layout_values);
        valuesLayout.setOnClickListener(onValueClickListener);
        editButton.setFocusable(true);
        editButton.setOnClickListener(onValueClickListener);
        nullifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through setValue so the row is emptied and the edit button shown;
                // both notifications are sent here because setValue's empty branch sends none.
                setValue(null);
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
        // value is still null at construction, so this first call draws the empty state and leaves
        // oldValue null.
        setValue(value);

    }

    private View.OnClickListener onValueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Moves focus to the edit button by briefly allowing touch focus; a failure is
                // only logged and does not stop the picker from opening.
                editButton.requestFocus();
                editButton.setFocusableInTouchMode(true);
                editButton.requestFocusFromTouch();
                editButton.setFocusableInTouchMode(false);
            } catch (Exception e) {
                Timber.i(e);
            }
            // Without a handler the tap only moves focus.
            if (activityResultHandler != null)
                requestSingleListActivityResult();

            editButton.requestFocusFromTouch();
        }
    };

    /**
     * Makes the current value the baseline by copying it into oldValue, then notifies both value
     * and field listeners.
     */
    protected void updateInput() {
        setOldValue(value);
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    protected void requestSingleListActivityResult() {
        Intent intent = new Intent(context, SingleListActivity.class);
        // -1 stands for no selection; Long.valueOf throws NumberFormatException for null, empty or
        // non-numeric text, which leaves -1.
        long singleListId = -1;
        try {
            singleListId = Long.valueOf(value);
        } catch (NumberFormatException e) {
        }
        // Dependent fields above level zero start the picker at dependentRootId; all others,
        // including dependent fields at level 0, use listId.
        if (structureField.isDependent() && structureField.getDependentListLevel() > 0)
            intent.putExtra("root_list_id", dependentRootId);
        else
            intent.putExtra("root_list_id", listId);
        intent.putExtra("max_level", structureField.getDependentListMaxLevel());
        intent.putExtra("is_dependent_key", structureField.isDependent());
        intent.putExtra("selected_list_item_id", singleListId);
        intent.putExtra("title", structureField.getDisplayLabel());
        // The answer comes back through processActivityResult, where any code other than SCAN_CODE
        // is treated as a picker result.
        activityResultHandler.requestActivityResult(this, SINGLE_LIST_PICKER_REQUEST, intent);
    }

    @Override
    public String getLabel() {
        // Returns the item's caption, or null when value is empty or no item has that id; a
        // non-numeric value throws NumberFormatException to the caller.
        if (!TextUtils.isEmpty(value)) {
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
        // Unlike getLabel, this returns an empty string for a missing, empty or non-numeric value,
        // printing the parse failure.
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
        // Saved first, so every call shifts the current value into oldValue before it is replaced.
        setOldValue(getValue());
        this.value = (String) value;
        // Null and empty both take the empty branch; any other string is parsed as an item id.
        if (!TextUtils.isEmpty(this.value))
            try {
                Long id = Long.valueOf(this.value);
                ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(id);
                if (listItem != null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A fresh row is inflated on each call and replaces whatever valuesLayout
                    // held.
                    RelativeLayout rowView = (RelativeLayout) inflater.inflate(R.layout.list_item_list2_value, null);
                    TextView listNameTextView = (TextView) rowView.findViewById(R.id.name);
                    View listColorView = rowView.findViewById(R.id.list_color);
                    ImageView listImageView = (ImageView) rowView.findViewById(R.id.list_img);
                    listNameTextView.setText(listItem.getCaption());
                    // Items with a URL get blue caption text.
                    if(!TextUtils.isEmpty(listItem.getUrl())){
                        listNameTextView.setTextColor(Color.BLUE);
                    }

                    // The image shows only when the item is flagged as having one and names a
                    // file, which Picasso loads from disk.
                    if (listItem.isHasImage() && !TextUtils.isEmpty(listItem.getImageFile())) {
                        listImageView.setVisibility(View.VISIBLE);
                        Picasso.with(getContext()).load(new File(listItem.getImageFile())).into(listImageView);
                    } else
                        listImageView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(listItem.getColor())) {
                        listColorView.setBackgroundColor(Color.parseColor(listItem.getColor()));
                    } else
                        listColorView.setBackgroundColor(this.getContext().getResources().getColor(R.color.transparent));
                    valuesLayout.removeAllViews();
                    valuesLayout.addView(rowView);
                    valuesLayout.invalidate();

                    // With an item shown, the edit button hides and the row becomes the tap
                    // target; the clear button appears unless the local readOnly flag is set.
                    editButton.setVisibility(View.GONE);
                    if (!isReadOnly())
                        nullifyButton.setVisibility(View.VISIBLE);
                } else {
                    // An id with no matching item is drawn like an empty value but stays stored in
                    // value.
                    valuesLayout.removeAllViews();
                    valuesLayout.invalidate();
                    nullifyButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                // Any failure, such as a non-numeric id or a bad colour, falls back to the empty
                // state. The nested call takes the empty branch, so it cannot recurse further. The
                // previous selection is kept as oldValue.
                String previousValue = oldValue;
                setValue(null);
                oldValue = previousValue;

            } finally {
                // Runs for every non-empty value, even after the fallback in catch, so value
                // listeners hear of the change once; the nested null call sends nothing itself.
                notifyValueChanged();
            }
        else{
            // The empty branch sends no notification; callers that clear the field notify on their
            // own.
            valuesLayout.removeAllViews();
            valuesLayout.invalidate();
            nullifyButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        }

        // Uses the inherited read-only check; when it holds, the whole field view is disabled
        // again after each value change.
        if (isReadonly())
            enableDisableView(getView(), !isReadonly());
    }

    @Override
    public void enableDisableView(final View view, boolean enabled) {
        super.enableDisableView(view, enabled);
        // Disabling does extra work here: the clear button is hidden and the row and edit button
        // stop taking clicks. Each view is checked for null before use.
        if (!enabled) {
            if (nullifyButton != null)
                nullifyButton.setVisibility(View.GONE);
            if (valuesLayout != null)
                valuesLayout.setClickable(enabled);
            if (editButton != null)
                editButton.setClickable(enabled);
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
                        // Walks down from the matched item while it has exactly one child, ending
                        // at a leaf. Example: a scan matches item 10, whose only child is 20,
                        // whose only child 30 has none; the value becomes "30". Two or more
                        // children at any step end the walk with an error.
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
                        // setValue notifies value listeners; field listeners are notified next.
                        this.setValue(Long.toString(scannedItem.getId()));
                        notifyFieldValueChanged();
                    } else {
                        throw new RuntimeException(getContext().getString(R.string.scan_result_parsing_error));
                    }
                } catch (Exception e) {
                    // Any failure, from parsing to a missing or ambiguous item, goes to
                    // DCExceptionManager and is shown in a dialog with its message. If it happens
                    // before setValue, the value is unchanged.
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
                // A missing extra yields "-1", which setValue stores and draws as empty unless an
                // item has that id.
                setValue(String.valueOf(data.getLongExtra("selected_list_item_id", -1)));
                notifyFieldValueChanged();
            }
        }
    }

    @Override
    protected int getLayoutId(boolean largeDisplay) {
        // The same layout serves large and small displays.
        return R.layout.list_item_list2;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    private boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Needs the views bound by the full constructor. Example: readOnly false with value "7" shows
     * the clear button; readOnly true or an empty value hides it.
     */
    public void setReadOnlyField(boolean readOnly) {
        this.readOnly = readOnly;
        nullifyButton.setVisibility(readOnly || TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        editButton.setEnabled(!readOnly);
        valuesLayout.setClickable(!readOnly);
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean largeDisplay, boolean _readable_mode, Document document, Line line) {
        // Returns a new instance with its views bound and value null.
        return new SingleListFieldView(context, structureField, parent, largeDisplay, _readable_mode);
    }
}
