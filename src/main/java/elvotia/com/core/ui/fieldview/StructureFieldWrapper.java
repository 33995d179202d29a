package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultHandler;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.AutofillActivity;
import elvotia.com.core.util.ZxingIntegrator;

/**
 * Base for all field views. It provides the lazily inflated view, the label with a required
 * marker, tooltips, the barcode scan button, validation and change notification.
 */
public abstract class StructureFieldWrapper implements ActivityResultRequester {

    protected Line line = null;
    protected ActivityResultHandler activityResultHandler;
    protected Context context;
    protected StructureField structureField;
    protected View view;
    /**
     * -1 means no dependent root list has been set.
     */
    protected Long dependentRootId = -1L;
    protected String errorMessage;
    protected boolean isGridMode;
    private ViewGroup parentView;
    private StructureFieldWrapperListener valueChangedListener;
    private SFWrapperOnChangeListener onChangeListener;
    private TextView nameView;
    private boolean readOnly;
    private View headerView;
    private ImageButton scanButton;

    /**
     * Used for the prototype instances held by the factory. They have no context, so getView must
     * not be called on them.
     */
    StructureFieldWrapper() {
    }

    /**
     * Leaves parentView null and isGridMode false, and does not copy the read-only flag from the
     * field.
     */
    public StructureFieldWrapper(Context context, StructureField structureField) {
        this.context = context;
        this.structureField = structureField;
    }

    public StructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentView, boolean isGridMode) {
        this.context = context;
        this.structureField = structureField;
        this.parentView = parentView;
        this.isGridMode = isGridMode;
        // Read-only state starts from the field definition.
        setReadOnly(structureField.isReadOnly());
    }

    public boolean isPrimaryView() {
        return structureField.isPrimaryField();
    }

    /**
     * Get the value of the field
     *
     * @return the value of the field
     */
    public abstract String getValue();

    /**
     * Get the old value of the field
     *
     * @return the old value of the field
     */
    public abstract String getOldValue();

    public abstract String getLabel();

    /**
     * Set the activity result handler, so allowing activity request
     *
     * @param activityResultHandler the activity of the view
     */
    public void setActivityResultHandler(ActivityResultHandler activityResultHandler) {
        this.activityResultHandler = activityResultHandler;
    }

    /**
     *
     * @return the underlying StructureField of this StructureFieldWrapper
     */
    public StructureField getStructureField() {
        return this.structureField;
    }

    /**
     * Mark field view if it's invalid
     */
    public boolean markValidateFieldView() {
        boolean validField = true;
        View markView = view.findViewById(R.id.mark_view);
        if (markView != null) {
            if (!isValid()) {
                validField = false;
                markView.setBackgroundResource(R.color.validate_mark_color);
            } else {
                markView.setBackgroundResource(android.R.color.transparent);
            }
        }
        return validField;
    }

    /**
     * Reset view  background color after mark error
     */
    public void resetBackgroundColor() {
        View markView = view.findViewById(R.id.mark_view);
        if (markView != null) {
            markView.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Clear the view
     */
    protected void clearView() {
        view = null;
    }

    /**
     * @param isTablet if this is a tablet or not (phone)
     * @return the layout
     */
    protected abstract int getLayoutId(boolean isTablet);

    /**
     * @return the layout for the grid headers
     */
    protected abstract int getHeaderLayoutId();

    /**
     * @return the view
     */
    public View getView() {
        // Inflated once and cached. The parent is passed only for layout params and is not
        // attached, because attachToRoot is false.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getLayoutId receives isGridMode as its isTablet argument.
            view = inflater.inflate(getLayoutId(isGridMode), parentView, false);
            // In an AutofillActivity only fields flagged for autofill are enabled.
            if (context instanceof AutofillActivity) {
                scanButton = (ImageButton) view.findViewById(R.id.scan_button);
                enableDisableView(view, getStructureField().isAutoFill());
            }
            View btn_tooltip = view.findViewById(R.id.button_tooltip);
            View label_layout = null;
            if (btn_tooltip != null) {
                label_layout = view.findViewById(R.id.label_layout);
                if (label_layout != null) {
                    if (isGridMode) {
                        label_layout.setVisibility(View.GONE);
                    } else {
                        label_layout.setVisibility(View.VISIBLE);
                    }
                }
                // A null or empty tooltip hides the button, and the label then gets no click
                // handler.
                if (structureField.getTooltip() == null || structureField.getTooltip().length() == 0) {
                    btn_tooltip.setVisibility(View.GONE);
                } else {
                    if (label_layout != null) {
                        label_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
                                builder.setMessage(structureField.getTooltip())
                                        .setIcon(new IconDrawable(StructureFieldWrapper.this.context, FontAwesomeIcons.fa_question_circle).colorRes(R.color.app_icon_color).actionBarSize())
                                        .setTitle(R.string.tooltip)
                                        .setNeutralButton(StructureFieldWrapper.this.context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        }

        // This block runs on every getView call, not only after the first inflation, so the
        // listener is set again each time.
        scanButton = (ImageButton) view.findViewById(R.id.scan_button);
        if (scanButton != null) {
            if (structureField.isScannable()) {
                onScannableField(view);

                scanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ZxingIntegrator.getIntent(context);
                        if (intent != null) {
                            // processActivityResult sets a value only when
                            // ZxingIntegrator.parseActivityResult returns a result for this
                            // request.
                            activityResultHandler.requestActivityResult(StructureFieldWrapper.this, SCAN_CODE, intent);
                        } else {
                            // Used when no scanner intent is available.
                            ZxingIntegrator.showDownloadDialog(context);
                        }
                    }
                });
            } else {
                scanButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Method called when the field of the wrapper can be scanned
     *
     * @param view : the main view of the field
     */
    protected void onScannableField(View view) {
    }

    /**
     * Cached after the first call. setName goes through getNameView, which inflates the main view
     * if needed.
     */
    public View getHeaderView(ViewGroup parentViewGroup) {
        if (headerView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(getHeaderLayoutId(), parentViewGroup, false);

            TextView name = (TextView) headerView.findViewById(R.id.name);
            if (name != null) {
                setName(structureField.getDisplayLabel());
                name.setText(structureField.getDisplayLabel());
            }
            View btn_tooltip = headerView.findViewById(R.id.button_tooltip);
            if (btn_tooltip != null) {
                if (structureField.getTooltip() == null || structureField.getTooltip().length() == 0) {
                    btn_tooltip.setVisibility(View.GONE);
                } else {
                    headerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
                            builder.setMessage(structureField.getTooltip())
                                    .setIcon(new IconDrawable(StructureFieldWrapper.this.context, FontAwesomeIcons.fa_question_circle).colorRes(R.color.app_icon_color).actionBarSize())
                                    .setTitle(R.string.tooltip)
                                    .setNeutralButton(StructureFieldWrapper.this.context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                    });
                }
            }
        }
        return headerView;
    }

    /**
     * Public method which set the StructureFieldWrapperValueChangedListener
     *
     * @param valueChangedListener : the StructureFieldWrapperValueChangedListener
     */
    public void setViewListener(StructureFieldWrapperListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    /**
     * Public method which set the SFWrapperOnChangeListener
     *
     * @param onChangeListener : the SFWrapperOnChangeListener
     */
    public void setOnChangeListener(SFWrapperOnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Set the name of the field
     *
     * @param name the name of the field
     */
    public void setName(String name) {
        // Required and primary fields get a red asterisk through HTML. Example: "Age" becomes "Age
        // *" followed by the label suffix.
        TextView nameView = getNameView();
        if (nameView != null) {
            if (structureField.isRequiredForSubmit() || structureField.isPrimaryField()) {
                nameView.setText(Html.fromHtml(name + " <font color='red'>*</font>" + context.getResources().getString(R.string.label_suffix)), TextView.BufferType.SPANNABLE);
            } else {
                nameView.setText(name + context.getResources().getString(R.string.label_suffix));
            }
        }
    }

    /**
     * Set if the field is read-only or not
     *
     * @param readOnly if the field is read-only or not
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadonly() {
        return readOnly;
    }

    /**
     * Check if weather field is valid or not
     *
     * @return true if field is not required (value already set) or field is valid
     */
    public boolean isValid() {
        // Read-only fields are always valid. Number fields fail when they are empty and required,
        // or when a non-empty value fails validateValue. Other fields fail only when they are
        // required and empty.
        boolean isValid = true;
        if (!isReadonly()) {
            Log.d("SFWrapper", "Field \"" + structureField.getName() + "\" is required : " + structureField.isRequiredForSubmit());
            if (this instanceof NumberFieldView) {
                if (TextUtils.isEmpty(getValue()) && structureField.isRequiredForSubmit()) {
                    isValid = false;
                } else if (!TextUtils.isEmpty(getValue())) {
                    isValid = ((NumberFieldView) this).validateValue((getValue()));
                }
            } else {
                isValid = !structureField.isRequiredForSubmit() || (structureField.isRequiredForSubmit() && !TextUtils.isEmpty(getValue())) || (structureField.isPrimaryField() && !TextUtils.isEmpty(getValue()));
            }
            // errorMessage is written only on failure, so read getErrorMessage only after isValid
            // has returned false.
            if (!isValid) {
                if (this instanceof NumberFieldView && !TextUtils.isEmpty(getValue())
                        && !TextUtils.isEmpty(((NumberFieldView) this).getEdit().getError())) {
                    errorMessage = ((NumberFieldView) this).getEdit().getError().toString();
                } else {
                    errorMessage = String.format(context.getString(R.string.validation_obligatory_error_msg), structureField.getDisplayLabel());
                }
            }
        }
        return isValid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the requester id
     *
     * @return the requester id
     */
    @Override
    public long getRequesterId() {
        // The field id identifies this wrapper to the result handler, so each result is routed to
        // the field that asked for it.
        return structureField.getId();
    }

    /**
     * Process the activity result
     *
     * @param requestCode : the activity request code
     * @param resultCode  : the activity result code
     * @param data        : the intent send as a result by the activity
     */
    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-scan results parse to null and are ignored.
        IntentResult scanResult = ZxingIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null) {
            setValue(scanResult.getContents());
        }
    }

    /**
     * Get the name view of the field
     */
    private TextView getNameView() {
        if (nameView == null) {
            // Inflates the main view if it does not exist yet.
            nameView = (TextView) getView().findViewById(R.id.name);
        }
        return nameView;
    }

    /**
     * Notify listeners that the value has changed
     */
    protected void notifyValueChanged() {
        // Suppressed while a subclass reports that completion is in progress.
        if (valueChangedListener != null && !isPerformingCompletion()) {
            valueChangedListener.onValueChanged(this, getValue());
        }
    }

    /**
     * Notify listeners that the field value has changed
     */
    protected void notifyFieldValueChanged() {
        // Unlike notifyValueChanged, this passes the old value as well as the new one.
        if (onChangeListener != null && !isPerformingCompletion()) {
            onChangeListener.onValueChanged(this, getOldValue(), getValue());
        }
    }

    /**
     * @return false (to be overriden)
     */
    protected boolean isPerformingCompletion() {
        return false;
    }

    public boolean isInputField() {
        return true;
    }

    /**
     * Get the readable value of the field
     *
     * @return the readable value of the field
     */
    public String getReadableValue() {
        return getValue();
    }

    /**
     * Set the value of the field
     *
     * @param value the new value of the field
     */
    public abstract void setValue(Object value);

    /**
     * Hide the field
     */
    public void hide() {
        // Also clears required-for-submit on the shared field, so validation no longer demands a
        // value for the hidden field.
        getView().setVisibility(View.GONE);
        structureField.setRequiredForSubmit(false);
    }

    public void display() {
        // Uses rank 0; the base display ignores the rank.
        this.display(Long.valueOf(0L));
    }

    /**
     * Show the field
     */
    public void display(Long fieldSectionRank) {
        getView().setVisibility(View.VISIBLE);
        // setRequiredForSubmit keeps it false for a field that is not required, so this restores
        // the field's own setting.
        structureField.setRequiredForSubmit(true);
    }

    /**
     * Get the context of the field
     *
     * @return the context of the field
     */
    public Context getContext() {
        return context;
    }

    /**
     * Hide or show button
     *
     * @param view  the button to make visible or hide
     * @param value the visibility of the passed view
     */
    protected void showButton(View view, boolean value) {
        if (view != null) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Disable button
     *
     * @param view  the button to disable
     * @param value if the button is enabled or not
     */
    protected void enableButton(View view, boolean value) {
        if (view != null) {
            view.setEnabled(value);
        }
    }

    /**
     * Set the root listId of the field
     *
     * @param id the root listId of the field
     */
    public void setRootListId(Long id) {
        dependentRootId = id;
    }

    /**
     * Make enable or disable all the fields
     *
     * @param view    root view
     * @param enabled whether the field is enabled or disable
     */
    public void enableDisableView(View view, boolean enabled) {
        // The base class only touches the scan button and the label colour; subclasses disable
        // their own inputs. scanButton is null until getView has run.
        if (scanButton != null) {
            scanButton.setEnabled(enabled);
            scanButton.setClickable(enabled);
        }
        if (getNameView() != null)
            getNameView().setTextColor(getContext().getResources().getColor(enabled ? R.color.header_text : R.color.transparent_grey_readonly));
    }

    /**
     * Set the line of the field
     */
    public void setLine(Line line) {
        this.line = line;
    }

    /**
     * Before submit document, do special thing
     */
    public abstract void beforePersist();

    /**
     * @param context             view context
     * @param structureField      the structure field
     * @param parentViewGroup     parentViewGroup
     * @param isTablet            if the current device is a tablet or not
     * @param isMainListField     if the field belongs to the main list of the document
     * @param document            the current document the field belongs to
     * @param line                the current Activity to update the field line (for history wrapped field)
     * @return the created wrapper
     */
    public abstract StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentViewGroup, boolean isTablet, boolean isMainListField, Document document, Line line);
}
