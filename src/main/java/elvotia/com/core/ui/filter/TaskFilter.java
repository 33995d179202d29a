package elvotia.com.core.ui.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.util.UTCMondayCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Filter component to help users select instances by date.
 */
public class TaskFilter {

    /**
     * Listener interface to subscribe at filter change events
     */
    public interface FilterChangeListener {
        /**
         * Filter parameters have changed event.
         * @param filterType the new filter type.
         * @param calendarTime the current calendar time in milliseconds.
         * @param filterTag the filter tag.
         */
        public void onFilterParamsChanges(FILTER_TYPE filterType, long calendarTime, String filterTag);
    }

    /**
     * Listener interface to subscribe at task type choice events.
     */
    public interface FilterDialogListener {

        /**
         * Parameters have been chosen in the dialog.
         * @param filterTap the chosen filter tag.
         * @param filterType chosen filter type. The chosen filter tag must be valid according to the chosen filter type.
         */
        public void onFilterParamsChosen(FILTER_TYPE filterType, String filterTap);
    }

    /**
     * Filter type
     */
    public enum FILTER_TYPE {FILTER_ALL, FILTER_DAY, FILTER_WEEK, FILTER_MONTH, FILTER_TODAY }

    private FILTER_TYPE filterType = FILTER_TYPE.FILTER_ALL;

    private final ImageButton previousButton;
    private final ImageButton nextButton;
    private final TextView dateText;

    private final View view;
    private final TaskFilterDialog dialog;
    private final FilterChangeListener changeListener;
    private final Calendar calendar;
    private final UTCMondayCalendar utcCalendar;
    private long startTime;
    private long endTime;

    static String TAG = TaskFilter.class.getSimpleName();

    /**
     * SimpleDateFormat is not thread-safe; these shared static instances must be used from one
     * thread.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE dd/MM/yyyy");

    static {
        // UTC matches the calendar's time zone, so labels show the same day the start and end
        // times cover.
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final SimpleDateFormat weekFormat = new SimpleDateFormat("dd/MM/yy");


    static {
        weekFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM/yyyy");


    static {
        monthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    public static final long UNDEFINED_TIME = Long.MIN_VALUE;

    public TaskFilter(Context context, FilterChangeListener listener) {
        changeListener = listener;
        dialog = new TaskFilterDialog(context);
        dialog.setDialogListener(dialogListener);

        // The calendar works in UTC and starts from the current time passed through
        // DateUtils.localToSameUTC.
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(DateUtils.localToSameUTC(System.currentTimeMillis()));
        utcCalendar = new UTCMondayCalendar();

        // inflate the filter layout.
        LayoutInflater ly = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = ly.inflate(R.layout.tasks_filters, null);

        // setup navigation buttons
        previousButton = (ImageButton) view.findViewById(R.id.btn_previous_page);
        previousButton.setOnClickListener(navigationClickListener);
        nextButton = (ImageButton) view.findViewById(R.id.btn_next_page);
        nextButton.setOnClickListener(navigationClickListener);

        // setting up text view
        dateText = (TextView) view.findViewById(R.id.txt_current_date);
        // applyFilter() sets startTime, endTime, the label and navigation for the initial type.
        applyFilter();
        dateText.setOnClickListener(dateClickListener);
    }

    /**
     * reset the filter to the given type and time
     */
    public void reset(FILTER_TYPE filterType, long startTime) {
        // For FILTER_TODAY the given startTime is replaced by the current time in applyFilter().
        this.filterType = filterType;
        calendar.setTimeInMillis(startTime);
        applyFilter();
    }

    public FILTER_TYPE getFilterType() {
        return filterType;
    }

    public long getFilterTime() {
        return calendar.getTimeInMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public View getView() {
        return view;
    }

    /**
     * Set the filter with new set of parameters.
     *
     * @param filterType the new filter type.
     * @param filterTag the new filter tag.
     */
    public void setFilters(FILTER_TYPE filterType, String filterTag) {
        // filterTag is ignored, and bounds and label are not recomputed until the next
        // applyFilter().
        this.filterType = filterType;
        dialog.setFilterType(filterType);
    }

    /**
     * Provide a new set of tags to the filter component.
     * @param tags the new set of tags.
     */
    public void setTags(List<String> tags) {
        dialog.updateTags(tags);
    }

    /**
     * move calendar forward based on filterType
     */
    private void moveForward() {
        // FILTER_ALL and FILTER_TODAY do not move the calendar.
        switch (filterType) {
            case FILTER_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case FILTER_WEEK:
                // getMaximum(DAY_OF_WEEK) is 7 for GregorianCalendar, so a Wednesday moves to the
                // next Wednesday.
                calendar.add(Calendar.DAY_OF_WEEK, calendar.getMaximum(Calendar.DAY_OF_WEEK));
                break;
            case FILTER_MONTH:
                // Calendar clamps the day, so the 31st of January becomes the last day of
                // February.
                calendar.add(Calendar.MONTH, 1);
                break;
            default:
                break;
        }
    }

    /**
     * move calendar backwards based on filterType
     */
    private void moveBackward() {
        switch (filterType) {
            case FILTER_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case FILTER_WEEK:
                calendar.add(Calendar.DAY_OF_WEEK, calendar.getMaximum(Calendar.DAY_OF_WEEK) * -1);
                break;
            case FILTER_MONTH:
                calendar.add(Calendar.MONTH, -1);
                break;
            default:
                break;
        }
    }

    /**
     * update start/end time and date label based on filterType
     */
    private void applyFilter() {
        // Shown first for every type; the FILTER_ALL branch hides the buttons again.
        setNavigationVisible(true);
        // Same value as UNDEFINED_TIME; it stays for FILTER_ALL to mean no time bounds.
        startTime = Long.MIN_VALUE;
        endTime = Long.MIN_VALUE;
        long calendarTime = calendar.getTimeInMillis();

        switch (filterType) {
            case FILTER_DAY:
                startTime = utcCalendar.getDayStart(calendarTime) ;
                endTime = utcCalendar.getDayEnd(calendarTime);
                // Day and month labels use the calendar time; the week label uses the computed
                // bounds, shown as "dd/MM/yy-dd/MM/yy".
                dateText.setText(dayFormat.format(calendarTime));
                break;

            case FILTER_WEEK:

                startTime = utcCalendar.getWeekStart(calendarTime);
                endTime = utcCalendar.getWeekEnd(calendarTime);

                String startDate = weekFormat.format(startTime);
                String endDate = weekFormat.format(endTime);

                dateText.setText(startDate + "-" + endDate);
                break;

            case FILTER_MONTH:
                startTime = utcCalendar.getMonthStart(calendarTime);
                endTime = utcCalendar.getMonthEnd(calendarTime);
                dateText.setText(monthFormat.format(calendarTime));
                break;

            case FILTER_TODAY:
                // TODAY is rewritten to DAY, so getFilterType() never returns FILTER_TODAY
                // afterwards and navigation then moves by days.
                filterType = FILTER_TYPE.FILTER_DAY;
                calendar.setTimeInMillis(DateUtils.localToSameUTC(System.currentTimeMillis()));
                startTime = utcCalendar.getDayStart(calendar.getTimeInMillis());
                endTime = utcCalendar.getDayEnd(calendar.getTimeInMillis());
                dateText.setText(dayFormat.format(calendar.getTimeInMillis()));
                break;

            // Falls through to default: no bounds, no navigation.
            case FILTER_ALL:

            default:
                setNavigationVisible(false);
                dateText.setText(R.string.filter_all);
                break;
        }

    }

    /**
     * toggle navigation layout show/hide
     */
    private void setNavigationVisible (boolean visible) {
        if (visible) {

            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * listen to clicks on navigation buttons
     */
    private final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A click from any other view skips the move but still re-applies and notifies.
            if (v == previousButton) {
                moveBackward();
            } else if (v == nextButton) {
                moveForward();
            }

            applyFilter();
            // Sends the calendar time, not startTime, and always a null tag; changeListener must
            // not be null.
            changeListener.onFilterParamsChanges(filterType, calendar.getTimeInMillis(), null);
        }
    };

    /**
     * listen to clicks on date label and show the filter dialog
     */
    private final View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.show();
        }
    };

    private final FilterDialogListener dialogListener = new FilterDialogListener() {
        @Override
        public void onFilterParamsChosen(FILTER_TYPE filterType, String filterTap) {
            // The chosen tag is dropped; only the type changes and the calendar time is kept,
            // except for TODAY.
            TaskFilter.this.filterType = filterType;
            applyFilter();
            changeListener.onFilterParamsChanges(TaskFilter.this.filterType, calendar.getTimeInMillis(), null);
        }
    };
}
