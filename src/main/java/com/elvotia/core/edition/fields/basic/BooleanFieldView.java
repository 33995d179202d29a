/*
 * Edits a yes/no field as a radio group whose value is "1" for yes, "0" for no and null when
 * nothing is checked. Each check change, whether from the user or from code, reaches
 * onRadioChanged through RadioCheckListener. That method raises both change notifications and sets
 * userChecked. YesNoClickListener reads the flag so that tapping the option already selected
 * clears the group.
 */
package com.elvotia.core.edition.fields.basic;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

public final class BooleanFieldView extends StructureFieldWrapper {

  /**
   * Value before the latest change; onRadioChanged copies it from the cached value field, which
   * only getValue and setValue refresh.
   */
  private String oldValue;

  private String value;

  private RadioGroup radioGroup = null;

  /**
   * True right after a check change and consumed by YesNoClickListener; false at click time means
   * the click landed on an option that was already checked.
   */
  boolean userChecked;

  public BooleanFieldView() {
  }

  static void onRadioChanged(BooleanFieldView view) {
    view.oldValue = view.value;
    view.notifyValueChanged();
    view.notifyFieldValueChanged();
    view.userChecked = true;
  }

  @Override
  public void beforePersist() {
  }

  @Override
  public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean readOnly, boolean modified, Document document, Line line) {
    return new BooleanFieldView(context, structureField, parent, readOnly);
  }

  @Override
  public void enableDisableView(View parent, boolean enabled) {
    super.enableDisableView(parent, enabled);
    ((RadioButton) getView().findViewById(R.id.yes_option)).setClickable(enabled);
    ((RadioButton) getView().findViewById(R.id.no_option)).setClickable(enabled);
  }

  @Override
  protected int getHeaderLayoutId() {
    return R.layout.grid_header_boolean;
  }

  @Override
  public String getLabel() {
    String intutiveValue;
    // -1 is RadioGroup's id for no checked button; the constructor has already cached radioGroup.
    int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
    if (checkedRadioButtonId == -1) {
      // no radio button selected
      intutiveValue = "";
    } else if (checkedRadioButtonId == R.id.yes_option) {
      intutiveValue = context.getString(R.string.yes);
    } else {
      intutiveValue = context.getString(R.string.no);
    }
    return intutiveValue;
  }

  @Override
  public int getLayoutId(boolean editable) {
    return R.layout.list_item_boolean;
  }

  @Override
  public String getOldValue() {
    return oldValue;
  }

  @Override
  public String getValue() {
    // Recomputes and caches value on every call, so the oldValue that onRadioChanged records
    // reflects the last read.
    int checkedRadioButtonId = getRadioGroup().getCheckedRadioButtonId();
    if (checkedRadioButtonId == -1) {
      value = null;
    }
    else
    {
      value = R.id.yes_option == checkedRadioButtonId ? "1" : "0";
    }

    return value;
  }

  RadioGroup getRadioGroup() {
    return radioGroup == null ? radioGroup = (RadioGroup)getView().findViewById(R.id.radioGroup) : radioGroup;
  }

  @Override
  public void setValue(final Object newValue) {
    // oldValue is captured on the calling thread, before the posted update below changes value.
    oldValue = value;
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Any value other than "1" or "0", null included, clears the group.
        if ("1".equals(newValue)) {
          getRadioGroup().check(R.id.yes_option);
        } else if ("0".equals(newValue)) {
          getRadioGroup().check(R.id.no_option);
        } else {
          getRadioGroup().clearCheck();
        }
        // check and clearCheck above can fire onRadioChanged, which sets userChecked; resetting it
        // here keeps YesNoClickListener from treating this programmatic check as a user one.
        userChecked = false;

        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        if (-1 == checkedRadioButtonId) {
          value = null;
        } else {
          value = R.id.yes_option == checkedRadioButtonId ? "1" : "0";
        }
        switchViewToEditable();
        notifyValueChanged();
        notifyFieldValueChanged();
      }
    });
  }

  private BooleanFieldView(Context context, StructureField structureField, ViewGroup parent, boolean formDisplay) {
    super(context, structureField, parent, formDisplay);

    getRadioGroup().setVisibility(View.VISIBLE);
    getRadioGroup().setOnCheckedChangeListener(new RadioCheckListener(this));
    View [] views = new View[]{getView().findViewById(R.id.yes_option), getView().findViewById(R.id.no_option)};
    for (View view : views) {
      view.setOnClickListener(new YesNoClickListener(this));
    }
    }
  }
