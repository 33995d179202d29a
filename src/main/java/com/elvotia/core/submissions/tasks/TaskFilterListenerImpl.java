package com.elvotia.core.submissions.tasks;

/**
 * DatePickerCallback declares no methods, so this only holds the filter.
 */
public final class TaskFilterListenerImpl implements TaskFilter.DatePickerCallback {
    public final TaskFilter taskFilter;

    public TaskFilterListenerImpl(TaskFilter taskFilter) {
        this.taskFilter = taskFilter;
    }

}
