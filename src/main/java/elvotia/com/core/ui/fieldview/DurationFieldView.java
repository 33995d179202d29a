package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.duration.Chronometer;
import elvotia.com.core.ui.duration.DurationPickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Allow user to choose a duration.
 */
@SuppressWarnings("unused")
public class DurationFieldView extends StructureFieldWrapper {

    /**
     * the button containing the selected duration
     */
    private Button pickButton;
    /**
     * the playButton, it starts/stops the stopwatch and we setValue the duration
     */
    private ImageButton playButton;
    /**
     * the resetButton, it stops and resets the stopwatch and clears the duration
     */
    private ImageButton resetButton;
    /**
     * the chronometer that displays time while it runs
     */
    private Chronometer chronometer;
    /**
     * the duration picker dialog visible by click on #pickButton
     */
    private DurationPickerDialog pickerDialog;
    /**
     * maximum duration in ms for the current format
     */
    private long maxMillis = 3599000L;

    /**
     * tick rate and date pattern for the current format
     */
    private final Object[] formatArgs = new Object[2];
    /**
     * The duration in milliseconds. It is 0 both when empty and when set to zero, and hasValue
     * tells those cases apart.
     */
    private long elapsedMillis;

    /**
     * 0 means never started or reset, 1 means paused and 2 means running.
     */
    private int chronoState = 0;
    private IconTextView iconView;
    private boolean hasValue;
    private String oldValue;

    DurationFieldView() {
    }

    DurationFieldView (Context context, StructureField structureField, ViewGroup viewGroup, boolean richMode) {
        super(context, structureField, viewGroup, richMode);
        // updateFormat must run first. Before it, formatArgs[0] is null and the int cast would
        // throw.
        updateFormat();
        getChronometer().setTickRate((int) formatArgs[0]);
        // set up duration picker dialog
        DurationPickerDialog.OnDurationSetListener ods = new DurationPickerDialog.OnDurationSetListener() {
            @Override
            public void onDurationset(Long duration) {
                hasValue = true;
                // The stopwatch goes back to state 0 without clearing the value, so the next play
                // starts from the picked duration.
                resetTimer(false);
                applyDuration(duration);
            }
        };
        // elapsedMillis is still 0 here, so the click handler pushes the current duration each
        // time the dialog opens.
        pickerDialog = new DurationPickerDialog(context, ods, elapsedMillis, formatArgs[1].toString());

        getPickButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.show();
                pickerDialog.setDuration(elapsedMillis);
            }
        });

        getPlayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasValue = true;
                if (chronoState < 2) {
                    startChrono();
                } else {
                    stopChrono();
                }
            }
        });

        getResetButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTimer(true);
            }
        });

        Chronometer.OnChronometerTickListener otl = new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Each tick sets the time passed since the base as the new value, capped by
                // applyDuration.
                applyDuration(SystemClock.elapsedRealtime() - DurationFieldView.this.chronometer.getBase());
            }
        };
        getChronometer().setOnChronometerTickListener(otl);
    }

    private void applyDuration(Long duration){
        // put duration in #pickButton
        boolean tooLong = duration >= maxMillis;
        setValue(Math.min(duration, maxMillis));
        // disable play button if duration is too long
        getPlayButton().setEnabled(!tooLong);
        // if duration is too long, stop stopwatch
        if (tooLong && chronoState == 2) {
            stopChrono();
        }
    }

    /**
     * start stopwatch
     */
    private void startChrono(){
        switch (chronoState) {
            case 0:
                // stopwatch has never ticked, base (the time to start from)
                // is computed from elapsedRealtime
                if (elapsedMillis > 0){
                    // with a manual duration
                    getChronometer().setBase(SystemClock.elapsedRealtime() - elapsedMillis);
                } else {
                    // with a new stopwatch
                    getChronometer().setBase(SystemClock.elapsedRealtime());
                }
                break;
            case 1:
                // Resuming moves the base back by the time already counted. For example, after
                // pausing at 5000 ms the base becomes now - 5000, so the display continues from
                // 00:05.
                getChronometer().setBase(SystemClock.elapsedRealtime() - elapsedMillis);
            default:
                break;
        }
        getChronometer().start();
        getPlayButton().setImageResource(R.drawable.av_pause);
        chronoState = 2;
    }

    /**
     * stop the stopwatch
     */
    private void stopChrono(){
        // base is a time in ms and elapsedRealtime() also
        elapsedMillis = Math.min(SystemClock.elapsedRealtime() - chronometer.getBase(), maxMillis);
        getChronometer().stop();
        getPlayButton().setImageResource(R.drawable.av_play);
        chronoState = 1;
    }

    /**
     * @param withValue if true, the duration is cleared and the format reset
     */
    private void resetTimer(boolean withValue){
        // The stopwatch is stopped first so that state 0 makes the next start compute a fresh
        // base.
        stopChrono();
        chronoState = 0;
        if (withValue) {
            // Clearing also re-reads the format and re-enables play, which applyDuration may have
            // disabled.
            setValue(null);
            updateFormat();
            getPlayButton().setEnabled(true);
        }
    }

    @Override
    protected int getLayoutId(boolean richMode) {
        return R.layout.list_item_duration;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_duration;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        // Never null. An empty field returns "0".
        return String.valueOf(elapsedMillis);
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object oldValue) {
        this.oldValue = (String) oldValue;
    }

    @Override
    public void setValue(Object value) {
        setOldValue(getValue());
        // Reset before parsing, so null, other types and unparseable text all end as 0 with no
        // value.
        elapsedMillis = 0;
        hasValue = false;
        // a Long is taken as the duration (from the stopwatch or the picker),
        // a String is parsed to a Long
        if (value != null) {
            if (value instanceof Long) {
                // Any Long, or any numeric String including "0", counts as a value.
                elapsedMillis = (long) value;
                hasValue = true;
            } else if (value instanceof String) {
                try {
                    elapsedMillis = Long.parseLong((String) value);
                    hasValue = true;
                } catch (NumberFormatException nfe) {
                    Log.e("DurationFieldView", "Error while setting DurationField's value (value : " + value + ")", nfe);
                }
            }
        }
        // set icons visibility
        if (elapsedMillis > 0) {
            getIconView().setVisibility(View.GONE);
            getResetButton().setVisibility(View.VISIBLE);
        } else {
            getIconView().setVisibility(View.VISIBLE);
            getResetButton().setVisibility(View.INVISIBLE);
        }
        // set value as string
        if(hasValue) {
            showDuration(elapsedMillis);
        } else {
            showDuration(context.getString(R.string.pick_duration_label));
        }
        notifyValueChanged();
        notifyFieldValueChanged();
        if (isReadonly()) { // To get the display version
            super.enableDisableView(getView(), !isReadonly());
        }
    }

    /**
     * display a label or a date in {@link #pickButton}
     */
    private void showDuration(Object value) {
        // if it is a string, it may be a label like pick_duration_label
        if (value instanceof String) {
            getPickButton().setText(value.toString());
        } else { // duration was sent by sw or picker so it may be a Long
            // create a UTC calendar
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // set calendar time to the duration in ms and display it at a hour
            // format using #formatArgs
            c.setTimeInMillis((long) value);
            SimpleDateFormat durationFormat = new SimpleDateFormat(formatArgs[1].toString());
            durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String s = durationFormat.format(c.getTime());
            getPickButton().setText(s);
        }
    }

    /**
     * Set {@link #formatArgs} depending on formatMask.
     */
    private void updateFormat() {
        String formatMask = structureField.getFormatMask();
        // The mask is matched ignoring case, and null or unknown masks fall to the default. The
        // maximums are 59:59.999 (3599999), 23:59:59 (86399000), 23:59 (86340000) and 59:59
        // (3599000), so the display never wraps.
        if ("min:sec.micro".equalsIgnoreCase(formatMask)) {
            // tickRate, tick par centième
            formatArgs[0] = 10;
            // date pattern for the pick button
            formatArgs[1] = "mm:ss.SSS";
            maxMillis = 3599999;
        } else if ("hh:min:sec".equalsIgnoreCase(formatMask)) {
            formatArgs[0] = 1000;
            formatArgs[1] = "HH:mm:ss";
            maxMillis = 86399000;
        } else if ("hh:min".equalsIgnoreCase(formatMask)) {
            formatArgs[0] = 60000;
            formatArgs[1] = "HH:mm";
            maxMillis = 86340000;
        } else {
            // default format
            formatArgs[0] = 1000;
            formatArgs[1] = "mm:ss";
            maxMillis = 3599000;
        }
    }

    private IconTextView getIconView(){
        if (iconView == null) {
            iconView = (IconTextView) getView().findViewById(R.id.icon);
        }
        return iconView;
    }

    private ImageButton getPlayButton(){
        if (playButton == null) {
            playButton = (ImageButton) getView().findViewById(R.id.play_chrono);
        }
        return playButton;
    }

    private ImageButton getResetButton(){
        if (resetButton == null) {
            resetButton = (ImageButton) getView().findViewById(R.id.reset_chrono);
        }
        return resetButton;
    }

    private Chronometer getChronometer(){
        if (chronometer == null) {
            chronometer = (Chronometer) getView().findViewById(R.id.chrono_duration);
        }
        return chronometer;
    }

    private Button getPickButton(){
        if (pickButton == null) {
            pickButton = (Button) getView().findViewById(R.id.pick_duration);
        }
        return pickButton;
    }

    /**
     * Disable/Enable the duration picker
     * @param shouldEnabled the state value to set
     */
    @Override
    public void enableDisableView(View view, boolean shouldEnabled){
        super.enableDisableView(view, shouldEnabled);
        getPickButton().setClickable(shouldEnabled);
        getChronometer().setClickable(shouldEnabled);
        getResetButton().setClickable(shouldEnabled);
        if (!shouldEnabled) {
            getPlayButton().setVisibility(View.GONE);
            getResetButton().setVisibility(View.GONE);
            getIconView().setVisibility(View.GONE);
        } else {
            // Re-enabling goes through setValue, which also overwrites oldValue and fires change
            // notifications. An empty field stays empty.
            getPlayButton().setVisibility(View.VISIBLE);
            setValue(hasValue ? getValue() : null);
        }
    }

    @Override
    public boolean isValid() {
        // Read-only fields are always valid.
        boolean valid = isReadonly();

        if (!valid) {
            Log.d("SFWrapper", "Field \"" + structureField.getName() + "\" is required : " + structureField.isRequiredForSubmit());
            // This reduces to: invalid only when the field is required for submit and hasValue is
            // false.
            valid = !(structureField.isRequiredForSubmit()
                    && (!structureField.isRequiredForSubmit() || !hasValue)
                    && (!structureField.isPrimaryField() || !hasValue));
            if (!valid) {
                errorMessage = String.format(context.getString(R.string.validation_obligatory_error_msg), structureField.getDisplayLabel());
            }
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void beforePersist() {
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup viewGroup, boolean richMode, boolean isPrimary, Document document, Line line) {
        // isPrimary, document and line are not used by this field.
        return new DurationFieldView(context, structureField, viewGroup, richMode);
    }

}
