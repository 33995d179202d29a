/*
 * Edits a search range made of two optional date-times, a start and an end, each held as a
 * Calendar that is null while that side is unset. Tapping a side's date or time button, or its
 * shown date or time text, opens the platform picker for that side. The picker listeners and the
 * clear buttons save the prior encoded value, change only their own side, redraw both sides
 * through updateViews and then fire both change notifications. getValue and setValue convert the
 * pair to and from a "start##end" string of epoch milliseconds.
 */
package elvotia.com.core.ui.fieldview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Each of the two sides has its own set of views: date and time pick buttons, date and time text,
 * an icon and a clear button. Each side's views are shown or hidden together by updateViews
 * according to whether that side's Calendar is null.
 */
public class SearchDateTimeFieldView extends StructureFieldWrapper
{
    private TextView displayDateView;
    private Button dateButton;
    private Button timeButton;
    private TextView displayTimeView;
    private ImageButton nullifyButton;

    private TextView displayDate2View;
    private Button date2Button;
    private Button time2Button;
    private TextView displayTime2View;
    private ImageButton nullify2Button;

    /**
     * A null Calendar means that side is unset, and getValue writes it as 0. A non-null Calendar
     * is created in the device's default time zone by Calendar.getInstance.
     */
    private Calendar startCalendar = null;
    private Calendar endCalendar = null;

    /**
     * Encoded value from before the latest user edit. Only the picker listeners and the clear
     * buttons set it; setValue leaves it untouched.
     */
    private String oldValue;


    public SearchDateTimeFieldView(Context context, StructureField structureField, ViewGroup parent, boolean gridLayoutMode)
    {
        // Listeners are attached after the superclass constructor, because every getter below
        // looks its view up through getView().
        super(context, structureField, parent, gridLayoutMode);

        getDateButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStartDatePicker();
            }
        });

        getTimeButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStartTimePicker();
            }
        });

        getDate2Button().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEndDatePicker();
            }
        });

        getTime2Button().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEndTimePicker();
            }
        });

        // The shown date and time text also opens the pickers. Once a side is set, updateViews
        // hides its pick buttons, so tapping the text is then the only way to change it.
        getDisplayDateView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStartDatePicker();
            }
        });

        getDisplayTimeView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStartTimePicker();
            }
        });

        getDisplayDate2View().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEndDatePicker();
            }
        });

        getDisplayTime2View().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEndTimePicker();
            }
        });

        getNullifyButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The old value is captured before the start side is cleared, so getOldValue
                // reports the range as it was before the clear.
                setOldValue(getValue());
                startCalendar = null;
                updateViews();
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });

        getNullify2Button().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same order as the start-side clear, applied to the end side only.
                setOldValue(getValue());
                endCalendar = null;
                updateViews();
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
    }

    @Override
    public void beforePersist()
    {
        // The persisted label comes from getLabel, so it reflects only the start side.
        this.line.setLabel(getLabel());
    }

    @Override
    public String getLabel()
    {
        // The end side never affects the label. With no start it falls back to the string resource
        // text even when an end is set.
        if (startCalendar != null)
        {
            return DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(startCalendar.getTime());
        }
        return getContext().getText(R.string.field_time_edit).toString();
    }

    @Override
    public String getValue()
    {
        // Example: a start at 1000 ms with no end gives "1000##0", and no start with an end at
        // 5000 ms gives "0##5000".
        if (startCalendar != null && endCalendar != null)
            return String.valueOf(startCalendar.getTimeInMillis() + "##" + endCalendar.getTimeInMillis());
        else if (startCalendar == null && endCalendar != null)
            return String.valueOf("0##" + endCalendar.getTimeInMillis());
        else if (startCalendar != null && endCalendar == null)
            return String.valueOf(startCalendar.getTimeInMillis() + "##0");

        // Both sides unset gives the empty string. setValue reads this as having no "##", so it
        // clears both sides again.
        return "";
    }

    @Override
    public String getOldValue()
    {
        return oldValue;
    }

    private void setOldValue(Object oldValue)
    {
        // The cast holds for every caller here, since getValue returns a String or the empty
        // string.
        this.oldValue = (String) oldValue;
    }

    @Override
    public void setValue(Object value)
    {
        // A null value, or any text without "##", clears both sides.
        if(value != null)
        {
            if(value.toString().contains("##"))
            {
                // Example: "0##5000" splits into "0" and "5000", which leaves start null and sets
                // the end to 5000 ms after the epoch.
                String values[] = value.toString().split("##");
                Calendar startCal = Calendar.getInstance();
                // A side encoded as 0 sets the calendar for that side to null.
                if (!values[0].equals("0")) {
                    startCal.setTimeInMillis(Long.parseLong(values[0]));
                    this.startCalendar = startCal;
                } else {
                    this.startCalendar = null;
                }

                // Each side gets its own Calendar instance, so a later picker edit on one side
                // never changes the other.
                Calendar endCal = Calendar.getInstance();
                if (!values[1].equals("0")) {
                    endCal.setTimeInMillis(Long.parseLong(values[1]));
                    this.endCalendar = endCal;
                } else {
                    this.endCalendar = null;
                }
            }else{
                this.startCalendar = null;
                this.endCalendar = null;
            }
        }else{
            this.startCalendar = null;
            this.endCalendar = null;
        }

        // setValue only redraws. It fires no change notifications and does not touch oldValue,
        // unlike the user-driven edits.
        updateViews();
    }


    @Override
    protected int getLayoutId(boolean gridLayoutMode)
    {
        return R.layout.list_item_datetime_search;
    }

    @Override
    protected int getHeaderLayoutId()
    {
        return R.layout.grid_header_datetime;
    }

    /**
     * This getter and the view getters below it look their view up once, on first use, and reuse
     * the cached reference after that.
     */
    private Button getDateButton()
    {
        if (dateButton == null)
        {
            dateButton = (Button) getView().findViewById(R.id.date);
        }
        return dateButton;
    }

    private Button getTimeButton()
    {
        if (timeButton == null)
        {
            timeButton = (Button) getView().findViewById(R.id.time);
        }
        return timeButton;
    }

    private ImageButton getNullifyButton()
    {
        if (nullifyButton == null)
        {
            nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        }
        return nullifyButton;
    }

    private Button getDate2Button()
    {
        if (date2Button == null)
        {
            date2Button = (Button) getView().findViewById(R.id.date2);
        }
        return date2Button;
    }

    private Button getTime2Button()
    {
        if (time2Button == null)
        {
            time2Button = (Button) getView().findViewById(R.id.time2);
        }
        return time2Button;
    }

    private ImageButton getNullify2Button()
    {
        if (nullify2Button == null)
        {
            nullify2Button = (ImageButton) getView().findViewById(R.id.nullify2);
        }
        return nullify2Button;
    }

    /**
     * Redraws both sides independently. A set side shows its date and time text and its clear
     * button; an unset side shows its pick buttons and icon instead.
     */
    private void updateViews()
    {
        if (this.startCalendar != null)
        {
            long dateInMillis = this.startCalendar.getTimeInMillis();
            // Both date and time text come from the same millisecond value, formatted with the
            // default-locale MEDIUM date and SHORT time styles.
            getDisplayDateView().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateInMillis));
            getDisplayDateView().setVisibility(View.VISIBLE);
            getDateButton().setVisibility(View.GONE);
            getTimeButton().setVisibility(View.GONE);
            getDisplayTimeView().setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(dateInMillis));
            getDisplayTimeView().setVisibility(View.VISIBLE);
            getNullifyButton().setVisibility(View.VISIBLE);
            // The icon and the value text never show together on a side; the icon marks that side
            // as empty.
            getIconView().setVisibility(View.GONE);
        }
        else
        {
            getDateButton().setVisibility(View.VISIBLE);
            getTimeButton().setVisibility(View.VISIBLE);
            getNullifyButton().setVisibility(View.GONE);
            getIconView().setVisibility(View.VISIBLE);
            getDisplayTimeView().setVisibility(View.GONE);
            getDisplayDateView().setVisibility(View.GONE);
        }

        if (this.endCalendar != null)
        {
            long dateInMillis = this.endCalendar.getTimeInMillis();
            getDisplayDate2View().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateInMillis));
            getDisplayDate2View().setVisibility(View.VISIBLE);
            getDate2Button().setVisibility(View.GONE);
            getTime2Button().setVisibility(View.GONE);
            getDisplayTime2View().setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(dateInMillis));
            getDisplayTime2View().setVisibility(View.VISIBLE);
            getNullify2Button().setVisibility(View.VISIBLE);
            getIcon2View().setVisibility(View.GONE);
        }
        else
        {
            getDate2Button().setVisibility(View.VISIBLE);
            getTime2Button().setVisibility(View.VISIBLE);
            getNullify2Button().setVisibility(View.GONE);
            getIcon2View().setVisibility(View.VISIBLE);
            getDisplayTime2View().setVisibility(View.GONE);
            getDisplayDate2View().setVisibility(View.GONE);
        }
    }

    /**
     * The dialog opens on the start side's current date, or on today when the start is unset.
     */
    private void showStartDatePicker()
    {
        if (this.startCalendar != null)
        {
            new DatePickerDialog(context, startDateListener, this.startCalendar.get(Calendar.YEAR), this.startCalendar.get(Calendar.MONTH), this.startCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
        else
        {
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(context, startDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private void showStartTimePicker()
    {
        if (this.startCalendar != null)
        {
            // The last argument selects 24-hour mode. The dialog opens on the stored hour and
            // minute, or on the current time when the start is unset.
            new TimePickerDialog(context, startTimeListener, startCalendar.get(Calendar.HOUR_OF_DAY), this.startCalendar.get(Calendar.MINUTE), true).show();
        }
        else
        {
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(context, startTimeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        }
    }

    /**
     * Mirrors showStartDatePicker, but for the end side and its listener.
     */
    private void showEndDatePicker()
    {
        if (this.endCalendar != null)
        {
            new DatePickerDialog(context, endDateListener, this.endCalendar.get(Calendar.YEAR), this.endCalendar.get(Calendar.MONTH), this.endCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
        else
        {
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(context, endDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Mirrors showStartTimePicker, but for the end side and its listener.
     */
    private void showEndTimePicker()
    {
        if (this.endCalendar != null)
        {
            new TimePickerDialog(context, endTimeListener, endCalendar.get(Calendar.HOUR_OF_DAY), this.endCalendar.get(Calendar.MINUTE), true).show();
        }
        else
        {
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(context, endTimeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        }
    }


    /**
     * Replaces only the year, month and day of the start side. If the start was unset, the new
     * Calendar keeps the current time of day.
     */
    private final android.app.DatePickerDialog.OnDateSetListener startDateListener = new android.app.DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
        {
            setOldValue(getValue());

            if (startCalendar == null)
            {
                startCalendar = Calendar.getInstance();
            }

            // The picker's month is zero-based, as Calendar.MONTH is, so it is stored without
            // conversion.
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateViews();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Replaces only the hour and minute of the start side. If the start was unset, the new
     * Calendar keeps today's date.
     */
    private final android.app.TimePickerDialog.OnTimeSetListener startTimeListener = new android.app.TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            setOldValue(getValue());

            if (startCalendar == null)
            {
                startCalendar = Calendar.getInstance();
            }

            // Seconds and milliseconds are not reset. They keep whatever the Calendar already
            // held, such as the creation instant for a new Calendar, so the encoded millis are
            // rarely whole minutes.
            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startCalendar.set(Calendar.MINUTE, minute);

            updateViews();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Same steps as startDateListener, applied to the end side.
     */
    private final android.app.DatePickerDialog.OnDateSetListener endDateListener = new android.app.DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
        {
            setOldValue(getValue());

            if (endCalendar == null)
            {
                endCalendar = Calendar.getInstance();
            }

            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, month);
            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateViews();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Same steps as startTimeListener, applied to the end side.
     */
    private final android.app.TimePickerDialog.OnTimeSetListener endTimeListener = new android.app.TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            setOldValue(getValue());

            if (endCalendar == null)
            {
                endCalendar = Calendar.getInstance();
            }

            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCalendar.set(Calendar.MINUTE, minute);

            updateViews();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };


    private TextView getDisplayDateView()
    {
        if (displayDateView == null)
        {
            displayDateView = (TextView) getView().findViewById(R.id.display_date);
        }
        return displayDateView;
    }

    private TextView getDisplayTimeView()
    {
        if (displayTimeView == null)
        {
            displayTimeView = (TextView) getView().findViewById(R.id.display_time);
        }
        return displayTimeView;
    }

    /**
     * Cached the same way as the other views. updateViews hides this icon whenever the start side
     * has a value.
     */
    private IconTextView iconView;

    private IconTextView getIconView()
    {
        if (iconView == null)
        {
            iconView = (IconTextView) getView().findViewById(R.id.icon);
        }
        return iconView;
    }

    private TextView getDisplayDate2View()
    {
        if (displayDate2View == null)
        {
            displayDate2View = (TextView) getView().findViewById(R.id.display_date2);
        }
        return displayDate2View;
    }

    private TextView getDisplayTime2View()
    {
        if (displayTime2View == null)
        {
            displayTime2View = (TextView) getView().findViewById(R.id.display_time2);
        }
        return displayTime2View;
    }

    private IconTextView icon2View;

    private IconTextView getIcon2View()
    {
        if (icon2View == null)
        {
            icon2View = (IconTextView) getView().findViewById(R.id.icon2);
        }
        return icon2View;
    }

    /**
     * Only the start side's date and time text and its pick buttons have their clickability
     * toggled here. The end-side controls are left to the superclass call.
     */
    @Override
    public void enableDisableView(View view, boolean enable)
    {
        super.enableDisableView(view, enable);

        getDisplayDateView().setClickable(enable);
        getDisplayTimeView().setClickable(enable);
        getDateButton().setClickable(enable);
        getTimeButton().setClickable(enable);

        if (enable)
        {
            // On enabling, updateViews restores every visibility from the current Calendars,
            // including a clear button hidden by an earlier disable.
            updateViews();
        }
        else
        {
            // Disabling hides only the start side's clear button.
            getNullifyButton().setVisibility(View.GONE);
        }
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
                                                             ViewGroup parent, boolean gridLayoutMode, boolean isStructureFieldUsedInMainList, Document document, Line line)
    {
        // The flags, document and line are not used; each call builds a fresh view from the
        // context, field, parent and layout mode.
        return new SearchDateTimeFieldView(context, structureField, parent, gridLayoutMode);
    }
}
