/*
 * Edits a search date range as two optional dates, start and end. Each date shows either as a pick
 * button with a today shortcut and icon, or as formatted text with a clear button. Clicks open a
 * DatePickerDialog or set or clear one date, and refreshViews swaps the visible controls to match
 * the startDate and endDate fields. getValue encodes the range as two midnight millisecond counts
 * joined by "##", with "0" for a missing side, and setValue parses that same format back.
 */
package elvotia.com.core.ui.fieldview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class SearchDateFieldView extends StructureFieldWrapper {
    private Button valueButton;
    private ImageButton nullifyButton;
    private Button value2Button;
    private ImageButton nullify2Button;
    private TextView displayValue;
    private Button todayButton;
    private IconTextView icon;
    private TextView displayValue2;
    private Button today2Button;
    private IconTextView icon2;
    /**
     * Both bounds are null when unset. getValue truncates them to midnight in place, so reading
     * the value also changes these calendars.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;

    /**
     * Holds the value recorded by the date picker listeners just before they change a date;
     * getOldValue returns it.
     */
    private String oldValue;

    public SearchDateFieldView(Context context, StructureField structureField, ViewGroup llMainLayout, boolean isFieldsEditGroup) {
        super(context, structureField, llMainLayout, isFieldsEditGroup);
        // The pick and clear buttons are used without a null check, while the display texts and
        // today buttons are checked for null before a listener is attached.
        getValueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        getValue2Button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });
        if (getDisplayValue() != null) {
            getDisplayValue().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStartDatePicker();
                }
            });
        }

        getNullifyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a date or setting it to today fires both notifications at once, whereas
                // picking a date in the dialog only refreshes the views.
                startDate = null;
                refreshViews();
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
        if (getTodayButton() != null) {
            getTodayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDate = Calendar.getInstance();
                    refreshViews();
                    notifyValueChanged();
                    notifyFieldValueChanged();
                }
            });
        }
        if (getDisplayValue2() != null) {
            getDisplayValue2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEndDatePicker();
                }
            });
        }

        getNullify2Button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDate = null;
                refreshViews();
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        });
        if (getToday2Button() != null) {
            getToday2Button().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endDate = Calendar.getInstance();
                    refreshViews();
                    notifyValueChanged();
                    notifyFieldValueChanged();
                }
            });
        }
    }

    @Override
    public void beforePersist() {
        // Stores the start date text as the line's label; the end date does not appear in the
        // label.
        line.setLabel(getLabel());
    }

    @Override
    public String getLabel() {
        // Uses the start date alone, formatted with the local-time-zone format, or the generic
        // edit prompt when no start date is set.
        return (startDate != null) ? DateUtils.SIMPLE_DATE_FORMAT_LOCAL_TZ.format(startDate.getTime()) : getContext().getText(R.string.field_date_edit).toString();
    }

    @Override
    public String getValue() {
        String newValue;
        if (startDate != null && endDate != null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);
            newValue = String.valueOf(startDate.getTimeInMillis() + "##" + endDate.getTimeInMillis());
        } else if (startDate == null && endDate != null) {
            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);
            newValue = String.valueOf("0##" + endDate.getTimeInMillis());
        } else if (startDate != null && endDate == null) {
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            newValue = String.valueOf(startDate.getTimeInMillis() + "##" + "0");
        } else {
            newValue = "";
        }
        return newValue;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    /**
     * Takes any object but casts it to String, so a non-String argument throws ClassCastException.
     */
    public void setOldValue(Object value) {
        oldValue = (String) value;

    }

    @Override
    public void setValue(Object newValue) {
        if (newValue != null) {
            // A value without "##", or a null value, clears both dates. A part equal to "0" clears
            // that date.
            if (newValue.toString().contains("##")) {
                // Each part that is not "0" is parsed as milliseconds with Long.parseLong, so a
                // non-numeric part throws NumberFormatException.
                String[] dates = newValue.toString().split("##");
                // A fresh Calendar is built for each side, so the earlier calendars are replaced
                // rather than changed.
                Calendar newStartCalendar = Calendar.getInstance();
                if (!dates[0].equals("0")) {
                    newStartCalendar.setTimeInMillis(Long.parseLong(dates[0]));
                    startDate = newStartCalendar;
                } else {
                    startDate = null;
                }
                Calendar newEndCalendar = Calendar.getInstance();
                if (!dates[1].equals("0")) {
                    newEndCalendar.setTimeInMillis(Long.parseLong(dates[1]));
                    endDate = newEndCalendar;
                } else {
                    endDate = null;
                }
            } else {
                startDate = null;
                endDate = null;
            }
        } else {
            startDate = null;
            endDate = null;
        }
        // Redraws even when both dates were cleared, so the pick buttons reappear; unlike the
        // button handlers, this fires no change notification.
        refreshViews();
    }

    @Override
    protected int getLayoutId(boolean isFieldsEditGroup) {
        return R.layout.list_item_date_search;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_date;
    }

    /**
     * Each control is looked up on first use and cached; a lookup that finds nothing is tried
     * again on the next call.
     */
    private Button getValueButton() {
        if (valueButton == null) {
            valueButton = (Button) getView().findViewById(R.id.valueDate);
        }
        return valueButton;
    }

    private ImageButton getNullifyButton() {
        if (nullifyButton == null) {
            nullifyButton = (ImageButton) getView().findViewById(R.id.nullify);
        }
        return nullifyButton;
    }

    private Button getValue2Button() {
        if (value2Button == null) {
            value2Button = (Button) getView().findViewById(R.id.value2);
        }
        return value2Button;
    }

    private ImageButton getNullify2Button() {
        if (nullify2Button == null) {
            nullify2Button = (ImageButton) getView().findViewById(R.id.nullify2);
        }
        return nullify2Button;
    }

    private void refreshViews() {
        // A set date shows its medium-format text and clear button and hides the pick button,
        // today button and icon; an unset date shows the reverse. The end side mirrors this with
        // the second set of controls.
        if (startDate != null) {
            getDisplayValue().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(startDate.getTimeInMillis()));
            getValueButton().setVisibility(View.GONE);
            getTodayButton().setVisibility(View.GONE);
            getDisplayValue().setVisibility(View.VISIBLE);
            getIcon().setVisibility(View.GONE);
            getNullifyButton().setVisibility(View.VISIBLE);
        } else {
            getNullifyButton().setVisibility(View.GONE);
            getValueButton().setVisibility(View.VISIBLE);
            getTodayButton().setVisibility(View.VISIBLE);
            getIcon().setVisibility(View.VISIBLE);
            getDisplayValue().setVisibility(View.GONE);
        }
        if (endDate != null) {
            getDisplayValue2().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(endDate.getTimeInMillis()));
            getValue2Button().setVisibility(View.GONE);
            getToday2Button().setVisibility(View.GONE);
            getDisplayValue2().setVisibility(View.VISIBLE);
            getIcon2().setVisibility(View.GONE);
            getNullify2Button().setVisibility(View.VISIBLE);
        } else {
            getNullify2Button().setVisibility(View.GONE);
            getValue2Button().setVisibility(View.VISIBLE);
            getToday2Button().setVisibility(View.VISIBLE);
            getIcon2().setVisibility(View.VISIBLE);
            getDisplayValue2().setVisibility(View.GONE);
        }
    }

    private void showStartDatePicker() {
        // The dialog opens on the current start date, or on today's date when none is set.
        if (startDate != null) {
            DatePickerDialog dialog = new DatePickerDialog(context, startDateListener,
                    startDate.get(Calendar.YEAR),
                    startDate.get(Calendar.MONTH),
                    startDate.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        } else {
            Calendar today = Calendar.getInstance();
            DatePickerDialog dialog = new DatePickerDialog(context, startDateListener,
                    today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH),
                    today.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    private void showEndDatePicker() {
        if (endDate != null) {
            DatePickerDialog dialog = new DatePickerDialog(context, endDateListener,
                    endDate.get(Calendar.YEAR),
                    endDate.get(Calendar.MONTH),
                    endDate.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        } else {
            Calendar today = Calendar.getInstance();
            DatePickerDialog dialog = new DatePickerDialog(context, endDateListener,
                    today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH),
                    today.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    private final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Captures the encoded value before the change, which also truncates the existing
            // bounds to midnight.
            setOldValue(getValue());
            if (startDate == null) {
                // A newly created calendar keeps the current time of day until getValue truncates
                // it. Only year, month and day come from the dialog, and the month is zero-based
                // as in Calendar.
                startDate = Calendar.getInstance();
            }
            startDate.set(Calendar.YEAR, year);
            startDate.set(Calendar.MONTH, monthOfYear);
            startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshViews();
        }
    };
    private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Same steps as the start listener, applied to the end date.
            setOldValue(getValue());
            if (endDate == null) {
                endDate = Calendar.getInstance();
            }
            endDate.set(Calendar.YEAR, year);
            endDate.set(Calendar.MONTH, monthOfYear);
            endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            refreshViews();
        }
    };

    private TextView getDisplayValue() {
        if (displayValue == null) {
            displayValue = (TextView) getView().findViewById(R.id.display_value);
        }
        return displayValue;
    }

    private Button getTodayButton() {
        if (todayButton == null) {
            todayButton = (Button) getView().findViewById(R.id.today);
        }
        return todayButton;
    }

    private IconTextView getIcon() {
        if (icon == null) {
            icon = (IconTextView) getView().findViewById(R.id.icon);
        }
        return icon;
    }

    private TextView getDisplayValue2() {
        if (displayValue2 == null) {
            displayValue2 = (TextView) getView().findViewById(R.id.display_value2);
        }
        return displayValue2;
    }

    private Button getToday2Button() {
        if (today2Button == null) {
            today2Button = (Button) getView().findViewById(R.id.today2);
        }
        return today2Button;
    }

    private IconTextView getIcon2() {
        if (icon2 == null) {
            icon2 = (IconTextView) getView().findViewById(R.id.icon2);
        }
        return icon2;
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        super.enableDisableView(view, enable);
        getDisplayValue().setClickable(enable);
        getValueButton().setClickable(enable);
        getTodayButton().setClickable(enable);
        if (enable) {
            refreshViews();
        } else {
            getNullifyButton().setVisibility(View.GONE);

        }
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup llMainLayout, boolean isFieldsEditGroup, boolean isMainListField, Document document, Line line) {
        return new SearchDateFieldView(context, structureField, llMainLayout, isFieldsEditGroup);
    }
}
