/*
 * Edits a date field held in a Calendar, where null means no date and the value is epoch
 * milliseconds as text, or "" when there is none. A set date shows as medium-format text with a
 * clear button; with no date, the pick and today buttons appear when the field is editable.
 * Picking, clearing and today each change the calendar, then call updateViews and both change
 * notifications. setValue parses incoming text and refreshes the views on the UI thread, and
 * beforePersist copies getLabel into the line.
 */
package com.elvotia.core.edition.fields.basic.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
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

public class DateFieldView extends StructureFieldWrapper {

  /**
   * Null means no date; the constructor starts it at the current time, so a new field shows today
   * until setValue runs.
   */
  private Calendar calendar;

  private Button valueButton;

  private TextView displayValue;

  private ImageButton nullifyButton;

  private Button todayButton;

  private String oldValue;

  /**
   * Only year, month and day are replaced, so the time of day already in the calendar is kept, or
   * the current time when the date had been cleared. For example, a calendar at 14:05 set to
   * another date stays at 14:05.
   */
  private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      setOldValue(getValue());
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
  };

  public DateFieldView() {
  }

  /**
   * The picker opens on today when there is no date; Calendar months are zero-based as
   * DatePickerDialog expects, and Calendar.DATE is the day of month.
   */
  static void showDatePicker(DateFieldView view) {
    if (null != view.calendar) {
      new DatePickerDialog(view.context, view.dateSetListener, view.calendar.get(Calendar.YEAR), view.calendar
          .get(Calendar.MONTH), view.calendar.get(Calendar.DATE)).show();
    }
    else {
      Calendar now = Calendar.getInstance();
      new DatePickerDialog(view.context, view.dateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
          .get(Calendar.DATE)).show();

    }
  }

  /**
   * Each getter caches its findViewById result, so each view is looked up once.
   */
  private Button getValueButton() {
    return null == valueButton ? valueButton = (Button) this.getView().findViewById(R.id.value) : valueButton;
  }

  private TextView getDisplayValue() {
    return null == displayValue ? displayValue = (TextView) this.getView().findViewById(R.id.display_value)
        : displayValue;
  }

  private IconTextView iconView;

  private IconTextView getIconView() {
    return iconView == null ? iconView = (IconTextView) getView().findViewById(R.id.icon) : iconView;
  }

  private ImageButton getNullifyButton() {
    return null == nullifyButton ? nullifyButton = (ImageButton) this.getView().findViewById(R.id.nullify)
        : nullifyButton;
  }

  private Button getTodayButton() {
    return null == todayButton ? todayButton = (Button) this.getView().findViewById(R.id.today) : todayButton;
  }

  private void updateViews() {
    if (null != calendar) {
      getDisplayValue().setText(
          DateFormat.getDateInstance(DateFormat.MEDIUM).format(Long.valueOf(calendar.getTimeInMillis())));
      getValueButton().setVisibility(View.GONE);
      getTodayButton().setVisibility(View.GONE);
      getDisplayValue().setVisibility(View.VISIBLE);
      getIconView().setVisibility(View.GONE);
      getNullifyButton().setVisibility(View.VISIBLE);
    }
    else {
      getNullifyButton().setVisibility(View.GONE);
      // When the field is not editable, the pick and today buttons keep whatever visibility they
      // already had, such as the INVISIBLE set by enableDisableView.
      if (isEditable()) {
        getValueButton().setVisibility(View.VISIBLE);
        getTodayButton().setVisibility(View.VISIBLE);
      }
      getIconView().setVisibility(View.VISIBLE);
      getDisplayValue().setVisibility(View.GONE);
    }
  }

  @Override
  public void beforePersist() {
    line.setLabel(getLabel());
  }

  @Override
  public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
        ViewGroup parent,
        boolean localMode, boolean editable, Document document, Line line) {
    return new DateFieldView(context, structureField, parent, localMode);
  }

  @Override
  public void enableDisableView(View parent, boolean enabled) {
    super.enableDisableView(parent, enabled);
    getDisplayValue().setClickable(enabled);
    getNullifyButton().setClickable(enabled);
    if (enabled) {
      updateViews();
    }
    else {
      // Disabling makes the pick and today buttons INVISIBLE, keeping their space, while the
      // displayed date stays visible but no longer clickable.
      getNullifyButton().setVisibility(View.GONE);
      getValueButton().setVisibility(View.INVISIBLE);
      getTodayButton().setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected int getHeaderLayoutId() {
    return R.layout.grid_header_date;
  }

  @Override
  public String getLabel() {
    // The stored label is the date in DAConstants.DATE_FORMAT, or the edit prompt text when no
    // date is set.
    return null != calendar ? DAConstants.DATE_FORMAT.format(calendar.getTime()) : getContext().getText(
        R.string.field_date_edit).toString();
  }

  @Override
  public int getLayoutId(boolean editable) {
    return R.layout.list_item_date;
  }

  @Override
  public String getOldValue() {
    return oldValue;
  }

  @Override
  public String getValue() {
    // Epoch milliseconds as decimal text; for example, a calendar at 0 ms yields "0", and no date
    // yields "".
    return null != calendar ? String.valueOf(calendar.getTimeInMillis()) : "";
  }

  public void setOldValue(Object oldValue) {
    this.oldValue = (String) oldValue;
  }

  @Override
  public void setValue(Object value) {
    // Empty or null text clears the date; text that does not parse as a long falls back to the
    // current time rather than failing.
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
    // oldValue is set from the value just parsed, so after setValue it equals the new value.
    setOldValue(getValue());
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateViews();
        switchViewToEditable();
      }
    });
    // This notification runs on the calling thread, so it can precede the posted view update.
    notifyValueChanged();
  }

  private DateFieldView(Context context, StructureField structureField, ViewGroup parent, boolean formDisplay) {
    super(context, structureField, parent, formDisplay);
    this.calendar = Calendar.getInstance();

    getValueButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDatePicker(DateFieldView.this);
      }
    });
    // findViewById returns null when the layout lacks the view, hence the checks before attaching
    // these listeners.
    if (null != getDisplayValue()) {
      getDisplayValue().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showDatePicker(DateFieldView.this);
        }
      });
    }
    getNullifyButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        oldValue = getValue();
        calendar = null;
        updateViews();
        notifyValueChanged();
        notifyFieldValueChanged();
      }
    });

    if (null != getTodayButton()) {
      getTodayButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Today sets both the current date and the current time of day.
          calendar = Calendar.getInstance();
          updateViews();
          notifyValueChanged();
          notifyFieldValueChanged();
        }
      });
    }
  }
}
