/*
 * Edits a yes/no/unset field as a radio group whose value is "1" for yes, "0" for no and null for
 * none. A click listener on the two options works with the group's checked-change listener so that
 * tapping the option already selected clears it. Every change, whether from the user or from
 * setValue, goes through onOptionChanged, which records the old value and fires both change
 * notifications.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;

/**
 * BooleanFieldView
 * <p>
 * StructureFieldView used to choose a BooleanField value with a yes and a no option
 */
@SuppressWarnings("unused")
public class BooleanFieldView extends StructureFieldWrapper {


    /**
     * Set by onOptionChanged and reset by the click listener, so a click can tell whether it
     * actually changed the selection.
     */
    private boolean checkedByUser;
    private String oldValue;

    /**
     * Default noValue
     */
    private static final String noValue = null;

    private RadioGroup radioGroup = null;

    /**
     * Last value read from the group, kept so it can become the old value on the next change.
     */
    private String currentValue;

    BooleanFieldView() {
    }

    private BooleanFieldView(Context context, StructureField structureField,
                             ViewGroup viewGroup, boolean richMode) {
        super(context, structureField, viewGroup, richMode);
        // Action when value is changed using the options
        setupListeners();
    }

    private void setupListeners() {
        getRadioGroup().setVisibility(View.VISIBLE);
        getRadioGroup().setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        onOptionChanged();
                    }

                });
        View[] clickableViews = {getView().findViewById(R.id.yes_option), getView().findViewById(R.id.no_option)};
        View.OnClickListener optionClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*
                 * Fix for the default handling of radioButton which will not
                 * allow unchecking it
                 */
                if (!checkedByUser) {
                    // A click on an unchecked option fires the checked-change listener first,
                    // which sets checkedByUser; a click on the option already checked fires no
                    // change, so the flag is still false and the selection is cleared.
                    getRadioGroup().clearCheck();

                }
                // Resetting here keeps the flag from one click from affecting the next click.
                checkedByUser = false;

            }
        };
        for (View view : clickableViews) {
            view.setOnClickListener(optionClickListener);
        }
    }

    /**
     * Called when user change the option
     */
    private void onOptionChanged(){
        // currentValue still holds the value from before this change, because it is only refreshed
        // by getValue or setValue.
        setOldValue(currentValue);
        notifyValueChanged();
        notifyFieldValueChanged();
        checkedByUser = true;
    }

    @Override
    public String getLabel() {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            return checkedId == R.id.yes_option ? context
                    .getString(R.string.yes) : context.getString(R.string.no);
        } else {
            return "";
        }
    }

    @Override
    public String getValue() {
        // The value is read from the group on each call and cached in currentValue as a side
        // effect.
        int selectedButtonId = getRadioGroup().getCheckedRadioButtonId();
        if (selectedButtonId == -1) {
            currentValue = noValue;
        } else {
            currentValue = selectedButtonId == R.id.yes_option ? "1" : "0";
        }
        return currentValue;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object oldValue) {
        this.oldValue = (String) oldValue;
    }

    @Override
    public void beforePersist() {
    }

    @Override
    public void setValue(Object value) {
        setOldValue(currentValue);
        // Only the exact strings "1" and "0" select an option; any other value, including null or
        // a Boolean, clears the group.
        if ("1".equals(value)) {
            getRadioGroup().check(R.id.yes_option);
        } else if ("0".equals(value)) {
            getRadioGroup().check(R.id.no_option);
        } else {
            getRadioGroup().clearCheck();
        }
        // Checking the group programmatically fires onOptionChanged, which sets the flag; it is
        // reset here so the user's next tap is not treated as a deselect.
        checkedByUser = false;
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == -1) {
            currentValue = noValue;
        } else {
            currentValue = checkedId == R.id.yes_option ? "1" : "0";
        }
        // Read-only fields are disabled after the value is applied, so the chosen option is still
        // shown.
        if (isReadonly()) { // To get the display version
            super.enableDisableView(getView(), !isReadonly());
        }
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    @Override
    protected int getLayoutId(boolean richMode) {
        return R.layout.list_item_boolean;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_boolean;
    }

    private RadioGroup getRadioGroup() {
        // The group is looked up once and then cached.
        if (radioGroup == null) {
            radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroup);
        }
        return radioGroup;
    }

    private RadioButton getYesButton(){
        return (RadioButton) getView().findViewById(R.id.yes_option);
    }

    private RadioButton getNoButton(){
        return (RadioButton) getView().findViewById(R.id.no_option);
    }

    /**
     * Disable the clickable option
     * @param shouldEnabled the state value to set
     */
    @Override
    public void enableDisableView(View view, boolean shouldEnabled){
        // The radio buttons are made unclickable as well as the container, so a disabled field
        // cannot be toggled by tapping an option.
        super.enableDisableView(view, shouldEnabled);
        getYesButton().setClickable(shouldEnabled);
        getNoButton().setClickable(shouldEnabled);
    }


    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                             StructureField structureField,
                                                             ViewGroup viewGroup, boolean richMode, boolean isPrimary, Document document, Line line) {
        return new BooleanFieldView(context, structureField, viewGroup, richMode);
    }

}
