package com.elvotia.core.edition.fields.basic.duration;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvotia.core.R;
import com.elvotia.core.common.helpers.ThreadHelper;

/**
 * NumberPicker <br /><br />
 * A NumberPicker is a widget used to select a value amongst an interval using two buttons.
 * A click on them increases (+) or decreases (-) the value incrementation by one.
 * User can set minimum and maximum interval values. A listener is told of every change of the value.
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
    private long speed = 300;
    private OnChangedListener onChangedListener;

    /**
     * Told of every change of the value made with the buttons or setCurrent.
     */
    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }
    /**
     * This Handler binds to the looper of the thread that constructs the view, so the repeated
     * steps run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run steps the value once and reposts itself speed ms later (300 by default), for as
     * long as its flag stays set.
     */
    private final Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {
            ThreadHelper.rename(getClass().getSimpleName());
            // If both flags are set, incrementing wins.
            if (incrementing) {
                increment();
                handler.postDelayed(repeatRunnable, speed);
            } else if (decrementing) {
                decrement();
                handler.postDelayed(repeatRunnable, speed);
            }
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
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

        // NumberPickerButtons end a long-press repeat when released
        if (incrementButton instanceof NumberPickerButton) {
            ((NumberPickerButton) incrementButton).setNumberPicker(this);
        }
        if (decrementButton instanceof NumberPickerButton) {
            ((NumberPickerButton) decrementButton).setNumberPicker(this);
        }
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
            notifyChange(currentValue - 1);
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
            notifyChange(currentValue + 1);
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

    private void notifyChange(int oldValue) {
        if (onChangedListener != null) {
            onChangedListener.onChanged(this, oldValue, currentValue);
        }
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.onChangedListener = listener;
    }

    /**
     * Sets both bounds of the interval
     */
    public void setRange(int min, int max) {
        setMinValue(min);
        setMaxValue(max);
    }

    /**
     * Sets the delay in ms between two steps while a button is held down
     */
    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getCurrent() {
        return getCurrentValue();
    }

    /**
     * Sets the value and shows it at once, unlike setCurrentValue
     */
    public void setCurrent(int current) {
        int oldValue = currentValue;
        if (setCurrentValue(current)) {
            updateText();
            notifyChange(oldValue);
        }
    }

    /**
     * Stops the repeated increment started by a long press
     */
    public void cancelIncrement() {
        incrementing = false;
    }

    /**
     * Stops the repeated decrement started by a long press
     */
    public void cancelDecrement() {
        decrementing = false;
    }

}
