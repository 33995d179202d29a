/*
 * Edits a search criterion made of two optional calendar days, a start bound and an end bound,
 * each kept as a nullable Calendar. Each bound has a pick button that opens a DatePickerDialog, a
 * today button where the layout has one, a formatted display text and a clear button.
 * refreshDisplay switches each side between its empty-state controls and its filled-state controls
 * on its own. Each user action changes a Calendar, calls refreshDisplay and then fires both change
 * notifications. getValue encodes the pair as "start##end" in epoch milliseconds with "0" for an
 * absent side, and setValue parses that same string back.
 */
package com.elvotia.core.edition.fields.basic.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.util.Calendar;

public class SearchDateFieldView extends StructureFieldWrapper {
    private TextView displayValueView;
    private TextView displayValue2View;
    private Button valueDateButton;
    private Button value2Button;
    private IconTextView icon;
    private IconTextView secondIcon;
    private ImageButton nullifyButton;
    private ImageButton nullify2Button;
    private Button todayButton;
    private Button today2Button;


    /**
     * Encoded value from just before the latest date pick, captured by the picker listeners
     * through getValue; the clear and today buttons leave it as it was.
     */
    private String oldValue;

    /**
     * Null means the bound is absent and is encoded as "0". A non-null Calendar carries the chosen
     * day, and getValue resets its time of day to midnight in place.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;

    /**
     * Sets only year, month and day, so an existing startDate keeps its other fields; the first
     * pick starts from the current moment. The previous encoded value is recorded before the
     * change so getOldValue reports the state before this pick.
     */
    private final DatePickerDialog.OnDateSetListener startDateListener = (view, year, monthOfYear, dayOfMonth) -> {
        setOldValue(getValue());
        if (startDate == null)
            startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, year);
        startDate.set(Calendar.MONTH, monthOfYear);
        startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        refreshDisplay();
        notifyValueChanged();
        notifyFieldValueChanged();
    };

    /**
     * Same steps as startDateListener, applied to endDate.
     */
    private final DatePickerDialog.OnDateSetListener endDateListener = (view, year, monthOfYear, dayOfMonth) -> {
        setOldValue(getValue());
        if (endDate == null)
            endDate = Calendar.getInstance();
        endDate.set(Calendar.YEAR, year);
        endDate.set(Calendar.MONTH, monthOfYear);
        endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        refreshDisplay();
        notifyValueChanged();
        notifyFieldValueChanged();
    };


    /**
     * Wires each control once at construction. The display texts and today buttons are
     * null-checked because findViewById returns null when the inflated layout lacks that id; the
     * pick and clear buttons are used without a check.
     */
    public SearchDateFieldView(Context context, StructureField structureField, ViewGroup parent, boolean isInList) {
        super(context, structureField, parent, isInList);

        // The pick button and the formatted date both open the same picker, so a set bound can be
        // changed without clearing it first.
        getValueDateButton().setOnClickListener(view -> showStartDatePicker());
        getValue2Button().setOnClickListener(view -> showEndDatePicker());
        if (getDisplayValueView() != null)
            getDisplayValueView().setOnClickListener(view -> showStartDatePicker());

        // A null bound is encoded as "0" on this side by getValue.
        getNullifyButton().setOnClickListener(view -> {
            startDate = null;
            refreshDisplay();
            notifyValueChanged();
            notifyFieldValueChanged();
        });

        if (getTodayButton() != null) {
            getTodayButton().setOnClickListener(view -> {
                // The fresh Calendar holds the current moment including the time of day, which is
                // dropped once getValue truncates to midnight.
                startDate = Calendar.getInstance();
                refreshDisplay();
                notifyValueChanged();
                notifyFieldValueChanged();
            });
        }

        if (getDisplayValue2View() != null)
            getDisplayValue2View().setOnClickListener(view -> showEndDatePicker());

        getNullify2Button().setOnClickListener(view -> {
            endDate = null;
            refreshDisplay();
            notifyValueChanged();
            notifyFieldValueChanged();
        });

        if (getToday2Button() != null) {
            getToday2Button().setOnClickListener(view -> {
                endDate = Calendar.getInstance();
                refreshDisplay();
                notifyValueChanged();
                notifyFieldValueChanged();
            });
        }
    }

    /**
     * Each view getter looks its view up on first use and caches it in its field; since the cache
     * test is a null check, a lookup that returned null is repeated on the next call.
     */
    private Button getValueDateButton() {
        if (valueDateButton == null) valueDateButton = getView().findViewById(R.id.valueDate);
        return valueDateButton;
    }

    private Button getValue2Button() {
        if (value2Button == null) value2Button = getView().findViewById(R.id.value2);
        return value2Button;
    }

    private TextView getDisplayValueView() {
        if (displayValueView == null) displayValueView = getView().findViewById(R.id.display_value);
        return displayValueView;
    }

    private TextView getDisplayValue2View() {
        if (displayValue2View == null) displayValue2View = getView().findViewById(R.id.display_value2);
        return displayValue2View;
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

    private Button getTodayButton() {
        if (todayButton == null) todayButton = getView().findViewById(R.id.today);
        return todayButton;
    }

    private Button getToday2Button() {
        if (today2Button == null) today2Button = getView().findViewById(R.id.today2);
        return today2Button;
    }

    /**
     * Presets the dialog to the stored start day, or to the current date when no start is set; the
     * chosen date comes back through startDateListener.
     */
    private void showStartDatePicker() {
        if (startDate != null) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, startDateListener, startDate.get(Calendar.YEAR),
                    startDate.get(Calendar.MONTH),
                    startDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else {
            Calendar date = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, startDateListener, date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    private void showEndDatePicker() {
        if (endDate != null) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, endDateListener, endDate.get(Calendar.YEAR),
                    endDate.get(Calendar.MONTH),
                    endDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else {
            Calendar date = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, endDateListener, date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    /**
     * For each side, shows either the formatted day with its clear button, or the pick button,
     * today button and icon when that side is null. The two sides are handled separately, so one
     * can be filled while the other is empty.
     */
    private void refreshDisplay() {
        if (startDate != null) {
            getDisplayValueView().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(startDate.getTimeInMillis()));
            getValueDateButton().setVisibility(View.GONE);
            getTodayButton().setVisibility(View.GONE);
            getDisplayValueView().setVisibility(View.VISIBLE);
            getIcon().setVisibility(View.GONE);
            getNullifyButton().setVisibility(View.VISIBLE);
        } else {
            getNullifyButton().setVisibility(View.GONE);
            getValueDateButton().setVisibility(View.VISIBLE);
            getTodayButton().setVisibility(View.VISIBLE);
            getIcon().setVisibility(View.VISIBLE);
            getDisplayValueView().setVisibility(View.GONE);
        }
        if (endDate != null) {
            getDisplayValue2View().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(endDate.getTimeInMillis()));
            getValue2Button().setVisibility(View.GONE);
            getToday2Button().setVisibility(View.GONE);
            getDisplayValue2View().setVisibility(View.VISIBLE);
            getSecondIcon().setVisibility(View.GONE);
            getNullify2Button().setVisibility(View.VISIBLE);
        } else {
            getNullify2Button().setVisibility(View.GONE);
            getValue2Button().setVisibility(View.VISIBLE);
            getToday2Button().setVisibility(View.VISIBLE);
            getSecondIcon().setVisibility(View.VISIBLE);
            getDisplayValue2View().setVisibility(View.GONE);
        }
    }

    @Override
    public void beforePersist() {
        // Stores the readable start date, or the placeholder text, as the line's label.
        line.setLabel(getLabel());
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean isInList, boolean hasAuthorWriteAccess, Document document, Line line) {
        // Builds a new instance from the first four arguments only; the access flag, document and
        // line are not passed on.
        return new SearchDateFieldView(context, structureField, parent, isInList);
    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);

        getDisplayValueView().setClickable(enabled);
        getValueDateButton().setClickable(enabled);
        getTodayButton().setClickable(enabled);
        // Enabling restores the visibility rules through refreshDisplay; disabling hides only the
        // start-side clear button and leaves the end-side controls as they are.
        if (enabled) refreshDisplay();
        else {
            getNullifyButton().setVisibility(View.GONE);
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_date;
    }

    @Override
    public String getLabel() {
        String label = getContext().getText(R.string.field_date_edit).toString();
        // Without a start bound the label is the localized edit prompt; the end bound never
        // contributes to the label.
        if (startDate != null) label = DAConstants.DATE_FORMAT.format(startDate.getTime());
        return label;
    }

    @Override
    public int getLayoutId(boolean isInList) {
        return R.layout.list_item_date_search;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    /**
     * Encodes as "start##end" in epoch milliseconds after moving each present Calendar to
     * midnight, so a day picked at any hour encodes the same. Both set gives
     * "<startMillis>##<endMillis>", only end gives "0##<endMillis>", only start gives
     * "<startMillis>##0", and neither gives the empty string. The truncation writes into startDate
     * and endDate themselves.
     */
    @Override
    public String getValue() {
        String value = "";
        if (startDate != null && endDate != null) {
            // Midnight is taken in the Calendar's own time zone, the device default for instances
            // from Calendar.getInstance.
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);
            value = String.valueOf(startDate.getTimeInMillis() + "##" + endDate.getTimeInMillis());
        } else if ((startDate == null && endDate != null) || (startDate != null && endDate == null)) {

            if (startDate == null) {
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
                value = String.valueOf("0##" + endDate.getTimeInMillis());
            } else {
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                value = String.valueOf(startDate.getTimeInMillis() + "##" + "0");
            }
        }
        return value;
    }


    public void setOldValue(Object oldValue) {
        // The cast accepts null and any String; any other type throws ClassCastException.
        this.oldValue = (String) oldValue;
    }

    /**
     * Parses the getValue format. A side given as "0" clears that bound. Input without "##", or
     * null, clears both. The display refresh is posted to
     * the UI thread, so context must be an Activity.
     */
    @Override
    public void setValue(Object value) {
        if (value != null) {
            if (value.toString().contains("##")) {
                String[] values = value.toString().split("##");

                // A new Calendar for each side keeps startDate and endDate from sharing one
                // instance, which the listeners would otherwise change together.
                Calendar date = Calendar.getInstance();
                // "0" is the absent-side marker written by getValue; any other text must parse as
                // a long, or parseLong throws NumberFormatException.
                if (!"0".equals(values[0])) {
                    date.setTimeInMillis(Long.parseLong(values[0]));
                    startDate = date;
                } else startDate = null;
                date = Calendar.getInstance();
                if (!"0".equals(values[1])) {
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
        ((Activity) context).runOnUiThread(this::refreshDisplay);
    }

}
