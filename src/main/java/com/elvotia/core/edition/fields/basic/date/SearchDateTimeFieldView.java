/*
 * Edits a search criterion of two optional date-and-time bounds, start and end, each held as a
 * nullable Calendar. A DatePickerDialog and a 24-hour TimePickerDialog write into the same
 * Calendar, so picking a date keeps the existing hour and minute and picking a time keeps the
 * existing day. After each pick or clear, the previous encoded value is saved in oldValue,
 * refreshDisplay redraws both sides, and both change notifications fire. getValue encodes the pair
 * as "start##end" in epoch milliseconds with "0" for an absent side, keeping the full time, and
 * setValue parses that string back.
 */
package com.elvotia.core.edition.fields.basic.date;

import android.app.Activity;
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

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.util.Calendar;

public class SearchDateTimeFieldView extends StructureFieldWrapper {
    private TextView displayDateView;
    private TextView displayDate2View;
    private TextView displayTimeView;
    private TextView displayTime2View;
    private Button dateButton;
    private Button date2Button;
    private Button timeButton;
    private Button time2Button;
    private IconTextView icon;
    private IconTextView secondIcon;
    private ImageButton nullifyButton;
    private ImageButton nullify2Button;


    /**
     * Encoded value captured just before the most recent pick or clear; getOldValue returns it.
     */
    private String oldValue;
    /**
     * Sets only year, month and day, so the hour and minute already in startDate survive. When no
     * start bound exists yet it begins from the current moment, so a date-only pick carries the
     * current time of day.
     */
    private final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Captured before startDate changes so it holds the encoding from before the change.
            oldValue = getValue();
            if (startDate == null) startDate = Calendar.getInstance();
            startDate.set(Calendar.YEAR, year);
            startDate.set(Calendar.MONTH, monthOfYear);
            startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshDisplay();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Sets only hour and minute. A Calendar created here keeps the seconds and milliseconds of the
     * moment it was made, so the encoded millis are generally not a whole minute, and a day not
     * yet chosen defaults to today.
     */
    private final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            oldValue = getValue();
            if (startDate == null) startDate = Calendar.getInstance();
            startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startDate.set(Calendar.MINUTE, minute);
            refreshDisplay();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Same steps as startDateListener, applied to endDate.
     */
    private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            oldValue = getValue();
            if (endDate == null) endDate = Calendar.getInstance();
            endDate.set(Calendar.YEAR, year);
            endDate.set(Calendar.MONTH, monthOfYear);
            endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshDisplay();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Same steps as startTimeListener, applied to endDate.
     */
    private final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            oldValue = getValue();
            if (endDate == null) endDate = Calendar.getInstance();
            endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endDate.set(Calendar.MINUTE, minute);
            refreshDisplay();
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    };

    /**
     * Declared after the listeners, which works because the anonymous classes read these fields
     * only when a pick happens, not while the fields are initialized. Null means that side is
     * absent and encodes as "0".
     */
    private Calendar startDate = null;
    private Calendar endDate = null;

    /**
     * Each button and each formatted text opens the matching picker, so a filled bound can be
     * edited by tapping its shown date or time. None of these lookups is null-checked, so a layout
     * without one of the ids throws NullPointerException here.
     */
    public SearchDateTimeFieldView(Context context, StructureField structureField, ViewGroup parent, boolean isInList) {
        super(context, structureField, parent, isInList);

        getDateButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });
        getTimeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartTimePicker();
            }
        });
        getDate2Button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndDatePicker();
            }
        });
        getTime2Button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndTimePicker();
            }
        });
        getDisplayDateView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });
        getDisplayTimeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartTimePicker();
            }
        });
        getDisplayDate2View().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndDatePicker();
            }
        });
        getDisplayTime2View().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndTimePicker();
            }
        });
        // Clears only the start bound, redraws and notifies listeners.
        getNullifyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded before clearing so getOldValue reports the bound that was removed.
                oldValue = getValue();
                startDate = null;
                refreshDisplay();
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
        getNullify2Button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded first for the same reason as the start clear; only endDate becomes
                // null.
                oldValue = getValue();
                endDate = null;
                refreshDisplay();
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
    }


    private IconTextView getIcon() {
        if (icon == null) icon = getView().findViewById(R.id.icon);
        return icon;
    }

    private IconTextView getSecondIcon() {
        if (secondIcon == null) secondIcon = getView().findViewById(R.id.icon2);
        return secondIcon;
    }

    private ImageButton getNullifyButton() {
        if (nullifyButton == null) nullifyButton = getView().findViewById(R.id.nullify);
        return nullifyButton;
    }

    private ImageButton getNullify2Button() {
        if (nullify2Button == null) nullify2Button = getView().findViewById(R.id.nullify2);
        return nullify2Button;
    }

    private Button getTimeButton() {
        if (timeButton == null) timeButton = getView().findViewById(R.id.time);
        return timeButton;
    }

    private Button getTime2Button() {
        if (time2Button == null) time2Button = getView().findViewById(R.id.time2);
        return time2Button;
    }

    /**
     * For each side, a set bound shows its MEDIUM date and SHORT time in the device locale plus
     * its clear button; an absent bound shows the separate date and time buttons and the icon
     * instead. The sides are handled separately.
     */
    private void refreshDisplay() {
        if (startDate != null) {
            long time = startDate.getTimeInMillis();
            getDisplayDateView().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(time));
            getDisplayDateView().setVisibility(View.VISIBLE);
            getDateButton().setVisibility(View.GONE);
            getTimeButton().setVisibility(View.GONE);
            getDisplayTimeView().setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time));
            getDisplayTimeView().setVisibility(View.VISIBLE);
            getNullifyButton().setVisibility(View.VISIBLE);
            getIcon().setVisibility(View.GONE);
        } else {
            getDateButton().setVisibility(View.VISIBLE);
            getTimeButton().setVisibility(View.VISIBLE);
            getNullifyButton().setVisibility(View.GONE);
            getIcon().setVisibility(View.VISIBLE);
            getDisplayTimeView().setVisibility(View.GONE);
            getDisplayDateView().setVisibility(View.GONE);

        }
        if (endDate != null) {
            long time = endDate.getTimeInMillis();
            getDisplayDate2View().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(time));
            getDisplayDate2View().setVisibility(View.VISIBLE);
            getDate2Button().setVisibility(View.GONE);
            getTime2Button().setVisibility(View.GONE);
            getDisplayTime2View().setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time));
            getDisplayTime2View().setVisibility(View.VISIBLE);
            getNullify2Button().setVisibility(View.VISIBLE);
            getSecondIcon().setVisibility(View.GONE);
        } else {
            getDate2Button().setVisibility(View.VISIBLE);
            getTime2Button().setVisibility(View.VISIBLE);
            getNullify2Button().setVisibility(View.GONE);
            getSecondIcon().setVisibility(View.VISIBLE);
            getDisplayTime2View().setVisibility(View.GONE);
            getDisplayDate2View().setVisibility(View.GONE);
        }
    }

    /**
     * Presets to the stored day or to today. Calendar and DatePickerDialog both use zero-based
     * months, so MONTH is passed through unchanged.
     */
    private void showStartDatePicker() {
        if(startDate != null){
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, startDateListener, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
        else{
            Calendar cal = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, startDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    /**
     * Opens a 24-hour time picker (the final true) preset to the stored hour and minute, or to now
     * when the start is absent; the result goes to startTimeListener.
     */
    private void showStartTimePicker() {
        if(startDate != null){
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, startTimeListener, startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        }
        else{
            Calendar cal = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, startTimeListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        }
    }

    /**
     * Same as showStartDatePicker, reading and writing endDate through endDateListener.
     */
    private void showEndDatePicker() {
        if(endDate != null){
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, endDateListener, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
        else{
            Calendar cal = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, endDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    /**
     * Same as showStartTimePicker, reading and writing endDate through endTimeListener.
     */
    private void showEndTimePicker() {
        if(endDate != null){
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, endTimeListener, endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        }
        else{
            Calendar cal = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, endTimeListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        }
    }


    /**
     * Looked up on first use and cached in its field, like the other view getters.
     */
    private Button getDateButton() {
        if (dateButton == null) dateButton = getView().findViewById(R.id.date);
        return dateButton;
    }

    private Button getDate2Button() {
        if (date2Button == null) date2Button = getView().findViewById(R.id.date2);
        return date2Button;
    }

    private TextView getDisplayDateView() {
        if (displayDateView == null) displayDateView = getView().findViewById(R.id.display_date);
        return displayDateView;
    }

    private TextView getDisplayDate2View() {
        if (displayDate2View == null) displayDate2View = getView().findViewById(R.id.display_date2);
        return displayDate2View;
    }

    private TextView getDisplayTimeView() {
        if (displayTimeView == null) displayTimeView = getView().findViewById(R.id.display_time);
        return displayTimeView;
    }

    private TextView getDisplayTime2View() {
        if (displayTime2View == null) displayTime2View = getView().findViewById(R.id.display_time2);
        return displayTime2View;
    }


    @Override
    public void beforePersist() {
        // Stores the start-based label, or the prompt text, on the line.
        line.setLabel(getLabel());
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean isInList, boolean hasAuthorWriteAccess, Document document, Line line) {
        // Builds a new instance from the first four arguments only; the access flag, document and
        // line are not passed on.
        return new SearchDateTimeFieldView(context, structureField, parent, isInList);
    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);

        getDisplayDateView().setClickable(enabled);
        getDisplayTimeView().setClickable(enabled);
        getDateButton().setClickable(enabled);
        getTimeButton().setClickable(enabled);
        // Only the start-side controls change clickability. Disabling hides the start clear button
        // and leaves the end side as it is; enabling reruns refreshDisplay to restore the
        // visibility rules.
        if (enabled) refreshDisplay();
        else {
            getNullifyButton().setVisibility(View.GONE);
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_datetime;
    }

    @Override
    public String getLabel() {
        // With a start bound the label shows its date and time through DATETIME_FORMAT; otherwise
        // it is the localized time edit prompt. The end bound is never used.
        String label = "";
        if (startDate != null) {
            label = DAConstants.DATETIME_FORMAT.format(startDate.getTime());
        } else {
            label = getContext().getText(R.string.field_time_edit).toString();
        }
        return label;
    }

    @Override
    public int getLayoutId(boolean isInList) {
        return R.layout.list_item_datetime_search;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }


    @Override
    public String getValue() {
        // Keeps the full millisecond instant and leaves the Calendars unchanged, so the same day
        // at two times encodes differently. A start with no end gives "<startMillis>##0". Both
        // null gives the empty string, which setValue reads back as both absent because it
        // contains no "##".
        String value = "";
        if (startDate != null && endDate != null) {
            value = String.valueOf(startDate.getTimeInMillis() + "##" + endDate.getTimeInMillis());
        } else if (startDate == null && endDate != null) {
            value = String.valueOf("0##" + endDate.getTimeInMillis());
        } else if (startDate != null && endDate == null) {
            value = String.valueOf(startDate.getTimeInMillis() + "##" + "0");
        }
        return value;
    }


    /**
     * Parses the getValue format. A side given as "0" clears that bound. Input
     * without "##", or null, clears both. The refresh is posted to the UI thread, so context must
     * be an Activity.
     */
    @Override
    public void setValue(Object value) {
        if (value != null) {
            if (value.toString().contains("##")) {
                String[] values = value.toString().split("##");

                // A new Calendar for each side keeps the two bounds from sharing one mutable
                // instance.
                Calendar date = Calendar.getInstance();
                // "0" marks an absent side; any other text must parse as a long, or parseLong
                // throws NumberFormatException.
                if(!values[0].equals("0")){
                    date.setTimeInMillis(Long.parseLong(values[0]));
                    startDate = date;
                } else startDate = null;
                date = Calendar.getInstance();
                if(!values[1].equals("0")){
                    date.setTimeInMillis(Long.parseLong(values[1]));
                    endDate = date;
                } else endDate = null;

            } else {
                startDate = null;
                endDate = null;
            }
        } else {
            startDate = null;
            endDate = null;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDisplay();
            }
        });
    }
}
