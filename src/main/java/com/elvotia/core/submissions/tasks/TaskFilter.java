/*
 * Builds the date filter bar for the task list and turns a filter type plus a reference date into
 * a range in milliseconds. A UTC calendar holds the selected date. updateRange asks
 * CalendarWrapper for the day, week or month bounds around that date and rewrites the label. The
 * previous and next buttons move the date by one unit of the current type, recompute the range and
 * notify the FilterChangeListener. Tapping the label opens TaskFilterDialog, whose choice comes
 * back through TaskFilterListenerImpl into setFilter; restoreFilter and setFilterTypeSilently
 * change state without notifying the listener.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvotia.core.R;
import com.joanzapata.iconify.widget.IconButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TaskFilter {

    private FILTER_TYPE filterType;
    private View view;
    private IconButton previousButton;
    private IconButton nextButton;
    private TextView dateLabel;
    private TaskFilterDialog datePopup;
    private final Calendar calendar;
    private final CalendarWrapper calendarWrapper;
    private final FilterChangeListener filterChangeListener;

    /**
     * The full and month formats are switched to UTC in the constructor to match the reference
     * calendar. The short format uses the device zone to match the range boundaries. Day
     * and month names follow the device locale.
     */
    private final SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault());
    private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    /**
     * Bounds of the current filter, read through the getters. Both stay 0 until updateRange first
     * runs. Each run resets them to 1, which FILTER_ALL keeps and every other type overwrites.
     */
    private long rangeStart;
    private long rangeEnd;

    public enum FILTER_TYPE {
        FILTER_ALL,
        FILTER_DAY,
        FILTER_WEEK,
        FILTER_MONTH,
        FILTER_TODAY
    }


    TaskFilter(Context context, FilterChangeListener listener) {

        filterType = FILTER_TYPE.FILTER_ALL;

        // Day and month labels and the reference calendar use UTC. Range boundaries come from
        // CalendarWrapper in the device zone, with weeks starting on Monday, and the week label
        // uses that zone too.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        fullDateFormat.setTimeZone(timeZone);
        shortDateFormat.setTimeZone(TimeZone.getDefault());
        monthFormat.setTimeZone(timeZone);

        filterChangeListener = listener;
        calendarWrapper = new CalendarWrapper(TimeZone.getDefault(), Calendar.MONDAY);
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.tasks_filters, null);

        previousButton = view.findViewById(R.id.btn_previous_page);
        previousButton.setOnClickListener(clickListener);
        nextButton = view.findViewById(R.id.btn_next_page);
        nextButton.setOnClickListener(clickListener);
        dateLabel = view.findViewById(R.id.txt_current_date);

        // Until a filter is set, the label shows the current date even though the type is
        // FILTER_ALL.
        dateLabel.setText(fullDateFormat.format(calendar.getTime()));
        // The lambda reads datePopup at click time, so creating the popup on the next line is
        // fine.
        dateLabel.setOnClickListener(v -> datePopup.show());

        datePopup = new TaskFilterDialog(context);
        datePopup.setListener(new TaskFilterListenerImpl(this));
    }

    private void setButtonsVisible(boolean visible) {
        previousButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Updates the time range matching the current filter type
     * Also updates the date Label
     */
    private void updateRange() {

        // The buttons are shown by default, and only FILTER_ALL hides them, since it has no date
        // to step through.
        setButtonsVisible(true);

        rangeStart = 1;
        rangeEnd = 1;
        long initialDate = calendar.getTimeInMillis();

        switch (filterType) {

            case FILTER_ALL: {
                setButtonsVisible(false);
                dateLabel.setText(R.string.filter_all);
                break;
            }

            case FILTER_DAY: {
                rangeStart = calendarWrapper.getDayStart(initialDate);
                rangeEnd = calendarWrapper.getDayEnd(initialDate);
                dateLabel.setText(fullDateFormat.format(initialDate));
                break;
            }

            // FILTER_TODAY is not kept. It becomes FILTER_DAY with the calendar reset to now, so
            // the buttons then step day by day from the current date.
            case FILTER_TODAY: {
                filterType = FILTER_TYPE.FILTER_DAY;
                calendar.setTimeInMillis(System.currentTimeMillis());
                rangeStart = calendarWrapper.getDayStart(calendar.getTimeInMillis());
                rangeEnd = calendarWrapper.getDayEnd(calendar.getTimeInMillis());
                dateLabel.setText(fullDateFormat.format(calendar.getTimeInMillis()));
                break;
            }

            case FILTER_WEEK: {
                rangeStart = calendarWrapper.getWeekStart(initialDate);
                rangeEnd = calendarWrapper.getWeekEnd(initialDate);
                String startDate = shortDateFormat.format(rangeStart);
                String endDate = shortDateFormat.format(rangeEnd);
                dateLabel.setText(String.format("%s - %s", startDate, endDate));
                break;
            }
            case FILTER_MONTH: {
                rangeStart = calendarWrapper.getMonthStart(initialDate);
                rangeEnd = calendarWrapper.getMonthEnd(initialDate);
                dateLabel.setText(monthFormat.format(initialDate));
                break;
            }
            default:
                break;
        }

    }

    public View getView() {
        return view;
    }

    long getRangeStart() {
        return rangeStart;
    }

    long getRangeEnd() {
        return rangeEnd;
    }

    //objet écouteur sur les boutons de date
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        private void shiftDate(int value) {

            // Only the day, week and month types move the date. For any other type the calendar
            // stays as it is.
            if (filterType.equals(FILTER_TYPE.FILTER_DAY)) {
                calendar.add(Calendar.DATE, value);
            } else if (filterType.equals(FILTER_TYPE.FILTER_WEEK)) {
                // getMaximum(DAY_OF_WEEK) is 7 for the Gregorian calendar, so each click moves the
                // date by seven days, or by -7 for previous.
                calendar.add(Calendar.DAY_OF_WEEK, calendar.getMaximum(Calendar.DAY_OF_WEEK) * (value));
            } else if (filterType.equals(FILTER_TYPE.FILTER_MONTH)) {
                calendar.add(Calendar.MONTH, value);
            }
        }

        @Override
        public void onClick(View view) {
            if (view == previousButton) {
                shiftDate(-1);
            } else if (view == nextButton) {
                shiftDate(1);
            }
            updateRange();
            // The listener gets the type and the reference date after every click, not the range;
            // the range is available through the getters.
            filterChangeListener.onFilterParamsChanges(filterType, calendar.getTimeInMillis());
        }
    };

    public void setFilter(FILTER_TYPE type) {
        filterType = type;
        updateRange();
        // Unlike restoreFilter, this notifies the listener after recomputing the range.
        filterChangeListener.onFilterParamsChanges(filterType, calendar.getTimeInMillis());

    }

    /**
     * Restores a saved type and date and highlights the type in the popup, without notifying the
     * listener.
     */
    void restoreFilter(FILTER_TYPE type, long date) {
        filterType = type;
        datePopup.highlightFilter(type);
        calendar.setTimeInMillis(date);
        updateRange();
    }

    /**
     * Changes only the type. The range, label and buttons stay as they were until the next
     * updateRange.
     */
    void setFilterTypeSilently(FILTER_TYPE type) {
        filterType = type;
    }

    interface DatePickerCallback {
        /**
         * Called with the filter type (and tag, if any) chosen in the filter dialog.
         */
        void onFilterParamsChosen(FILTER_TYPE filterType, String filterTag);
    }

    public interface FilterChangeListener {
        void onFilterParamsChanges(FILTER_TYPE type, long time);
    }



}
