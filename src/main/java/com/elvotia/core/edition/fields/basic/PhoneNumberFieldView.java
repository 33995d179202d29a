/*
 * Edits a phone number with an IntlPhoneInput and shows a dial icon only when the number is valid
 * and the device has telephony. The input and the icon are looked up lazily. The first
 * getPhoneInput call registers this view as the validity listener, whose done callback toggles the
 * icon, and adds a text watcher that raises both change notifications on every edit. setValue
 * pushes a number on the UI thread and re-runs done, while isValid sets errorMessage for the form.
 */
package com.elvotia.core.edition.fields.basic;

import app.util.text.outline.TextBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.joanzapata.iconify.widget.IconButton;

import net.rimoto.intlphoneinput.IntlPhoneInput;

public final class PhoneNumberFieldView extends StructureFieldWrapper implements
								     IntlPhoneInput.IntlPhoneInputListener {

  /**
   * Raises the value and field change notifications after each edit, so listeners see every
   * keystroke.
   */
  private final TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
      notifyValueChanged();
      notifyFieldValueChanged();
    }
  };

  private IconButton phoneIcon;

  private IntlPhoneInput phoneInput;

  public PhoneNumberFieldView() {
  }

  @Override
  public void beforePersist() {
  }

  @Override
  public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
        ViewGroup parent,
        boolean localMode, boolean editable, Document document, Line line) {
    return new PhoneNumberFieldView(context, structureField, parent,
        localMode);
  }

  @Override
  public void done(View parent, boolean validity) {
    // INVISIBLE rather than GONE keeps the icon's space in the layout, so the row does not shift
    // as validity changes.
    getPhoneIcon().setVisibility(BaseApplication.getInstance().isDeviceHasTelephonyFeature() && validity ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void enableDisableView(View parent, boolean enabled) {
    super.enableDisableView(parent, enabled);
    // Enabling shows the icon only under the rules of done(); disabling always hides it.
    getPhoneIcon().setVisibility(enabled && BaseApplication.getInstance().isDeviceHasTelephonyFeature()
        && getPhoneInput().isValid() ? View.VISIBLE : View.INVISIBLE);
    getPhoneInput().setEnabled(enabled);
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
  public int getLayoutId(boolean editable) {
    return R.layout.list_item_phone_number;
  }

  @Override
  public String getOldValue() {
    return null;
  }

  public String getRawValue() {
    // National number without its country code, or "" when the input or its parsed number is
    // missing.
    return null == getPhoneInput() || null == getPhoneInput().getPhoneNumber() ? "" : String.valueOf(getPhoneInput().getPhoneNumber().getNationalNumber());
  }

  @Override
  public String getValue() {
    return getPhoneInput().getNumber();
  }

  /**
   * Validate the content.
   */
  @Override
  public boolean isValid() {
    if (isRequired() && TextUtils.isEmpty(getValue()))
    {
      errorMessage = String.format(context.getString(R.string.validation_obligatory_error_msg), structureField.getDisplayLabel());
    } else if (!getPhoneInput().isValid()) {
      errorMessage = String.format(context.getString(R.string.validation_not_a_phone_number), structureField.getDisplayLabel());
    }
    // The result checks only IntlPhoneInput validity and requiredness: a non-required field passes
    // even when a message was set above, and a required field passes only with a valid number.
    return getPhoneInput().isValid() || !isRequired();
  }

  @Override
  public void setValue(final Object value) {
    final String stringValue = (String) value;
    ((Activity) context).runOnUiThread(() -> {
      // A null value leaves the current number in place; done still runs so the icon matches the
      // input's present validity.
      if (null != stringValue) {
        getPhoneInput().setNumber(stringValue);
      }
      done(null, getPhoneInput().isValid());
    });
  }

  private PhoneNumberFieldView(Context context, StructureField structureField, ViewGroup parent, boolean formDisplay) {
    super(context, structureField, parent, formDisplay);
  }

  private IconButton getPhoneIcon() {
    if (null == phoneIcon) {
      // The click listener is attached only on the first lookup, so it is registered once.
      phoneIcon = (IconButton) getView().findViewById(R.id.intl_phone_icon);
      phoneIcon.setOnClickListener(
          (View v) ->
          {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(TextBuilder.of("tel:") //$NON-NLS-1$
                .append(phoneInput.getNumber()).toString()));
            context.startActivity(dial);
          });
    }
    return phoneIcon;
  }

  private IntlPhoneInput getPhoneInput() {
    if (null == phoneInput) {
      phoneInput = (IntlPhoneInput) getView().findViewById(R.id.intl_phone_input);
      // Both listeners are attached on first access, so any method reaching the input through this
      // getter ensures done callbacks and change notifications are wired.
      phoneInput.setOnValidityChange(this);
      phoneInput.addTextChangedListener(textWatcher);
    }
    return phoneInput;
  }
}
