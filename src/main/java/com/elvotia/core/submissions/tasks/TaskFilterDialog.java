package com.elvotia.core.submissions.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elvotia.core.R;

import java.util.List;

/**
 * Task filter dialog. This dialog allows to choose an item type (tag) among the displayed ones and a time filter type.
 */
public class TaskFilterDialog extends AlertDialog {

    private final View contentView;
    private final Builder builder;
    private final ArrayAdapter<String> tagAdapter;
    private List<String> tags;
    private TaskFilter.FILTER_TYPE filterType;
    private String filterTag;
    private TaskFilter.DatePickerCallback listener;
    static String TAG = TaskFilterDialog.class.getSimpleName();

    /**
     * tag click listener
     */
    private final DialogInterface.OnClickListener tagClickListener = new DialogInterface.OnClickListener() {
        // An index outside tags is only logged; the listener is not notified then.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                setFilterTag(tags.get(which));
                notifyFilterChosen();
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "The tag index that have been chosen is out of limit");
            }
        }
    };


    /**
     * Constructor
     *
     * @param context the context to attach this dialog to.
     */
    public TaskFilterDialog(Context context) {
        super(context);

        // set up the main alert dialog properties
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        setTitle(context.getText(R.string.filter_dialog_title));

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.tasks_filter_dialog, null);
        setView(contentView);

        // initialize events on filter_all, filter_day...
        ViewGroup filter = (ViewGroup) contentView.findViewById(R.id.filters_group);
        // Only direct children of filters_group tagged "filter_item" get the click listener;
        // nested views are not searched.
        for (int i = 0; i < filter.getChildCount(); i++) {
            View child = filter.getChildAt(i);
            Object childTag = child.getTag();
            if (childTag != null) {
                if (childTag.toString().equals("filter_item")) {
                    child.setOnClickListener(filterClickListener);
                }
            }
        }

        // initialize the tag adapter that feed the local tag dialog.
        tagAdapter = new ArrayAdapter<String>(getContext(), R.layout.tag_list_item);

        // settings for the local tag dialog.
        builder = new Builder(getContext());
        builder.setTitle(context.getText(R.string.choose_filter)).setCancelable(true)
                .setNegativeButton(R.string.cancel, null).setAdapter(tagAdapter, tagClickListener);
    }


    /**
     * set the actual filter type and highlight it
     * @param filterType the actual filter type
     */
    public void highlightFilter(TaskFilter.FILTER_TYPE filterType) {
        // filterType must not be null, since highlightSelectedFilter() switches on it.
        this.filterType = filterType;
        highlightSelectedFilter();
    }

    /**
     * set the actual filter tag
     * @param filterTag the actual filter tag
     */
    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    /**
     * set the dialog listener
     */
    public void setListener(TaskFilter.DatePickerCallback listener) {
        this.listener = listener;
    }

    /**
     * called when a filter item has been clicked.
     *
     * @param filterItem the filter item holder.
     */
    private void onFilterClicked(View filterItem) {

        int id = filterItem.getId();
        if (id == R.id.filter_all) {

            highlightFilter(TaskFilter.FILTER_TYPE.FILTER_ALL);
            setFilterTag(null);
            notifyFilterChosen();

        } else if (id == R.id.filter_day) {

            highlightFilter(TaskFilter.FILTER_TYPE.FILTER_DAY);
            setFilterTag(null);
            notifyFilterChosen();

        } else if (id == R.id.filter_week) {
            highlightFilter(TaskFilter.FILTER_TYPE.FILTER_WEEK);
            setFilterTag(null);
            notifyFilterChosen();

        }  else if (id == R.id.filter_month) {
            highlightFilter(TaskFilter.FILTER_TYPE.FILTER_MONTH);
            setFilterTag(null);
            notifyFilterChosen();
        } else if (id == R.id.filter_today) {
            highlightFilter(TaskFilter.FILTER_TYPE.FILTER_TODAY);
            setFilterTag(null);
            notifyFilterChosen();
        }
        // hide() keeps the dialog alive so TaskFilter can show() the same instance again.
        hide();

    }

    /**
     * notify listener that the filter params has been chosen
     */
    private void notifyFilterChosen() {
        // setListener must be called before any click; TaskFilter does so in its
        // constructor.
        listener.onFilterParamsChosen(filterType, filterTag);
    }

    private final View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onFilterClicked(v);
        }
    };

    /**
     * highlight the active filter item depending on the active filter.
     */
    private void highlightSelectedFilter() {
        switch (filterType) {
            case FILTER_DAY:
            // TODAY highlights the day item, since TaskFilter turns TODAY into DAY.
            case FILTER_TODAY:
                highlightFilter(contentView.findViewById(R.id.filter_day));
                break;
            case FILTER_MONTH:
                highlightFilter(contentView.findViewById(R.id.filter_month));
                break;
            case FILTER_WEEK:
                highlightFilter(contentView.findViewById(R.id.filter_week));
                break;
            case FILTER_ALL:
                highlightFilter(contentView.findViewById(R.id.filter_all));
                break;
            default:
                break;
        }
    }

    public void updateTags(List<String> newTags) {
        tagAdapter.clear();

        // A null or empty list empties the adapter but leaves the previous tags list in place.
        if (newTags != null && newTags.size() > 0) {
            tags = newTags;
            for (String tag : newTags) {
                tagAdapter.add(tag);
            }
            setTagsVisible(true);
        } else {
            setTagsVisible(false);
        }
        tagAdapter.notifyDataSetChanged();
    }

    private void setTagsVisible(Boolean visible) {
    }

    /**
     * highlight the given filter item.
     *
     * @param filterItem the filter item to highlight.
     */
    private void highlightFilter(View filterItem) {

        // Only items holding a view tagged "filter_on_i" are touched; the one whose id matches
        // filterItem shows its indicator, all others hide it.
        ViewGroup filter = (ViewGroup) contentView.findViewById(R.id.filters_group);
        for (int i = 0; i < filter.getChildCount(); i++) {
            View item = filter.getChildAt(i);
            View indicator = item.findViewWithTag("filter_on_i");
            if (indicator != null) {
                if (item.getId() != filterItem.getId()) {
                    indicator.setVisibility(View.GONE);
                } else {
                    indicator.setVisibility(View.VISIBLE);
                }

            }

        }
    }
}
