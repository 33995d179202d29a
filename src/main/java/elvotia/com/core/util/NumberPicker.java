package elvotia.com.core.util;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import elvotia.com.core.R;

/**
 * NumberPicker <br /><br />
 * A NumberPicker is a widget used to select a value amongst an interval using two buttons.
 * A click on them increases (+) or decreases (-) the value incrementation by one.
 * User can set minimum and maximum interval values.
 */

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private final EditText numberField;
    private final Button incrementButton;
    private final Button decrementButton;

    private int currentValue = 0;
    private int minValue = 0;
    private int maxValue = 100;
    private boolean incrementing;
    private boolean decrementing;
    /**
     * This Handler binds to the looper of the thread that constructs the view, so the repeated
     * steps run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run steps the value once and reposts itself 300 ms later, for as long as its flag stays
     * set.
     */
    private final Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {
            ThreadHelper.rename(getClass().getSimpleName());
            // If both flags are set, incrementing wins.
            if (incrementing) {
                increment();
                handler.postDelayed(repeatRunnable, 300);
            } else if (decrementing) {
                decrement();
                handler.postDelayed(repeatRunnable, 300);
            }
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.number_picker, this, true);

        numberField = (EditText) findViewById(R.id.number_field);
        numberField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // The field starts as "00" while currentValue is 0. The first step replaces it with the
        // plain number, e.g. "1".
        numberField.setText("00");

        incrementButton = (Button) findViewById(R.id.increment_bt);
        incrementButton.setOnClickListener(this);
        incrementButton.setOnLongClickListener(this);

        decrementButton = (Button) findViewById(R.id.decrement_bt);
        decrementButton.setOnClickListener(this);
        decrementButton.setOnLongClickListener(this);
    }

    public NumberPicker(Context context) {
        this(context, null);
    }

    /**
     * Update the text according to current value
     */
    private void updateText() {
        if (numberField != null) {
            numberField.setText(String.valueOf(currentValue));
        }
    }

    /**
     * Returning true consumes the long press, so onClick does not also fire for it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (R.id.increment_bt == v.getId()) {
            incrementing = true;
            handler.post(repeatRunnable);
        }
        if (R.id.decrement_bt == v.getId()) {
            decrementing = true;
            handler.post(repeatRunnable);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (R.id.increment_bt == v.getId()) {
            increment();
        }
        if (R.id.decrement_bt == v.getId()) {
            decrement();
        }
    }

    /**
     * Increment current value
     *
     * @return true if current value could be increased
     */
    private boolean increment() {
        boolean canBeIncremented = false;
        // The value never moves past maxValue. The return value tells whether a step happened.
        if (currentValue < maxValue) {
            currentValue++;
            updateText();
            canBeIncremented = true;
        }
        return canBeIncremented;
    }

    /**
     * Decrement current value
     *
     * @return true if current value could be decreased
     */
    private boolean decrement() {
        boolean canBeDecremented = false;
        if (currentValue > minValue) {
            currentValue--;
            updateText();
            canBeDecremented = true;
        }
        return canBeDecremented;
    }

    /**
     * Set current value
     *
     * @param currentValue
     * @return true if set is ok
     */
    public boolean setCurrentValue(int currentValue) {
        boolean success = false;
        // Only negative values are rejected. The value is not checked against minValue or
        // maxValue, and the text is not refreshed until the next step.
        if (currentValue >= 0) {
            this.currentValue = currentValue;
            success = true;
        }
        return success;
    }

    /**
     * Return current value
     *
     * @return an int containing current value
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Set minimal value
     *
     * @param minValue
     * @return true if set is ok
     */
    public boolean setMinValue(int minValue) {
        boolean success = false;
        // Negative bounds are rejected. Nothing checks that minValue stays at or below maxValue or
        // currentValue.
        if (minValue >= 0) {
            this.minValue = minValue;
            success = true;
        }
        return success;
    }

    /**
     * Return minimal value
     *
     * @return an int containing minimal value
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * Set maximal value
     *
     * @param maxValue
     * @return true if set is ok
     */
    public boolean setMaxValue(int maxValue) {
        boolean success = false;
        if (maxValue >= 0) {
            this.maxValue = maxValue;
            success = true;
        }
        return success;
    }

    /**
     * Return maximal value
     *
     * @return an int containing maximal value
     */
    public int getMaxValue() {
        return maxValue;
    }

}
