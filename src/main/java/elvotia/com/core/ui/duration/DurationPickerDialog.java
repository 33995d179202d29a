/*
 * Alert dialog for choosing a duration with four number pickers: hours, minutes, seconds and
 * milliseconds. The value is held as a millisecond count in duration and mirrored into a UTC
 * calendar, which the format string renders as the title. Any picker change recomputes the
 * duration and the title. The positive button recomputes the duration and passes it to the
 * callback, while the negative button has no listener. The format also decides which pickers are
 * hidden, and state is saved and restored as four picker values.
 */
package elvotia.com.core.ui.duration;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import elvotia.com.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        NumberPicker.OnChangedListener {

    private final OnDurationSetListener callback;
    /**
     * UTC means the milliseconds map straight onto the hour, minute, second and millisecond fields
     * with no offset, so 0 reads as 00:00:00.000.
     */
    private final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private final NumberPicker microPicker;
    private final SimpleDateFormat dateFormat;
    private Long duration;

    public DurationPickerDialog(Context context, OnDurationSetListener callBack, Long duration, String format) {
        super(context);
        callback = callBack;
        dateFormat = new SimpleDateFormat(format);
        // The formatter uses the same zone as the calendar, so the title shows the duration rather
        // than a local time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setButton(BUTTON_POSITIVE, context.getText(R.string.define), this);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        setTitle("test");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.duration_picker, null);
        setView(view);
        hourPicker = (NumberPicker) view.findViewById(R.id.hours_picker);
        minutePicker = (NumberPicker) view.findViewById(R.id.minutes_picker);
        secondPicker = (NumberPicker) view.findViewById(R.id.seconds_picker);
        microPicker = (NumberPicker) view.findViewById(R.id.micros_picker);

        hourPicker.setOnChangeListener(this);
        minutePicker.setOnChangeListener(this);
        secondPicker.setOnChangeListener(this);
        microPicker.setOnChangeListener(this);
        // These ranges match the calendar fields read in setDuration, so the hour picker covers
        // less than one day.
        hourPicker.setRange(0, 23);
        minutePicker.setRange(0, 59);
        secondPicker.setRange(0, 59);
        microPicker.setRange(0, 999);

        microPicker.setSpeed(30L);

        // This must come after the pickers are found and given ranges, because it writes into
        // them.
        setDuration(duration);

        // Only these four patterns, compared ignoring case, hide pickers, and any other format
        // leaves all four visible. A hidden picker still adds its value to the duration.
        if (format.equalsIgnoreCase("mm:ss.SSS")) {
            hourPicker.setVisibility(View.GONE);
        } else if (format.equalsIgnoreCase("mm:ss")) {
            hourPicker.setVisibility(View.GONE);
            microPicker.setVisibility(View.GONE);
        } else if (format.equalsIgnoreCase("HH:mm:ss")) {
            microPicker.setVisibility(View.GONE);
        } else if (format.equalsIgnoreCase("HH:mm")) {
            secondPicker.setVisibility(View.GONE);
        }
        // A zero duration replaces the formatted title that setDuration just set with a prompt.
        if (duration > 0)
            updateTitle();
        else
            setTitle(context.getText(R.string.pick_duration_label));
    }

    public DurationPickerDialog(Context context) {
        // Starts at 0 ms in mm:ss with no callback, so the positive button reports nothing.
        this(context, null, Long.valueOf("0"), "mm:ss");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a callback the click does nothing beyond the dialog's own dismissal.
        if (callback != null) {
            hourPicker.clearFocus();
            minutePicker.clearFocus();
            secondPicker.clearFocus();
            microPicker.clearFocus();
            updateTime();
            callback.onDurationset(duration);
        }
    }

    @Override
    public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        updateTime();
        updateTitle();
    }

    public void updateTime() {
        Log.d("DurationPickerDialog", "HourPicker = " + String.valueOf(hourPicker.getCurrent()) + " ; MinutePicker = " + String.valueOf(minutePicker.getCurrent())
                + " ; SecondPicker = " + String.valueOf(secondPicker.getCurrent()) + " ; MicroPicker = " + String.valueOf(microPicker.getCurrent()));
        // Sums in int milliseconds. For example, 1h 2m 3s 45ms gives 3,600,000+120,000+3,000+45 =
        // 3,723,045. The largest value, 23:59:59.999, is 86,399,999, which fits in an int.
        duration = (long) ((hourPicker.getCurrent() * 60 * 60 * 1000) + (minutePicker.getCurrent() * 60 * 1000) + (secondPicker.getCurrent() * 1000) + microPicker.getCurrent());
        calendar.setTimeInMillis(duration);
    }

    private void updateTitle() {
        this.setTitle(dateFormat.format(calendar.getTime()));
    }

    public void setDuration(Long duration) {
        this.duration = duration;
        calendar.setTimeInMillis(duration);
        // Calendar fields wrap at 24 hours, so 90,000,000 ms (25h) sets the pickers to
        // 1:00:00.000, while duration keeps the full value.
        setPickers(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
        updateTitle();
    }

    public void setDuration(int h, int m, int s, int ms) {
        // Unlike setDuration(Long), this takes the parts directly and does not split them through
        // the calendar.
        this.duration = Long.valueOf((60 * 60 * 1000) * h + (60 * 1000) * m + s * 1000 + ms);
        calendar.setTimeInMillis(duration);
        setPickers(h, m, s, ms);
        updateTitle();

    }

    public void setPickers(int h, int m, int s, int ms) {
        hourPicker.setCurrent(h);
        minutePicker.setCurrent(m);
        secondPicker.setCurrent(s);
        microPicker.setCurrent(ms);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Only the picker values are saved. The duration is rebuilt from them when the state is
        // restored.
        state.putInt("hour", hourPicker.getCurrent());
        state.putInt("minute", minutePicker.getCurrent());
        state.putInt("second", secondPicker.getCurrent());
        state.putInt("micro", microPicker.getCurrent());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Going through setDuration(int...) rebuilds the duration, calendar, pickers and title
        // together.
        setDuration(savedInstanceState.getInt("hour"), savedInstanceState.getInt("minute"), savedInstanceState.getInt("second"), savedInstanceState.getInt("micro"));
    }

    public static interface OnDurationSetListener {
        void onDurationset(Long pDuration);
    }
}
