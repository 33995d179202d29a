package com.elvotia.core.edition.fields.basic.duration;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvotia.core.R;

/**
 * Button that can send key or trackball event to a {@link NumberPicker}. This class will 
 * automatically call the {@link NumberPicker#cancelDecrement()} or {@link NumberPicker#cancelIncrement()}
 * when necessary.
 *
 */
public class NumberPickerButton extends AppCompatButton {

    private NumberPicker mNumberPicker;

    public NumberPickerButton(Context context) {
        super(context);
    }

    public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Cancel the auto increment/decrement
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Only centre and enter end the repeat. Other keys pass through unchanged.
            cancelRepeat();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cancel the auto increment/decrement
        if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
            // ACTION_CANCEL also counts as a release, so the repeat stops when a parent takes over
            // the gesture.
            cancelRepeat();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Cancel the auto increment/decrement
        if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
            cancelRepeat();
        }
        return super.onTrackballEvent(event);
    }

    /**
     * Set the number picker this button is attached to.
     *
     * @param picker the number picker object.
     */
    public void setNumberPicker(NumberPicker picker) {
        mNumberPicker = picker;
    }

    /**
     * Cancel the repeat of auto increment/decrement for NumberPicker.
     */
    private void cancelRepeat() {
        // Which counter to stop depends on the view id, and a button with any other id stops
        // nothing. When the id matches, setNumberPicker must already have been called.
        if (R.id.increment_bt == getId()) {
            mNumberPicker.cancelIncrement();
        } else if (R.id.decrement_bt == getId()) {
            mNumberPicker.cancelDecrement();
        }
    }
}
