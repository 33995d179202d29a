/*
 * Shows a single list item value in a document field and lets the user change it, either through
 * SingleListActivity or from a scan result. The constructor resolves listId by following dependent
 * field ids until a field with a list id turns up, then wires the value area, the edit button and
 * the clear button. The value is the item's id as a string; setValue stores it at once and redraws
 * the row on the UI thread. Clicks launch the picker through the activity result handler, and
 * processActivityResult turns the picked or scanned item back into a value and notifies listeners.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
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
import com.elvotia.core.data.dao.StructureFieldDAO;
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
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Single list field view
 *
 */


public class SingleListFieldView extends StructureFieldWrapper implements ActivityResultRequester {

    /**
     * Selected item id as a decimal string, or null or empty for no value; getLabel and
     * launchListActivity parse it with Long.valueOf.
     */
    private String valueId;
    private LinearLayout valuesLayout;
    private Button editButton;
    private ImageButton nullifyButton;
    /**
     * Set by setReadOnlyField; while a value is shown, setValue reads it to hide the clear button
     * and make the edit button invisible.
     */
    private boolean readOnly = false;
    /**
     * Value before the latest setValue call, returned by getOldValue.
     */
    private String previousValue;

    /**
     * Root list used to check for selectable children, to resolve scans, and as the picker root
     * for fields that are not dependent.
     */
    private Long listId;


    /**
     * Builds no views; createStructureFieldWrapper returns fully built instances through the
     * private constructor.
     */
    public SingleListFieldView() {
    }

    private SingleListFieldView(Context context, StructureField structureField, ViewGroup parent, boolean displayInGrid){

        super(context,structureField,parent,displayInGrid);

        int i = 0;

        // Follows the dependent-field chain until a field carries a list id. A field with neither
        // id makes no progress, so the counter caps the loop: i++ > 100 first holds when i is 101,
        // after 102 passes, and listId is then left null.
        while (listId == null) {

            if (structureField.getListId() != null) {

                listId = structureField.getListId();

            } else if (structureField.getDependentFieldId() != null) {

                structureField = StructureFieldDAO.getInstance().findByPrimaryKey(structureField.getDependentFieldId());
            }

            if (i++ > 100) {
                break;
            }
        }

        nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        valuesLayout = (LinearLayout) getView().findViewById(R.id.layout_values);
        // clickListener is a field initializer, which runs before this constructor body, so it is
        // already set here.
        valuesLayout.setOnClickListener(clickListener);
        editButton = (Button) getView().findViewById(R.id.edit);
        editButton.setFocusable(true);
        editButton.setOnClickListener(clickListener);
        // Clearing sets a null value and then fires both change notifications.
        nullifyButton.setOnClickListener(v -> {
            setValue(null);
            notifyValueChanged();
            notifyFieldValueChanged();
        });

        // Renders whatever valueId holds at this point; with no value, that is the empty state
        // showing only the edit button.
        setValue(valueId);
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                             StructureField structureField, ViewGroup container,
                                                             boolean displayInGrid, boolean displayDependencyStatus, Document rootStruct,
                                                             Line parentLine) {
        return new SingleListFieldView(context, structureField, container, displayInGrid);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_list;
    }

    @Override
    public int getLayoutId(boolean displayInGrid) {
        return R.layout.list_item_list2;
    }

    @Override
    public String getLabel() {

        String label = null;

        if(valueId != null){

            // A non-numeric id makes Long.valueOf throw NumberFormatException, and an id with no
            // matching row yields a null label.
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(valueId));

            if(item != null){
                label = item.getCaption();
            }
        }

        return label;
    }

    @Override
    public String getValue() {
        return valueId;
    }

    @Override
    public void setValue(Object value) {

        // Captured before valueId is overwritten so that getOldValue reports it.
        previousValue = getValue();

        // The cast accepts only a String or null. valueId changes at once, while the redraw below
        // is queued on the UI thread, or run immediately when already on it.
        valueId = (String) value;

        ((Activity)context).runOnUiThread(() -> {
            // Empty state: no row and no clear button, and the edit button is visible whatever
            // readOnly says.
            if (TextUtils.isEmpty(valueId)) {
                valuesLayout.removeAllViews();
                valuesLayout.invalidate();
                nullifyButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            } else {
                try {
                    Long longValue = Long.valueOf(valueId);
                    ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(longValue);

                    if (listItem != null) {
                        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        RelativeLayout valueLayout = (RelativeLayout)inflater.inflate(R.layout.list_item_list2_value, null);
                        TextView name = (TextView)valueLayout.findViewById(R.id.name);
                        View colorView = valueLayout.findViewById(R.id.list_color);
                        ImageView imageView = (ImageView)valueLayout.findViewById(R.id.list_img);

                        String caption = listItem.getCaption();

                        // Hidden items show a fixed unreadable label instead of their caption, and
                        // items with a URL get blue text.
                        name.setText(listItem.isHidden()?context.getString(R.string.field_list_item_unreadable):caption);
                        if(!TextUtils.isEmpty(listItem.getUrl())){
                            name.setTextColor(Color.BLUE);
                        }

                        if(listItem.isHasImage() && !TextUtils.isEmpty(listItem.getImageFile())){
                            imageView.setVisibility(View.VISIBLE);
                            Picasso.with(getContext()).load(listItem.getImageFile()).into(imageView);
                        }else{
                            imageView.setVisibility(View.GONE);
                        }

                        if(!TextUtils.isEmpty(listItem.getColor())){
                            // A malformed colour makes parseColor throw. The catch below then
                            // logs it and keeps the value.
                            colorView.setBackgroundColor(Color.parseColor(listItem.getColor()));
                        }else{
                            colorView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                        }


                        valuesLayout.removeAllViews();

                        valuesLayout.addView(valueLayout);
                        valuesLayout.invalidate();

                        // Read-only keeps the edit button's space but hides it, and removes the
                        // clear button.
                        editButton.setVisibility(readOnly? View.INVISIBLE : View.VISIBLE);
                        nullifyButton.setVisibility(readOnly? View.GONE : View.VISIBLE);
                    } else {
                        valuesLayout.removeAllViews();
                        valuesLayout.invalidate();
                        nullifyButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Parse and lookup failures are logged and not rethrown; notifyValueChanged
                    // still runs in finally, but only for non-empty values.
                    Timber.e(e);
                } finally {
                    notifyValueChanged();

                }
            }
            // Runs for every value, empty or not.
            switchViewToEditable();
        });
    }

    @Override
    public void beforePersist() {}

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Moves focus onto the edit button even in touch mode, then turns touch-mode
            // focusability back off; any failure here is only logged.
            try {
                editButton.requestFocus();
                editButton.setFocusableInTouchMode(true);
                editButton.requestFocusFromTouch();
                editButton.setFocusableInTouchMode(false);
            } catch (Exception e) {
                Timber.i(e);
            }          if (activityResultHandler != null) {
                // Without a result handler, a click only moves focus.
                launchListActivity(SingleListFieldView.this);
            }
            editButton.requestFocusFromTouch();
        }
    };

    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);

        // Disabled when the root list has no children to pick from or when the view is disabled.
        // Here the clear button is only ever hidden, never shown, while the value area and edit
        // button follow the flag both ways.
        boolean disabled = ListItemDAO.getInstance().hasDirectChildren(listId) == false || !enabled;
        if(disabled && nullifyButton != null){
            nullifyButton.setVisibility(disabled? View.GONE : View.VISIBLE);
        }
        if(valuesLayout != null){
            valuesLayout.setClickable(!disabled);
        }

        if(editButton != null){
            editButton.setEnabled(!disabled);
        }
    }

    /**
     * Needs the views built by the private constructor. It sets the clear button's visibility
     * directly, whether or not a value is set; the next setValue redraw recomputes it.
     */
    public void setReadOnlyField(boolean readOnly){
        this.readOnly = readOnly;
        nullifyButton.setVisibility(readOnly? View.GONE : View.VISIBLE);
        editButton.setEnabled(!readOnly);
        valuesLayout.setClickable(!readOnly);
    }

    @Override
    public String getOldValue() {
        return previousValue;
    }

    /**
     * Builds the picker intent from this field and hands it to the result handler with
     * SINGLE_LIST_PICKER_REQUEST; the answer comes back through processActivityResult.
     */
    private static void launchListActivity(SingleListFieldView activity) {

        Intent intent = new Intent(activity.context, SingleListActivity.class);

        long selectedListItemId;

        // A null or non-numeric value makes Long.valueOf throw NumberFormatException, and -1 then
        // tells the picker there is no selection.
        try {
            selectedListItemId = Long.valueOf(activity.valueId);

        } catch (NumberFormatException nfe) {
            Timber.d(nfe,"NumberFormatException while requestSingleListActivityResult");
            selectedListItemId = -1L;
        }

        // A dependent field with a positive dependent list level starts at dependentRootId; every
        // other field starts at its resolved listId.
        if (activity.structureField.isDependent() && activity.structureField.getDependentListLevel() > 0) {

            // dependant structure
            intent.putExtra(SingleListActivity.ROOT_LIST_ID_KEY, activity.dependentRootId);
        } else {

            intent.putExtra(SingleListActivity.ROOT_LIST_ID_KEY, activity.listId);
        }

        // The max level and dependent flag set the picker's descent rules, and the display label
        // becomes its title.
        intent.putExtra(SingleListActivity.MAX_LEVEL_KEY, activity.structureField.getDependentListMaxLevel());
        intent.putExtra(SingleListActivity.IS_DEPENDENT_KEY, activity.structureField.isDependent());
        intent.putExtra(SingleListActivity.SELECTED_LIST_ITEM_ID_KEY, selectedListItemId);
        intent.putExtra("title", activity.structureField.getDisplayLabel());
        activity.activityResultHandler.requestActivityResult(activity, ActivityResultRequester.SINGLE_LIST_PICKER_REQUEST, intent);
    }




    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // Results other than RESULT_OK are ignored. A scan is matched by caption under listId,
            // and a null parse or no match throws, which ends in the error dialog.
            if(requestCode == ZxingIntegrator.REQUEST_CODE) {
                try {
                    IntentResult intentResult = ZxingIntegrator.parseActivityResult(requestCode,resultCode,data);
                    if (intentResult == null) {
                        throw new RuntimeException(getContext().getString(R.string.scan_result_parsing_error));
                    }
                    String resultValue = intentResult.getContents();
                    // Find item for root
                    ListItem listItem = ListItemDAO.getInstance().findByRootCaptionAndLevel(listId, resultValue);
                    if(listItem == null){
                        throw new RuntimeException(getContext().getString(R.string.scanned_item_not_found, resultValue));
                    }else{
                        boolean find = true;
                        // Descends from the match while exactly one child exists, so a scanned
                        // code lands on a leaf. Example: a match with one child, which has one
                        // leaf child, ends on that leaf; two children at any step fail with the
                        // child count in the message.
                        while (find){
                            List<ListItem> childenItems = ListItemDAO.getInstance().getDirectChildren(listItem.getId());
                            if(childenItems.isEmpty()){
                                find = false;
                            }else if(childenItems.size()==1){
                                listItem = childenItems.get(0);
                            }else{
                                throw new RuntimeException(getContext().getString(R.string.scan_error_too_many_children, childenItems.size(), resultValue));
                            }
                        }
                        setValue(Long.toString(listItem.getId()));
                        this.notifyFieldValueChanged();
                    }

                }catch (Exception e){
                    // Any exception in the scan path, including one from the DAO, is logged and
                    // shown in a dialog with its message.
                    Timber.e(e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppThemeAlertDialog).setMessage(e.getMessage())
                            .setIcon(new IconDrawable(context,MaterialIcons.md_help).colorRes(R.color.app_icon_color).actionBarSize())
                            .setTitle(R.string.scan_error)
                            .setNeutralButton(context.getResources().getString(R.string.ok),(dialog, which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }

            }else {
                // Any other request code is handled as the list picker. A missing extra gives the
                // string -1, which setValue then looks up like any other id.
                setValue(String.valueOf(data.getLongExtra(SingleListActivity.SELECTED_LIST_ITEM_ID_KEY, -1L)));
                this.notifyFieldValueChanged();
            }
        }

    }
}
