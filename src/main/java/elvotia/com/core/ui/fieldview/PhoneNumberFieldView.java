/*
 * Phone number field built on IntlPhoneInput, with a dial button shown only on devices with
 * telephony and only while the number is valid. Both views are looked up on first use. The first
 * getPhoneInput call registers this object as the validity listener and attaches a watcher that
 * fires both change notifications after each edit. done is that validity callback and sets the
 * dial button's visibility; setValue calls it, and enableDisableView applies the same rule plus
 * the enabled flag. getValue reads the number straight from the widget, so the field keeps no
 * value of its own, and getOldValue returns null.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.joanzapata.iconify.widget.IconButton;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;

import net.rimoto.intlphoneinput.IntlPhoneInput;

public class PhoneNumberFieldView extends StructureFieldWrapper implements IntlPhoneInput.IntlPhoneInputListener {

    private IntlPhoneInput phoneInput;
    private IconButton dialButton;
    /**
     * Notifies after each edit, so listeners see every change made in the widget.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    PhoneNumberFieldView() {
        super();
    }

    /**
     * Instances are built through createStructureFieldWrapper.
     */
    private PhoneNumberFieldView(Context context, StructureField sf, ViewGroup v, boolean isGridLayout) {
        super(context, sf, v,isGridLayout);
    }

    /**
     * Listeners are attached only on the first lookup, so they are registered once.
     */
    private IntlPhoneInput getPhoneInput() {
        if (phoneInput == null) {
            phoneInput = (IntlPhoneInput) getView().findViewById(R.id.intl_phone_input);
            phoneInput.setOnValidityChange(this);
            phoneInput.addTextChangedListener(textWatcher);
        }
        return phoneInput;
    }

    private IconButton getDialButton() {
        if (dialButton == null) {
            dialButton = (IconButton) getView().findViewById(R.id.intl_phone_icon);
            dialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneInput.getNumber()));
                    context.startActivity(callIntent);
                }
            });
        }
        return dialButton;
    }

    @Override
    public void done(View phoneUtil, boolean isValid) {
        // INVISIBLE hides the button but keeps its space in the layout.
        getDialButton().setVisibility(BaseApplication.isDeviceHasTelephonyFeature() && isValid ?
                View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setValue(Object value) {
        String defaultValue = (String) value;
        // A null value leaves the widget's number unchanged, but the dial button is still updated
        // from the current validity.
        if (defaultValue != null) {
            getPhoneInput().setNumber(defaultValue);
        }
        done(null,getPhoneInput().isValid());
    }

    @Override
    public boolean isValid() {
        // errorMessage is set for a required empty field or for an invalid number, but the result
        // is true whenever the field is not required. Example: an optional field holding "123"
        // that fails validation gets a message yet returns true.
        boolean result = false;
        if (structureField.isRequiredForSubmit() && TextUtils.isEmpty(getValue())) {
            errorMessage = String.format(context.getString(R.string.validation_obligatory_error_msg),
                    structureField.getDisplayLabel());
        } else if (!getPhoneInput().isValid()) {
            errorMessage = String.format(context.getString(R.string.validation_not_a_phone_number),
                    structureField.getDisplayLabel());
        }
        result = getPhoneInput().isValid() || !structureField.isRequiredForSubmit();
        return result;
    }

    @Override
    protected int getLayoutId(boolean largeDisplay) {
        return R.layout.list_item_phone_number;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_phone_number;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        return getPhoneInput().getNumber();
    }



    /**
     * National number only, without the country code, as digits; empty when the widget has no
     * parsed number.
     */
    public String getRawValue() {
        return getPhoneInput() != null && getPhoneInput().getPhoneNumber() != null ? String.valueOf(getPhoneInput().getPhoneNumber().getNationalNumber()) : "";
    }


    @Override
    public String getOldValue() {
        return null;
    }

    @Override
    public boolean isInputField() {
        return true;
    }

    @Override
    public void beforePersist() {

    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);
        // Same rule as done, and a disabled field also hides the button.
        getDialButton().setVisibility(enabled && BaseApplication.isDeviceHasTelephonyFeature()
                && getPhoneInput().isValid() ? View.VISIBLE : View.INVISIBLE);
        getPhoneInput().setEnabled(enabled);
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup v, boolean isGridLayout, boolean mainListField, Document document, Line line) {
        // Only context, field, parent and isGridLayout are used.
        return new PhoneNumberFieldView(context, structureField, v, isGridLayout);
    }

}
