/*
 * Edits a date-and-time field held in a Calendar and exposed as epoch milliseconds, or "" when the
 * calendar is null. Separate date and time pickers each replace only their own fields, and
 * clearing nulls the calendar. Every change refreshes the medium date and short time texts through
 * updateViews before raising both change notifications. setValue can fill in the current moment
 * once for fields using the current date, and setAccessRightsConditioned re-runs setValue so that
 * default is decided again. beforePersist copies the DAConstants.DATETIME_FORMAT label into the
 * line.
 */
package com.elvotia.core.edition.fields.basic.date;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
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

public class DateTimeFieldView extends StructureFieldWrapper {

  /**
   * Null means no value; the constructor starts it at the current moment.
   */
  private Calendar calendar;

  private Button dateButton;

  private TextView displayDate;

  private TextView displayTime;

  private ImageButton nullifyButton;

  private Button timeButton;

  private IconTextView iconView;

  /**
   * Set once the current-date default has been applied and never reset, so the default is applied
   * at most once per instance.
   */
  private boolean currentDateApplied = false;

  /**
   * Value before the latest change; setValue sets it to the new value itself.
   */
  private String oldValue;

  /**
   * Method references route the picker callbacks to the public onDateSet and onTimeSet methods.
   */
  private final DatePickerDialog.OnDateSetListener dateSetListener = this::onDateSet;

  private final TimePickerDialog.OnTimeSetListener timeSetListener = this::onTimeSet;

  public DateTimeFieldView() {

  }

  private Button getDateButton() {
    return null == dateButton ? dateButton = (Button) this.getView().findViewById(R.id.date) : dateButton;
  }

  private TextView getDisplayDate() {
    return null == displayDate ? displayDate = (TextView) this.getView().findViewById(R.id.display_date) : displayDate;
  }

  private TextView getDisplayTime() {
    return null == displayTime ? displayTime = (TextView) this.getView().findViewById(R.id.display_time) : displayTime;
  }

  private IconTextView getIconView() {
    return iconView == null ? iconView = (IconTextView) this.getView().findViewById(R.id.icon) : iconView;
  }

  private ImageButton getNullifyButton() {
    return null == nullifyButton ? nullifyButton = (ImageButton) this.getView().findViewById(R.id.nullify)
        : nullifyButton;
  }

  private Button getTimeButton() {
    return null == timeButton ? timeButton = (Button) this.getView().findViewById(R.id.time) : timeButton;
  }

  private void showDatePicker() {
    DatePickerDialog dateDialog;
    if (null != calendar) {
      dateDialog = new DatePickerDialog(context, dateSetListener, calendar.get(Calendar.YEAR), calendar
          .get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }
    else {
      Calendar now = Calendar.getInstance();
      dateDialog = new DatePickerDialog(context, dateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
          .get(Calendar.DATE));
    }
    // An empty title clears any title the dialog sets itself.
    dateDialog.setTitle("");
    dateDialog.show();
  }

  private void showTimePicker() {
    TimePickerDialog timeDialog;
    if (null != calendar) {
      // The time picker uses 24-hour mode and starts from the stored hour and minute, or from now
      // when there is no value.
      timeDialog = new TimePickerDialog(context, timeSetListener, calendar
          .get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
    }
    else {
      Calendar now = Calendar.getInstance();
      timeDialog = new TimePickerDialog(context, timeSetListener, now.get(Calendar.HOUR_OF_DAY), now
          .get(Calendar.MINUTE), true);
    }
    timeDialog.setTitle("");
    timeDialog.show();
  }

  private void updateViews() {
    if (null != calendar) {
      long calendarTimeInMillis = calendar.getTimeInMillis();
      getDisplayDate().setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Long.valueOf(calendarTimeInMillis)));
      getDisplayDate().setVisibility(View.VISIBLE);
      getDateButton().setVisibility(View.GONE);
      getTimeButton().setVisibility(View.GONE);
      getDisplayTime().setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(calendarTimeInMillis)));
      getDisplayTime().setVisibility(View.VISIBLE);
      getNullifyButton().setVisibility(View.VISIBLE);
      getIconView().setVisibility(View.GONE);
    }
    else {
      // When the field is not editable, the date and time buttons keep their previous visibility.
      if (isEditable()) {
        getDateButton().setVisibility(View.VISIBLE);
        getTimeButton().setVisibility(View.VISIBLE);
      }
      getNullifyButton().setVisibility(View.GONE);
      getIconView().setVisibility(View.VISIBLE);
      getDisplayTime().setVisibility(View.GONE);
      getDisplayDate().setVisibility(View.GONE);
    }
  }

  @Override
  public void beforePersist() {
    line.setLabel(getLabel());
  }

  @Override
  public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
        ViewGroup parent,
        boolean localMode, boolean modifiable, Document document, Line line) {
    return new DateTimeFieldView(context, structureField, parent, localMode);
  }

  @Override
  public void enableDisableView(View parent, boolean enabled) {
    super.enableDisableView(parent, enabled);
    getDisplayDate().setClickable(enabled);
    getDisplayTime().setClickable(enabled);
    getNullifyButton().setClickable(enabled);
    if (enabled) {
      updateViews();
    }
    else {
      // Disabling removes the pick and clear buttons entirely, while the shown date and time stay
      // visible but stop responding to clicks.
      getNullifyButton().setVisibility(View.GONE);
      getDateButton().setVisibility(View.GONE);
      getTimeButton().setVisibility(View.GONE);
    }
  }

  @Override
  protected int getHeaderLayoutId() {
    return R.layout.grid_header_datetime;
  }

  @Override
  public String getLabel() {
    return null != calendar ? DAConstants.DATETIME_FORMAT.format(calendar.getTime()) : getContext().getText(
        R.string.field_time_edit).toString();
  }

  @Override
  public int getLayoutId(boolean modifiable) {
    return R.layout.list_item_datetime;
  }

  @Override
  public String getOldValue() {
    return oldValue;
  }

  @Override
  public String getValue() {
    return null != calendar ? String.valueOf(calendar.getTimeInMillis()) : "";
  }

  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // Only year, month and day change, so the hour and minute are kept; with no value, the new
    // calendar starts at the current time of day.
    oldValue = getValue();
    if (null == calendar) {
      calendar = Calendar.getInstance();
    }
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    updateViews();
    notifyValueChanged();
    notifyFieldValueChanged();
  }

  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    oldValue = getValue();
    if (null == calendar) {
      calendar = Calendar.getInstance();
    }
    // Seconds and milliseconds are left as they were: a calendar at 10:15:42 set to 08:30 becomes
    // 08:30:42 on the same day.
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    updateViews();
    notifyValueChanged();
    notifyFieldValueChanged();
  }

  @Override
  public void setAccessRightsConditioned(boolean modifiable, boolean visible, boolean value) {
    // Re-applying the current value after a rights change lets setValue decide again whether the
    // current-date default applies.
    super.setAccessRightsConditioned(modifiable, visible, value);
    // With no calendar, getValue returns "", which lets the default check pass now that rights are
    // set; a set calendar goes through its millisecond text and comes back unchanged.
    this.setValue(this.getValue());
  }

  @Override
  public void setValue(Object value) {
    // apply the current date as default value, only once
    if (structureField.isUseCurrentDate() && isVisible() && TextUtils.isEmpty((String) value) && !currentDateApplied
        && accessRightsInit) {
      // The default path returns before oldValue and switchViewToEditable are touched. It waits
      // until accessRightsInit is true and the field is visible, so an early call with an empty
      // value does not use up the one application.
      calendar = Calendar.getInstance();
      updateViews();
      notifyValueChanged();
      notifyFieldValueChanged();
      currentDateApplied = true;
      return;
    }

    // Empty or null text clears the value; text that does not parse as a long becomes the current
    // moment.
    if (TextUtils.isEmpty((String) value)) {
      calendar = null;
    }
    else {
      try {
        long valueLong = Long.parseLong(value.toString());
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(valueLong);
      }
      catch (NumberFormatException nfe) {
        this.calendar = Calendar.getInstance();
      }
    }
    // Recorded after parsing, so oldValue equals the value just set.
    oldValue = getValue();
    // Views are updated directly here rather than posted, so callers need to be on the UI thread.
    updateViews();
    notifyValueChanged();
    notifyFieldValueChanged();
    switchViewToEditable();
  }

  private DateTimeFieldView(Context context, StructureField structureField, ViewGroup parent, boolean formDisplay) {
    super(context, structureField, parent, formDisplay);
    // A new field starts with a value; only setValue with empty text applies the current-date
    // default or clears it.
    this.calendar = Calendar.getInstance();

    getDateButton().setOnClickListener((View view) -> this.showDatePicker());

    getTimeButton().setOnClickListener((View view) -> this.showTimePicker());

    getDisplayDate().setOnClickListener((View view) -> this.showDatePicker());

    getDisplayTime().setOnClickListener((View view) -> this.showTimePicker());

    // Clearing does not reset currentDateApplied, so a later empty setValue leaves the field empty
    // instead of refilling the current date.
    getNullifyButton().setOnClickListener((View view) -> {
      oldValue = getValue();
      calendar = null;
      updateViews();
      notifyValueChanged();
      notifyFieldValueChanged();
    });
  }
}
