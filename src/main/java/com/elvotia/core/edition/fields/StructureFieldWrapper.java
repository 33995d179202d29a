package com.elvotia.core.edition.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.basic.textual.NumberFieldView;
import com.elvotia.core.edition.fields.complex.ZxingIntegrator;
import com.elvotia.core.settings.AutofillActivity;
import com.google.zxing.integration.android.IntentResult;

/**
 * Abstract super class for structure fields wrappers views
 *
 */
public abstract class StructureFieldWrapper implements ActivityResultRequester {
    /**
     * Inflated lazily by getView and cached. clearView drops it so that the next getView inflates
     * again.
     */
    protected View view;
    public StructureField structureField;
    /**
     * The {@link ViewGroup} used as parent when inflating the view
     */
    private ViewGroup parentGroup;
    public Context context;
    /**
     * The image button used to scan the field, non final because null depending of the field type
     */
    private ImageButton scanButton;
    /**
     * Set through setLine. Null when the field is not tied to a line.
     */
    public Line line = null;
    /**
     * The handler to use to get {@link Activity} results.
     * May be null when the context is not an {@link ActivityResultHandler}.
     */
    public ActivityResultHandler activityResultHandler;
    /**
     * The name view
     */
    private TextView nameView;
    /**
     * Whether the field is editable
     */
    private boolean editable;
    /**
     * Whether the field is visible
     */
    private boolean visible;
    /**
     * Whether the field is required
     */
    private boolean required;
    /**
     * The field header
     */
    private View headerView;

    /**
     * Second required flag. hide clears it and display sets it, so a hidden field is never
     * reported required, whatever its configuration.
     */
    private boolean requiredForSubmit;

    /**
     * The listener to the value changes to notify
     */
    private StructureFieldWrapperListener viewListener;
    /**
     * The listener to the value changes, in a completion context
     */
    private SFWrapperOnChangeListener onChangeListener;

    /**
     * Stores the id of the root field of the list item when this field is part of a list item
     */
    protected Long dependentRootId = -1l;

    /**
     * The name of the field (label)
     */
    private String name;

    /**
     * Set once setAccessRightsConditioned has run and never cleared here.
     */
    protected boolean accessRightsInit = false;

    /**
     * Written by isValid only when validation fails. A later successful validation does not reset
     * it.
     */
    protected String errorMessage;

    /**
     * The display mode to use for this field
     */
    protected boolean isGridMode;

    /**
     * When true, isEditable returns false whatever the editable flag holds.
     */
    private boolean forceReadOnly;

    /**
     * Empty constructor
     */
    public StructureFieldWrapper() {
    }

    /**
     * Constructor
     *
     * @param context          helps to find the layouts from resources
     * @param structureField   the business object with the business data
     * @param parentViewGroup  the view root parent
     * @param isGridMode       is the field displayed into a grid layout
     */
    public StructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentViewGroup, boolean isGridMode) {
        this.context = context;
        this.structureField = structureField;
        this.parentGroup = parentViewGroup;
        this.isGridMode = isGridMode;
        // Access flags start from the field defaults until setAccessRightsConditioned overrides
        // them. requiredForSubmit starts equal to required.
        this.editable = structureField.isEditableByDefault();
        this.visible = structureField.isActiveByDefault();
        this.required = structureField.isRequiredByDefault();
        this.requiredForSubmit = structureField.isRequiredByDefault();
    }

    /**
     * Clears the existing view (remove any stored reference)
     */
    protected void clearView() {
        view = null;
        nameView = null;
    }

    /**
     * Make the field view visible and clickable.
     *
     * @param id field structure Id.
     */
    public void display(Long id) {
        // getView forces inflation, so display works even if the view was never requested before.
        View viewField = getView();
        viewField.setVisibility(View.VISIBLE);
        // Showing the field makes its configured requirement count again.
        setRequiredForSubmit(Boolean.TRUE);
    }

    /**
     * Enables or disables the scan button and changes the label color accordingly.
     *
     * @param viewField the view to enable or disable
     * @param enable    true if enabled, false if disabled
     */
    public void enableDisableView(View viewField, boolean enable) {
        // scanButton is only assigned once getView has run. Before that, only the label is
        // affected.
        if (scanButton != null) {
            scanButton.setEnabled(enable);
            scanButton.setClickable(enable);
        }
        // Changes the color of the label
        if (findNameView() != null) {
            // Grey label for disabled fields, black label for enabled ones.
            int labelColorId = enable ? R.color.da_text_black : R.color.da_text_disabled;
            findNameView().setTextColor(getContext().getResources().getColor(labelColorId));
        }
    }

    /**
     * Gets the context linked to the view
     *
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the displayed value
     *
     * @return the stored value
     */
    public abstract String getValue();

    /**
     * Gets the view linked to the wrapper. Uses caching
     *
     * @return the cached view or a new one
     */
    public View getView() {
        // Inflation happens once. Later calls reuse the cached view but still redo the scan button
        // setup below.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutId = getLayoutId(isGridMode);
            view = layoutInflater.inflate(layoutId, parentGroup, false);
            // On autofill screens, only fields flagged for autofill look enabled.
            if (context instanceof AutofillActivity) {
                enableDisableView(view, getStructureField().isAutoFill());
            }
            View iconTip=view.findViewById(R.id.button_tooltip);
            if(iconTip!=null){
                //In the case of a grid cell, the label is hidden except for its tooltip.
                View labelElement=view.findViewById(R.id.label_layout);
                // Grid cells hide the label layout, while the tooltip icon keeps its own
                // visibility.
                if(labelElement!=null)
                    labelElement.setVisibility(isGridMode?View.GONE:View.VISIBLE);

                // With a non-empty tooltip, clicking the label opens it. Without one, the icon is
                // hidden.
                if(structureField.getTooltip()!=null && structureField.getTooltip().length()!=0) {
                    if(labelElement!=null)
                        labelElement.setOnClickListener(new TooltipClickListener(this));
                }

                else
                    iconTip.setVisibility(View.GONE);
            }

        }

        // Adds click listener on barcode replacer
        scanButton = (ImageButton) view.findViewById(R.id.scan_button);
        // Runs on every getView call, so the listener is set again each time. onScannableField
        // always runs before the listener is attached.
        if (scanButton != null) {
            // For certain fields, a button launches a scan. It is hidden in case it is not used
            if (structureField.isScannable()) {
                onScannableField(view);
                scanButton.setOnClickListener(new BarcodeClickListener(this));
            } else {
                scanButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * <p>Get the layout Id used to display the wrapper content
     * This method has to be overridden to take into account the difference between the different layout used for grids or not</p>
     *
     * @return the layout id
     */
    public abstract int getLayoutId(boolean isGridMode);

    /**
     * Hide the field view and make it unclickable
     */
    public void hide() {
        // Also drops the required-for-submit flag, so a hidden required field passes isValid.
        View viewField = getView();
        viewField.setVisibility(View.GONE);
        setRequiredForSubmit(Boolean.FALSE);
    }

    public boolean isEditable() {
        // Forced read-only wins over the configured editable flag.
        return !forceReadOnly && editable;
    }

    /**
     * A field is considered required if it is required from config and required for submit.
     *
     * @return true if required, false otherwise.
     */
    public boolean isRequired() {
        // Both flags must be true. hide clears the second one and display restores it.
        return requiredForSubmit && required;
    }

    /**
     * Validates the field.
     * Default behavior fails if the field is required and is empty.
     *
     * @return true if the value validates the field, false otherwise. Also returns true if the field is not editable
     */
    public boolean isValid() {
        // Read-only fields, including forced read-only ones, always pass without an error message
        // being set.
        if (!isEditable()) {
            return true;
        }

        // Applies number rules if any
        boolean isValid;
        boolean isNumber = this instanceof NumberFieldView;
        if (isNumber) {
            // Required And Empty -> !valid
            // Required And Not-empty -> valid
            // Not-required and empty -> valid
            // Not-required and not-empty -> validate-value -> valid | !valid
            if (isRequired() && TextUtils.isEmpty(getValue())) {
                isValid = false;
            } else if (!TextUtils.isEmpty(getValue())) {
                // Only non-empty values reach the number rules. The error text read below comes
                // from this number field's edit view.
                isValid = ((NumberFieldView) this).validateNumber(getValue());
            } else {
                isValid = true;
            }
        } else {
            // Not-required -> valid
            // Not-empty -> valid
            // Required and empty -> invalid
            if (!isRequired() || isRequired() && !TextUtils.isEmpty(getValue()) || !TextUtils.isEmpty(getValue())) {
                // The condition amounts to: not required, or value not empty.
                isValid = true;
            } else {
                isValid = false;
            }
        }
        if (!isValid) {
            // A non-empty number reuses the edit view's own error text. In every other case, the
            // generic required message is used.
            if (isNumber && !TextUtils.isEmpty(getValue()) && !TextUtils.isEmpty(((NumberFieldView) this).getEdit().getError())) {
                this.errorMessage = ((NumberFieldView) this).getEdit().getError().toString();
            } else {
                // The format string receives the display label as its only argument.
                errorMessage = String.format(context.getString(R.string.validation_obligatory_error_msg), structureField.getDisplayLabel());
            }
        }
        return isValid;
    }

    /**
     * Checks the field validation and mark it
     * The mark is set on the UI Thread
     *
     * @return true if the value validates the field, false otherwise. Also returns true if the field has no mark view
     * or is not editable
     */
    public boolean markValidateFieldView() {
        // Needs the view to be inflated: view is null until getView has run.
        View markView = view.findViewById(R.id.mark_view);
        boolean isValid = true;

        if (markView != null) {
            // Validation runs on the calling thread. Only the background change is posted to the
            // UI thread.
            isValid = isValid();

            // No error message on the field itself, only a red mark on the field
            final int markColor;
            if (isValid) {
                markColor = android.R.color.transparent;
            } else {
                markColor = R.color.validate_mark_color;
            }

            // Sets the mark in the UI Thread
            ((Activity) view.getContext()).runOnUiThread(() -> markView.setBackgroundResource(markColor));
        }
        // Fields without a mark view are reported valid without calling isValid, so errorMessage
        // is not updated.
        return isValid;
    }


    public boolean isVisible() {
        return visible;
    }

    /**
     * Notifies the onChangeListener with the old and the new value, unless a completion is being performed
     */
    public void notifyFieldValueChanged() {
        // Old and new values are read at notification time. Subclasses silence both notifications
        // while performing a completion.
        if (onChangeListener != null && !isPerformingCompletion()) {
            onChangeListener.onValueChanged(this, getOldValue(), getValue());
        }
    }

    /**
     * Notifies the viewListener with the new value, unless a completion is being performed
     */
    public void notifyValueChanged() {
        if (viewListener != null && !isPerformingCompletion()) {
            viewListener.onValueChanged(this, getValue());
        }
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Performs any result handling from launched intents
        final IntentResult zxingIntegratorResult = ZxingIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Only a non-null scan result replaces the field value.
        if (zxingIntegratorResult != null) {
            // Updates the field value with the scan result
            setValue(zxingIntegratorResult.getContents());
        }
    }

    public void resetBackgroundColor() {
        // Needs the view to be inflated first, as in markValidateFieldView.
        View markView = view.findViewById(R.id.mark_view);
        if (markView != null) {
            markView.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Sets the field access rights
     *
     * @param activeField   field is active when true, not active otherwise
     * @param editableField field is editable when true, read only otherwise
     * @param requiredField field is required when true, not required otherwise
     */
    public void setAccessRightsConditioned(boolean activeField, boolean editableField, boolean requiredField) {
        this.visible = activeField;
        this.editable = editableField;
        this.required = requiredField;
        // Also resets requiredForSubmit, so a field hidden earlier becomes required again when
        // requiredField is true.
        this.requiredForSubmit = requiredField;
        accessRightsInit = true;

        // Changes the asterisk in the label if needed
        updateNameText();
    }

    /**
     * Sets the activity result handler
     *
     * @param activityResultHandler the activity result handler
     */
    public void setActivityResultHandler(ActivityResultHandler activityResultHandler) {
        this.activityResultHandler = activityResultHandler;
    }

    /**
     * Required when the field is part of a collection, to know the id of the parent list
     *
     * @param rootId id of parent list
     */
    public void setRootListId(Long rootId) {
        this.dependentRootId = rootId;
    }

    /**
     * Forces the field to read only mode
     *
     * @param forced if true, the field is read only whatever the structure field setting, else the setting value is used
     */
    public void setForceReadOnly(boolean forced) {
        this.forceReadOnly = forced;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    /**
     * Sets the field name displayed in the name view
     *
     * @param name the field label
     */
    public void setName(String name) {
        this.name = name;
        // findNameView goes through getView, so setting a name inflates the field view if it does
        // not exist yet.
        updateNameText();
    }

    /**
     * Sets a listener for value changes, when displayed in a completion dialog
     * This listener is different from the {@link StructureFieldWrapperListener} set for displayed wrappers in forms
     *
     * @param listener the listener
     */
    public void setOnChangeListener(SFWrapperOnChangeListener listener) {
        this.onChangeListener = listener;
    }

    public void setRequiredForSubmit(Boolean requiredForSubmit) {
        this.requiredForSubmit = requiredForSubmit;
    }

    /**
     * Updates the name view text, adding a red asterisk when the field is required
     */
    private void updateNameText() {
        // A null name leaves the label untouched.
        if (name == null) {
            return;
        }

        TextView nameText = findNameView();
        if (nameText == null) {
            return;
        }

        if (isRequired()) {
            // The name is parsed as HTML together with the red asterisk markup.
            nameText.setText(Html.fromHtml(name + " <font color='red'>*</font>"), TextView.BufferType.SPANNABLE);
        } else {
            nameText.setText(name);
        }
    }

    /**
     * Sets the value of the field
     *
     * @param value the value
     */
    public abstract void setValue(Object value);

    /**
     * Sets a listener for field value changes
     *
     * @param viewListener the listener
     */
    public void setViewListener(StructureFieldWrapperListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Makes the given view visible or invisible.
     *
     * @param view    the view to make visible or invisible
     * @param visible true to view the given view, false otherwise
     */
    public void showView(View view, boolean visible) {
        if (view != null) {
            final int vis;
            if (visible) {
                vis = View.VISIBLE;
            } else {
                // INVISIBLE keeps the layout space, unlike GONE, which hide uses.
                vis = View.INVISIBLE;
            }
            view.setVisibility(vis);
        }
    }

    /**
     * Updates the enabled state of the view when the field is not editable
     */
    protected void switchViewToEditable() {
        // Only the disabling direction is applied here. An editable field is left as it is.
        if (isEditable()) {
            return;
        }
        enableDisableView(getView(), isEditable());
    }

    public StructureField getStructureField() {
        return structureField;
    }

    public void setStructureField(StructureField structureField) {
        this.structureField = structureField;
    }

    public View getHeaderView(ViewGroup root) {
        // Inflated once per wrapper. Later calls return the cached header whatever root is passed.
        if (headerView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = layoutInflater.inflate(getHeaderLayoutId(), root, false);

            // Finds a name view in the header
            TextView nameView = (TextView) headerView.findViewById(R.id.name);
            if (nameView != null) {
                // setName writes into the field view's name view, not the header's, so the header
                // label is set separately on the next line.
                setName(structureField.getDisplayLabel());
                nameView.setText(structureField.getDisplayLabel());
            }

            View iconTip=headerView.findViewById(R.id.button_tooltip);
            if(iconTip!=null){
                if(structureField.getTooltip()!=null && structureField.getTooltip().length()!=0) {
                    // The whole header opens the tooltip, not only the label as in getView.
                    headerView.setOnClickListener(new HeaderTooltipClickListener(this));
                }
                else
                    iconTip.setVisibility(View.GONE);
            }
        }
        return headerView;
    }

    /**
     * Allows subclasses to pass their own header layout id
     *
     * @return the header layout id
     */
    protected abstract int getHeaderLayoutId();

    public Line getLine() {
        return line;
    }

    public abstract String getLabel();

    public abstract String getOldValue();

    /**
     * Creates a new wrapper of the concrete type
     */
    public abstract StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                                      StructureField structureField,
                                                                      ViewGroup viewGroup,
                                                                      boolean isGridMode,
                                                                      boolean isNFCEnabled, Document document, Line line);

    /**
     * Getter of field error message
     *
     * @return errorMessage String
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Gets the name view of the field, cached after the first lookup
     */
    private TextView findNameView() {
        // The cache is dropped by clearView, so it holds the name view of the current inflated
        // view.
        if (nameView == null) {
            nameView = (TextView) getView().findViewById(R.id.name);
        }
        return nameView;
    }

    /**
     * Called before the field value is persisted
     */
    public abstract void beforePersist();

    /**
     * Called when the field is scannable, before the click listener is set on the scan button
     */
    protected void onScannableField(View viewForScan) {
        // Does nothing by default
    }

    /**
     * Gets the id of the structure field linked to the wrapper for requester purpose
     */
    @Override
    public long getRequesterId() {
        return structureField.getId();
    }

    /**
     * Allows a class to know if it is currently storing value set for the completion of the field
     */
    protected boolean isPerformingCompletion() {
        // Default false. Subclasses return true to silence both change notifications.
        return false;
    }
}
