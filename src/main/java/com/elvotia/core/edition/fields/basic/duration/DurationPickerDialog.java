package com.elvotia.core.edition.fields.basic.duration;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.elvotia.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dialog for choosing a duration with hour, minute, second and millisecond pickers; on the
 * positive button the total in ms is passed to the listener.
 */
public class DurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, NumberPicker.OnChangedListener {

    private final OnDurationSetListener listener;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private final NumberPicker microPicker;
    private final TimeZone     utc = TimeZone.getTimeZone("UTC");
    /**
     * Durations are held as ms in a UTC calendar so field extraction gives hours to milliseconds
     * with no offset.
     */
    private final Calendar     calendar = new GregorianCalendar(utc);
    private final SimpleDateFormat dateFormat;
    private Long               duration;

    @SuppressWarnings("deprecation")
    public DurationPickerDialog(Context context, OnDurationSetListener listener, Long duration, String sdf)
    {
        super(context);
        this.listener   = listener;
        this.dateFormat = new SimpleDateFormat(sdf);
        this.dateFormat.setTimeZone(this.utc);

        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.define), this);
        // A null listener makes the negative button only dismiss the dialog.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        this.setTitle("test");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.duration_picker, null);
        setView(view);

        hourPicker   = (NumberPicker) view.findViewById(R.id.hours_picker);
        minutePicker = (NumberPicker) view.findViewById(R.id.minutes_picker);
        secondPicker = (NumberPicker) view.findViewById(R.id.seconds_picker);
        microPicker  = (NumberPicker) view.findViewById(R.id.micros_picker);

        this.hourPicker.setOnChangeListener(this);
        this.minutePicker.setOnChangeListener(this);
        this.secondPicker.setOnChangeListener(this);
        this.microPicker.setOnChangeListener(this);

        // The ranges cover a single day: 0–23 h, 0–59 min, 0–59 s, 0–999 ms.
        this.hourPicker.setRange(0, 23);
        this.minutePicker.setRange(0, 59);
        this.secondPicker.setRange(0, 59);
        this.microPicker.setRange(0, 999);
        this.microPicker.setSpeed(30);

        // Unboxes duration, so it must not be null.
        this.setDuration(duration);

        // The pattern decides which picker is hidden: hours for mm:ss.SSS, milliseconds otherwise.
        if ("mm:ss.SSS".equalsIgnoreCase(sdf))
            this.hourPicker.setVisibility(View.GONE);
        else
            this.microPicker.setVisibility(View.GONE);

        // A zero duration replaces the title set by setDuration with the pick label.
        if (duration > 0)
            updateTitle();
        else
            this.setTitle(context.getText(R.string.pick_duration_label));
    }

    /**
     * Method used to set the dialog's title to the current duration
     */
    private void updateTitle()
    {
        this.setTitle(dateFormat.format(this.calendar.getTime()));
    }

    @Override
    public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        updateTime();
        updateTitle();
    }

    /**
     * Method used to listen to buttons click in the DurationPicker's CustomDialogBox
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (this.listener != null)
        {
            this.hourPicker.clearFocus();
            this.minutePicker.clearFocus();
            this.secondPicker.clearFocus();
            this.microPicker.clearFocus();

            // Recomputed from the pickers on confirm, so the listener receives what they show even
            // if no change was reported.
            this.updateTime();
            this.listener.onDurationset(this.duration);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Keys must match those written in onSaveInstanceState.
        setDuration(state.getInt("hour"), state.getInt("minute"), state.getInt("second"), state.getInt("micro"));
    }

    /**
     * This method is used to save the dialog's state when, for example, screen is rotated.
     */
    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", this.hourPicker.getCurrent());
        state.putInt("minute", this.minutePicker.getCurrent());
        state.putInt("second", this.secondPicker.getCurrent());
        state.putInt("micro", this.microPicker.getCurrent());
        return state;
    }

    /**
     * Method used to set the duration picker's chronometer to a new value
     * @param duration The new duration to be set in the chronometer
     */
    public void setDuration(Long duration)
    {
        this.duration = duration;
        // Splits ms into fields, e.g. 3723045 gives 1 h, 2 min, 3 s, 45 ms. Values of a day or
        // more wrap, since HOUR_OF_DAY is 0–23.
        calendar.setTimeInMillis(duration);
        this.setPickers(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
        this.updateTitle();
    }

    /**
     * Method used to set the pickers to a new value
     * @param hour Integer representing the hour part to set to the hour pickers
     * @param minute Integer representing the minute part to set to the minute pickers
     * @param second Integer representing the second part to set to the second pickers
     * @param micro Integer representing the microt part to set to the micro pickers
     */
    public void setPickers(int hour, int minute, int second, int micro)
    {
        this.hourPicker.setCurrent(hour);
        this.minutePicker.setCurrent(minute);
        this.secondPicker.setCurrent(second);
        this.microPicker.setCurrent(micro);
    }

    /**
     * Method to force chronometer's time refresh using its pickers
     */
    public void updateTime()
    {
        Log.d("DurationPickerDialog", new StringBuilder("HourPicker = ").append(String.valueOf(hourPicker.getCurrent())).append(" ; " +
                "MinutePicker = ").append(String.valueOf(minutePicker.getCurrent())).append(" ; SecondPicker = ").append(String.valueOf
                (secondPicker.getCurrent())).append(" ; MicroPicker = ").append(String.valueOf(microPicker.getCurrent())).toString());

        // Computed in int before widening; with the picker ranges the maximum is 86399999, which
        // fits. Example: 1, 2, 3, 45 gives 3723045.
        this.duration = (long) (3600000 * this.hourPicker.getCurrent() + 60000 * this.minutePicker.getCurrent() + 1000 * this.secondPicker.getCurrent() +
                this.microPicker.getCurrent());
        this.calendar.setTimeInMillis(this.duration);
    }

    /**
     * Method used to set the chronometer to a new time, by specifying a value to each of its picker. This setter is used to set the pickers from
     * the outside
     * @param hour Integer representing the new hour value
     * @param minute Integer representing the new minute value
     * @param second Integer representing the new second value
     * @param micro Integer representing the new micro value
     */
    public void setDuration(int hour, int minute, int second, int micro)
    {
        // Same formula as updateTime; the arguments are not checked against the picker ranges.
        this.duration = (long) (60000 * minute + 3600000 * hour + 1000 * second + micro);
        this.calendar.setTimeInMillis(this.duration);
        this.setPickers(hour, minute, second, micro);
        this.updateTitle();
    }

    public interface OnDurationSetListener {
        void onDurationset(Long duration);
    }
}
