/*
 * Numeric text field with plus and minus buttons, press-and-hold repeat, min/max checks and a
 * button that copies the line's default value. The format mask sets the input type: "0.00" and
 * "percent" allow decimals and hide the buttons, and "percent" also shows the percent view. A
 * click steps the value once and notifies. A long press sets a holding flag and posts
 * AutoRepeatRunnable, which reposts itself every 100 ms until onTouch clears the flags on release.
 * validateValue runs from setValue and from the text watcher, and marks the edit with an error.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.ThreadHelper;

public class NumberFieldView extends EditTextFieldView implements View.OnTouchListener{

  public static final String PERCENT_FORMAT = "percent";
  public static final String TWO_FRACTIONAL_FORMAT = "0.00";

  private final int limit = 100;

  private Button incrementButton;
  private Button decrementButton;
  private TextView percentView;

  NumberFieldView() {
    super();
  }

  NumberFieldView(Context c, StructureField sf, ViewGroup v, boolean isGridLayout) {
    super(c, sf, v, isGridLayout);

    // Signed integers by default; the two masks below replace this with a type that also takes
    // decimals.
    getEdit().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    if (TWO_FRACTIONAL_FORMAT.equals(structureField.getFormatMask())) {
      getEdit().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      hideButtons();
    } else if (PERCENT_FORMAT.equals(structureField.getFormatMask())) {
      getEdit().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      hideButtons();
      getPercentView().setVisibility(View.VISIBLE);
    }

    getIncrementButton().setOnClickListener(createClickListener());
    getIncrementButton().setOnTouchListener(this);
    getIncrementButton().setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the click listener also fires on
        // release and adds one more step.
        holdingIncrement = true;
        handler.post(new AutoRepeatRunnable());
        return false;
      }
    });

    getDecrementButton().setOnClickListener(createClickListener());
    getDecrementButton().setOnTouchListener(this);
    getDecrementButton().setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        holdingDecrement = true;
        handler.post(new AutoRepeatRunnable());
        return false;
      }
    });

    getEdit().addTextChangedListener(textWatcher);
  }

  @Override
  protected int getLayoutId(boolean largeDisplay) {
    return R.layout.list_item_numeric;
  }

  @Override
  protected int getHeaderLayoutId() {
    return R.layout.grid_header_numeric;
  }

  /**
   * Hides both step buttons inside the given view when the field is scannable.
   */
  @Override
  protected void onScannableField(View v) {
    int[] rm = {R.id.increment, R.id.decrement};
    Button btn;
    for (int action : rm) {
      btn = (Button) v.findViewById(action);
      if (btn != null) {
        btn.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void setValue(Object value) {
    // The base class stores the value first, so validateValue reads the new text through getValue.
    super.setValue(value);
    if (value != null) {
      validateValue(value.toString());
    }

    if(getCopy() != null && defaultValueView != null) {
      // The copy button and the default-value view show only when the line has a default other
      // than "" or the text "null".
      if (line != null && !TextUtils.isEmpty(line.getDefaultValue()) && !line.getDefaultValue().equals("null")) {
        getCopy().setVisibility(View.VISIBLE);
        getCopy().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Copying goes back through setValue, so the default is validated and displayed like
            // any other value.
            setValue(line.getDefaultValue());
          }
        });

        defaultValueView.setVisibility(View.VISIBLE);
        if (TWO_FRACTIONAL_FORMAT.equals(structureField.getFormatMask())) {
          defaultValueView.setText(line.getDefaultValue());
        } else {
          // Outside the "0.00" mask the default is shown as a whole number: "12.7" gives 12.7,
          // then 12, then "12". A default that is not a number throws NumberFormatException.
          defaultValueView.setText(String.valueOf(Double.valueOf(line.getDefaultValue()).intValue()));
        }
      } else {
        getCopy().setVisibility(View.GONE);
        defaultValueView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void beforePersist() {
    // For percent values this only logs the value and changes nothing.
    if (PERCENT_FORMAT.equals(structureField.getFormatMask()) && !TextUtils.isEmpty(getValue())) {
      String gevalue = getValue();
      Log.d("pervent", "gevalue " + gevalue);
    }
  }

  private TextView getPercentView() {
    if (percentView == null) {
      percentView = (TextView) getView().findViewById(R.id.percent);
    }
    return percentView;
  }

  private Button getIncrementButton() {
    if (incrementButton == null) {
      incrementButton = (Button) getView().findViewById(R.id.increment);
    }
    return incrementButton;
  }

  private Button getDecrementButton() {
    if (decrementButton == null) {
      decrementButton = (Button) getView().findViewById(R.id.decrement);
    }
    return decrementButton;
  }

  private void hideButtons() {
    getDecrementButton().setVisibility(View.GONE);
    getIncrementButton().setVisibility(View.GONE);
  }

  /**
   * One listener type serves both buttons and tells them apart by view id.
   */
  private View.OnClickListener createClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.increment) {
          increment();
        } else if (v.getId() == R.id.decrement) {
          decrement();
        }
        notifyFieldValueChanged();
      }
    };
  }

  protected void decrement() {
    try {
      // Values below 1, negatives included, become "0". Example: 5 gives "4", and 0 or -3 give
      // "0". Text that is not a whole number, such as "2.5", is left unchanged.
      Long value = Long.valueOf(getValue());
      if (value >= 1) {
        setValue(String.valueOf(value - 1));
      } else {
        setValue("0");
      }
    } catch (NumberFormatException e) {
      //ignore
    }
  }

  protected void increment() {
    try {
      // Text that cannot be parsed is replaced by "1" only when empty; decimal text such as "2.5"
      // stays as it is.
      Long value = Long.valueOf(getValue());
      setValue(String.valueOf(value + 1));
    } catch (NumberFormatException e) {
      if (TextUtils.isEmpty(getValue())) {
        setValue("1");
      }
    }
  }

  private boolean holdingIncrement = false;
  private boolean holdingDecrement = false;

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    // Release or cancel on either button clears both flags, and the next repeat run then stops.
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      holdingIncrement = false;
      holdingDecrement = false;
    }

    return false;
  }

  /**
   * Created with the object, so repeat runs are posted to that thread's looper.
   */
  private final Handler handler = new Handler();

  // Repeats increment/decrement while a button is held down
  class AutoRepeatRunnable implements Runnable {

    /**
     * Each run steps once and posts a fresh runnable 100 ms later while a flag is set; with both
     * flags false nothing is reposted and the loop ends.
     */
    @Override
    public void run() {
      ThreadHelper.rename(getClass().getSimpleName());
      if (holdingIncrement) {
        increment();
        handler.postDelayed(new AutoRepeatRunnable(), 100);
      } else if (holdingDecrement) {
        decrement();
        handler.postDelayed(new AutoRepeatRunnable(), 100);
      }
    }
  }

  @Override
  public void enableDisableView(View view, boolean enabled) {
    super.enableDisableView(view, enabled);
    // The buttons follow the edit's enabled state, so a disabled field cannot be stepped.
    getDecrementButton().setClickable(enabled);
    getDecrementButton().setEnabled(enabled);
    getIncrementButton().setClickable(enabled);
    getIncrementButton().setEnabled(enabled);
  }

  private final TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

      // Empty text is not checked; otherwise validateValue runs on each change.
      if (s.toString().length() > 0) {
        validateValue(s.toString());
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  /**
   * Clears any earlier error and parses getValue(), not s. The percent mask scales both limits by
   * 100: a max of 0.5 becomes 50.0, so 60 shows the max error with "50.0". A max failure still
   * goes on to the min check, while a min failure returns at once and its error replaces any max
   * error. Text that is not a number returns false without an error, and empty text returns true.
   */
  boolean validateValue(String s) {
    boolean valid = true;
    getEdit().setError(null);

    if (!TextUtils.isEmpty(s)) {
      try {
        Double tryValue = Double.valueOf(getValue());

        boolean exceed;
        String number;
        Double imposedValue = structureField.getMaxLimitated();
        Double calculatedValue = 1.0;
        if (PERCENT_FORMAT.equals(structureField.getFormatMask())) {
          calculatedValue = 100.0;
        }

        if(imposedValue != null) {
          imposedValue = imposedValue *  calculatedValue;

          exceed = tryValue > imposedValue;
          if (exceed) {
            number = String.valueOf(imposedValue);
            String error_msg =  String.format(context.getString(R.string.error_max), number);
            getEdit().setError(error_msg);
            valid = false;
          }
        }

        imposedValue = structureField.getMinLimitated();

        if (imposedValue != null) {

          imposedValue = imposedValue * calculatedValue;
          exceed = tryValue < imposedValue;
          if (exceed) {

            number = String.valueOf(imposedValue);

            getEdit().setError(String.format(context.getString(R.string.error_min), number));
            return false;
          }
        }
      } catch (NumberFormatException nfe) {
        // not a number
        return false;
      }
    }
    return valid;
  }

  @Override
  public StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                           StructureField structureField, ViewGroup v, boolean isGridLayout, boolean mainListField, Document document, Line line) {
    // Only context, field, parent and isGridLayout are used.
    return new NumberFieldView(context, structureField, v, isGridLayout);
  }
}
