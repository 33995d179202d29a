package com.elvotia.core.submissions.tasks;

/**
 * Applies the filter type chosen in the filter dialog to the task filter.
 */
public final class TaskFilterListenerImpl implements TaskFilter.DatePickerCallback {
    public final TaskFilter taskFilter;

    public TaskFilterListenerImpl(TaskFilter taskFilter) {
        this.taskFilter = taskFilter;
    }

    @Override
    public void onFilterParamsChosen(TaskFilter.FILTER_TYPE filterType, String filterTag) {
        taskFilter.setFilter(filterType);
    }

}
