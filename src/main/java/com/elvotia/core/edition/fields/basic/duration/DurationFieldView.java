package com.elvotia.core.edition.fields.basic.duration;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Class designed to manage the duration field in edition.
 */
public class DurationFieldView extends StructureFieldWrapper {

	// ======================================== ATTRIBUTES =================================================

    /** Chronometer in the field */
	private Chronometer    chronometer;
	/** The elapsed time since the start of the chronometer (in millisecond) */
    private long           elapsedTime;
    /** icon that is displayed when no value is set */
    private IconTextView   icon;
    private Button         pickButton;
    private ImageButton    playButton;
    private ImageButton    resetButton;
    /**
     * Separates an explicit value from "nothing set", since elapsedTime is 0 in both cases.
     */
    private boolean        valueSet;
    private String         previousValue;
    /**
     * Replaced by configureFormat in the constructor; 3599000 ms is 59:59.
     */
    private long           maxDuration = 3599000;
    /**
     * [0] is the chronometer tick rate in ms as an Integer, [1] the SimpleDateFormat pattern; both
     * are filled by configureFormat.
     */
    private final Object[] formatArgs  = new Object[2];
    /**
     * 0 means reset, 1 paused, 2 running, as set by resetTimer, pauseTimer and startTimer.
     */
    private int            state       = 0;
    private DurationPickerDialog pickerDialog;

    // ======================================= CONSTRUCTORS ================================================

    public DurationFieldView() {
    }

    /**
     * Constructor just calling the {@link StructureFieldWrapper} constructor
     * @param context The context of creation
     * @param structureField The structure field for which the wrapper is called
     * @param parent The parent View that will contain the view once it is instantiated
     * @param readOnly wether the view should be displayed as readonly or not
     */
    DurationFieldView(Context context, StructureField structureField, ViewGroup parent, boolean readOnly)
    {
        super(context, structureField, parent, readOnly);

        // Must run before the cast below; until then formatArgs[0] is null and unboxing it would
        // throw.
        this.configureFormat();
        this.getChronometer().setTickRate((Integer) this.formatArgs[0]);

        // Picker setup
        DurationPickerDialog.OnDurationSetListener durationSetListener = new DurationPickerDialog.OnDurationSetListener()
        {
            @Override
            public void onDurationset(Long duration)
            {
                valueSet = true;
                // The value is not cleared and state goes back to 0, so the next play resumes
                // counting from the picked duration.
                resetTimer(DurationFieldView.this, false);
                setElapsedValue(DurationFieldView.this, duration);
            }
        };

        this.pickerDialog = new DurationPickerDialog(context, durationSetListener, elapsedTime, formatArgs[1].toString());

            this.getPickButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DurationFieldView.this.pickerDialog.show();
                    // The current value is pushed after show so each opening reflects the latest
                    // elapsed time, not the construction-time value.
                    pickerDialog.setDuration(DurationFieldView.this.elapsedTime);
                }
            });

            this.getPlayButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    valueSet = true;
                    // If the timer is on pause and is > 0, the chronometer will continue ticking
                    // Otherwise, the chronometer will set its base to the phone's current date
                    if (state < 2)
                        startTimer(DurationFieldView.this);
                    else
                        pauseTimer();
                }
            });

            this.getResetButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    resetTimer(DurationFieldView.this, true);
                }
            });

        Chronometer.OnChronometerTickListener tickListener = new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer ticked)
            {
                // Each tick stores the time since base as the value; setElapsedValue caps it and
                // pauses at the maximum.
                setElapsedValue(DurationFieldView.this, SystemClock.elapsedRealtime() - DurationFieldView.this.chronometer.getBase());
            }
        };

        this.getChronometer().setOnChronometerTickListener(tickListener);
    }

    // ======================================== METHODS ====================================================

    /**
     * Method called to reset chronometer's state
     * @param view The field whose chronometer is reset
     * @param resetValue Whetver the chronometer's state must be reset too
     */
    static void resetTimer(DurationFieldView view, boolean resetValue) {
        // Pausing first captures elapsedTime; state is then forced to 0 rather than the 1 that
        // pauseTimer leaves.
        view.pauseTimer();
        view.state = 0;
        if (resetValue)
        {
            view.setValue(null);
            // Restores maxDuration, and play is re-enabled because reaching the maximum disables
            // it.
            view.configureFormat();
            view.getPlayButton().setEnabled(true);
        }
    }

    /**
     * A String is shown as is. Any other value must be a Long of milliseconds, formatted as a UTC
     * time of day, e.g. 3723000 with "HH:mm:ss" gives "01:02:03".
     */
    static void displayValue(DurationFieldView paramIconDurationViewwrapper, Object param)
    {
        if (param instanceof String)
        {
            paramIconDurationViewwrapper.getPickButton().setText(param.toString());
            return;
        }
        // UTC on both calendar and formatter keeps any zone offset out of the duration.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis((Long) param);
        SimpleDateFormat dateFormat = new SimpleDateFormat(paramIconDurationViewwrapper.formatArgs[1].toString());
        dateFormat.setTimeZone(timeZone);
        paramIconDurationViewwrapper.getPickButton().setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Method called to set the field's value, capped to the maximum duration; the chronometer is paused once the maximum is reached
     * @param duration The elapsed time since the start of the chronometer ticking
     */
    static void setElapsedValue(DurationFieldView paramIconDurationViewWrapper, Long duration)
    {
        boolean isMaxTime = false;
        // At or above the maximum the value is clamped and play is disabled, e.g. in min:sec:micro
        // the cap is 3599999 ms, which is 59:59.999.
        if (duration >= paramIconDurationViewWrapper.maxDuration)
            isMaxTime = true;

        // Pauses only while running; a picked value at the maximum just disables play.
        if (isMaxTime && paramIconDurationViewWrapper.state == 2)
            paramIconDurationViewWrapper.pauseTimer();

        paramIconDurationViewWrapper.setValue(Math.min(duration, paramIconDurationViewWrapper.maxDuration));

        paramIconDurationViewWrapper.getPlayButton().setEnabled(!isMaxTime);
    }

    /**
     * Method called to start the chronometer : it's base will either be reset to the elapsed time since the previous ticks
     * or to the phone's current time. It will dend on the chronometer's state at the beginning of the method.
     */
    static void startTimer(DurationFieldView paramIconDurationViewwrapper)
    {
        // Both paused and reset states move the base back by elapsedTime so counting continues
        // from the stored value; with 0 the base is simply now.
        switch (paramIconDurationViewwrapper.state)
        {
            case 1 :
                paramIconDurationViewwrapper.getChronometer().setBase(SystemClock.elapsedRealtime() - paramIconDurationViewwrapper.elapsedTime);
                break;

            case 0 :
                if (paramIconDurationViewwrapper.elapsedTime > 0)
                    paramIconDurationViewwrapper.getChronometer().setBase(SystemClock.elapsedRealtime() - paramIconDurationViewwrapper.elapsedTime);
                else
                    paramIconDurationViewwrapper.getChronometer().setBase(SystemClock.elapsedRealtime());
                break;
        }

        // The base is set before starting so the immediate tick on start computes from it.
        paramIconDurationViewwrapper.getChronometer().start();
        paramIconDurationViewwrapper.getPlayButton().setImageResource(R.drawable.av_pause);
        paramIconDurationViewwrapper.state = 2;
    }

    /**
     * Explicit getter for {@link #chronometer}
     * @return {@link #chronometer}
     */
    private Chronometer getChronometer() {
        if (this.chronometer == null)
            this.chronometer = (Chronometer) this.getView().findViewById(R.id.chrono_duration);
        return this.chronometer;
    }

    /**
     * Explicit getter for {@link #icon}
     * @return {@link #icon}
     */
    private IconTextView getIcon() {
        if (this.icon == null)
            this.icon = (IconTextView) this.getView().findViewById(R.id.icon);
        return this.icon;
    }

    /**
     * Method used to initialize {@link #pickButton} if needed and get it
     * @return {@link #pickButton}
     */
    private Button getPickButton()
    {
        if (this.pickButton == null)
            this.pickButton = (Button) this.getView().findViewById(R.id.pick_duration);
        return this.pickButton;
    }

    /**
     * Method used to initialize {@link #playButton} if needed and get it
     * @return {@link #playButton}
     */
    private ImageButton getPlayButton()
    {
        if (this.playButton == null)
            this.playButton = (ImageButton) this.getView().findViewById(R.id.play_chrono);
        return this.playButton;
    }

    /**
     * Method used to initialize {@link #resetButton} if needed and get it
     * @return {@link #resetButton}
     */
    private ImageButton getResetButton()
    {
        if (this.resetButton == null)
            this.resetButton = (ImageButton) this.getView().findViewById(R.id.reset_chrono);
        return this.resetButton;
    }

    /**
     * Method used to setup the text format of the chronometer
     */
    private void configureFormat()
    {
        // Any other mask, including null, falls back to HH:mm:ss.
        if ("min:sec:micro".equalsIgnoreCase(this.structureField.getFormatMask()))
        {
            // A 10 ms tick is used for the millisecond display.
            this.formatArgs[0] = 10;
            this.formatArgs[1] = "mm:ss.SSS";
            this.maxDuration   = 3599999;
        }
        else
        {
            this.formatArgs[0] = 1000;
            this.formatArgs[1] = "HH:mm:ss";
            // 86399000 ms is 23:59:59, the largest value HH:mm:ss shows without wrapping past a
            // day.
            this.maxDuration   = 86399000;
        }
    }

    /**
     * Private method used to pause the chronometer and display the play icon
     */
    private void pauseTimer()
    {
        // elapsedTime is read before stopping so that resuming can rebuild the base from it.
        this.elapsedTime = SystemClock.elapsedRealtime() - this.chronometer.getBase();
        this.getChronometer().stop();
        this.getPlayButton().setImageResource(R.drawable.av_play);
        this.state = 1;
    }

    // ======================================== OVERRIDES ==================================================

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean readOnly, boolean forceOpenEdit, Document document, Line line)
    {
        return new DurationFieldView(context, structureField, parent, readOnly);
    }

    @Override
    protected int getHeaderLayoutId()
    {
        return R.layout.grid_header_duration;
    }

    /**
     * method called to disable button and chronometer whenever the view must be readonly or not
     * @see com.elvotia.core.edition.fields.StructureFieldWrapper#enableDisableView(android.view.View, boolean)
     */
    @Override
    public void enableDisableView(View view, boolean enable)
    {
        super.enableDisableView(view, enable);
            this.getPickButton().setClickable(enable);
            this.getChronometer().setClickable(enable);
            this.getResetButton().setClickable(enable);

            if (!enable)
            {
                this.getPlayButton().setVisibility(View.GONE);
                this.getResetButton().setVisibility(View.GONE);
                this.getIcon().setVisibility(View.GONE);
            }
            else
            {
                // The play button is shown again, and re-applying the current value restores the
                // icon and reset-button visibility hidden by the branch above.
                this.getPlayButton().setVisibility(View.VISIBLE);
                setValue(this.valueSet ? getValue() : null);
            }
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public int getLayoutId(boolean forceOpenEdit) {
        return R.layout.list_item_duration;
    }

    /**
     * OverideMethod used to get the value that must be displayed in the field at the moment this is called
     */
    @Override
    public String getValue() {
        // Always a decimal millisecond string, "0" when no value is set.
        return String.valueOf(this.elapsedTime);
    }

    /** Whether a duration was picked, played or set (getValue gives "0" when none was). */
    public boolean isValueSet() {
        return this.valueSet;
    }

    @Override
    public void beforePersist() { }

    /**
     * OverideMethod used to get the old value from the DurationField before the value changed
     */
    @Override
    public String getOldValue() {
        return this.previousValue;
    }

    /**
     * Override method used to get the error message
     */
    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Override method used to set the value to the field. Value must either be a String or a Long
     * @param value The value to be set
     */
    @Override
    public void setValue(Object value)
    {
        // Captured before anything is reset, so getOldValue returns the value from before this
        // call.
        this.previousValue = getValue();
        // A null value or an unparsable string leaves 0 with valueSet false.
        this.elapsedTime   = 0;
        this.valueSet      = false;

        if(value != null)
        {
            if (value instanceof Long)
            {
                this.elapsedTime = (long) value;
                this.valueSet    = true;
            }
            else if (value instanceof String)
            {
                try
                {
                    this.elapsedTime = Long.parseLong((String) value);
                    this.valueSet    = true;
                }
                catch (NumberFormatException e)
                {
                    Log.e("DurationFieldView", "Error while setting DurationField's value (value : " + value + ")", e);
                }
            }
        }
        
        ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The reset button is made INVISIBLE rather than GONE, so it keeps its space
                    // in the layout.
                    if (elapsedTime > 0)
                    {
                        getIcon().setVisibility(View.GONE);
                        getResetButton().setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        getIcon().setVisibility(View.VISIBLE);
                        getResetButton().setVisibility(View.INVISIBLE);
                    }
                    
                    if (valueSet)
                    	displayValue(DurationFieldView.this, elapsedTime);
                    else
                    	displayValue(DurationFieldView.this, context.getString(R.string.pick_duration_label));

                    notifyValueChanged();
                    notifyFieldValueChanged();
                    switchViewToEditable();
                }
            });
    }

    /**
     * OverideMethod used to verify if the DurationField is valid or not
     */
    @Override
    public boolean isValid()
    {
        // A field that is not editable is always valid.
        if (!this.isEditable())
            return true;

        boolean valid = true;

        // The chrono is mandatory and has an empty value
        if (this.isRequired() && (!this.isRequired() || !this.valueSet) && !this.valueSet)
            valid = false;

        if (!valid)
            this.errorMessage = String.format(context.getString(R.string.validation_obligatory_error_msg), structureField.getDisplayLabel());

        return valid;
    }
}
