/*
 * Numeric variant of the string field view: it sets the keyboard, the stepper buttons and a
 * percent marker from the field's format mask, and checks the number against the field's min and
 * max limits. The constructor sets the input type by mask, attaches click listeners to the
 * increment and decrement buttons, and adds a text watcher that re-validates each non-empty
 * change. setValue runs the limit check, refreshes the default-value text and copy button from the
 * bound line, then hands the value to the superclass. The buttons and the percent view are looked
 * up lazily from the inflated view.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

import timber.log.Timber;

public class NumberFieldView extends StringFieldView {

    public static final String PERCENT_FORMAT = "percent";
    public static final String TWO_FRACTIONAL_FORMAT = "0.00";

    private Button decrementButton;
    private Button incrementButton;
    private TextView percentView;

    public NumberFieldView() {
    }

    /**
     * By default only signed whole numbers can be typed. The two decimal formats allow a decimal
     * point and hide the stepper buttons, and the percent format also shows the percent marker.
     * The click listeners are attached in every case, including when the buttons are hidden.
     */
    private NumberFieldView(@NonNull Context context, @NonNull StructureField structureField, @Nullable ViewGroup viewgroup, boolean forceReadOnly) {
        super(context, structureField, viewgroup, forceReadOnly);

        getEdit().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        if (TWO_FRACTIONAL_FORMAT.equals(structureField.getFormatMask())) {
            getEdit().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            getDecrementButton().setVisibility(View.GONE);
            getIncrementButton().setVisibility(View.GONE);
        } else if (PERCENT_FORMAT.equals(structureField.getFormatMask())) {
            getEdit().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            getDecrementButton().setVisibility(View.GONE);
            getIncrementButton().setVisibility(View.GONE);

            if(percentView == null) {
                percentView = getView().findViewById(R.id.percent);
            }

            percentView.setVisibility(View.VISIBLE);
        }

        getIncrementButton().setOnClickListener(new NumberFieldClickListener(this));
        getDecrementButton().setOnClickListener(new NumberFieldClickListener(this));

        // validationWatcher is a field initialiser, which runs after the superclass constructor and
        // before this body, so it is already set here.
        getEdit().addTextChangedListener(validationWatcher);
    }

    @Override
    @NonNull
    public StructureFieldWrapper createStructureFieldWrapper(
            @NonNull Context context, @NonNull StructureField structureField, @Nullable ViewGroup viewgroup, boolean showDefaultValue, boolean isGridLayout, Document document, Line line) {
        NumberFieldView view = new NumberFieldView(context, structureField, viewgroup, showDefaultValue);
        // setValue reads line to decide whether to show the default value and the copy button, so
        // the line must be set before any value is shown.
        view.line = line;
        return view;
    }

    @Override
    public void beforePersist() {
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_numeric;
    }

    @Override
    public int getLayoutId(boolean isGridLayout) {
        return R.layout.list_item_numeric;
    }

    /**
     * Cached after the first lookup. This needs getView() to return the inflated layout, or the
     * lookup fails.
     */
    private Button getDecrementButton() {
        if (decrementButton == null) {
            decrementButton = getView().findViewById(R.id.decrement);
        }
        return decrementButton;
    }

    private Button getIncrementButton() {
        if (incrementButton == null) {
            incrementButton = getView().findViewById(R.id.increment);
        }
        return incrementButton;
    }

    /**
     * Adds the step to the current text parsed as a whole number, so increment(1) on "7" gives 8.
     * If the text does not parse, for example "" or "2.5", the exception is logged and the field
     * is set to the step itself, so increment(1) on "" gives 1.
     */
    protected void increment(Long value) {
        try {
            value = Long.valueOf(getValue()) + value;
        } catch (NumberFormatException e) {
            Timber.d(e, e.getClass().getName() + " while increment");
        }
        setValue(value);
    }


    @Override
    protected void onScannableField(View fieldView) {
        // Hides both stepper buttons in the given view. The null check covers layouts that lack
        // them.
        int[] resources = new int[]{R.id.increment, R.id.decrement};
        for (int resource : resources) {
            Button button = fieldView.findViewById(resource);
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        // The stepper buttons are also toggled here, so a disabled field cannot be changed by
        // clicking them.
        super.enableDisableView(view, enabled);
        getDecrementButton().setClickable(enabled);
        getDecrementButton().setEnabled(enabled);
        getIncrementButton().setClickable(enabled);
        getIncrementButton().setEnabled(enabled);
    }

    @Override
    public void setValue(Object value) {
        if (value != null) {
            validateNumber(value.toString());
        }

        if (getCopy() != null && defaultValueView != null) {
            // A default is shown only when it is non-empty and is not the literal text "null".
            if (line != null && !TextUtils.isEmpty(line.getDefaultValue()) && !"null".equals(line.getDefaultValue())) {
                getCopy().setVisibility(View.VISIBLE);
                // The copy button sets the field to the line's default through this same method,
                // so the copied value is validated as well.
                getCopy().setOnClickListener(v -> NumberFieldView.this.setValue(line.getDefaultValue()));
                defaultValueView.setVisibility(View.VISIBLE);

                // With the two-decimal mask the default is shown as stored. Every other mask
                // parses it as a double and cuts off the fraction toward zero, so "12.9" shows as
                // "12" and "-3.7" as "-3". A non-numeric default throws NumberFormatException
                // here.
                if (TWO_FRACTIONAL_FORMAT.equals(structureField.getFormatMask())) {
                    defaultValueView.setText(line.getDefaultValue());
                } else {
                    Double d = Double.valueOf(line.getDefaultValue());
                    defaultValueView.setText(String.valueOf(d.intValue()));
                }
            } else {
                getCopy().setVisibility(View.GONE);
                defaultValueView.setVisibility(View.GONE);
            }
        }
        super.setValue(value);
    }

    /**
     * Clears any earlier error, then returns true for empty input. The argument only decides
     * whether the check runs; the number that is compared is parsed from getValue().
     */
    public boolean validateNumber(String value) {
        getEdit().setError(null);
        // Check non-empty values against the field's limits
        if (!TextUtils.isEmpty(value)) {
            try {
                Double number = Double.valueOf(getValue());

                Double maxLimit = structureField.getMaxLimitated();

                Double multiplier = 1.0;
                // Percent fields store limits as fractions, so they are scaled to the typed scale.
                // For example, a max limit of 0.5 with an entry of 60 gives 50.0 < 60, and the
                // error shows "50.0".
                if(PERCENT_FORMAT.equals(structureField.getFormatMask())) {
                    multiplier = 100.0;
                }

                boolean valid = true;
                if (maxLimit != null && maxLimit * multiplier <  number) {
                    String maxLimitValue = String.valueOf(maxLimit * multiplier);
                    getEdit().setError(String.format(context.getString(R.string.error_max), maxLimitValue));
                    valid = false;
                }

                Double minLimit = structureField.getMinLimitated();
                // When both limits fail, the min error replaces the max error and false is
                // returned. Text that cannot be parsed returns false without setting an error.
                if (minLimit != null && minLimit * multiplier >  number) {
                    String minLimitValue = String.valueOf(minLimit * multiplier);
                    getEdit().setError(String.format(context.getString(R.string.error_min), minLimitValue));
                    return false;
                }
                return valid;

            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private final TextWatcher validationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Empty text skips validation, so any error set before stays on the field.
            if (charSequence.toString().length() > 0) {
                validateNumber(charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

}
