/*
 * Shows a list of Task objects in a RecyclerView and supports undoing one removal.
 * onCreateViewHolder inflates the row layout, onBindViewHolder fills a TaskViewHolder through
 * populateFrom, and row clicks go to the optional OnItemClickListener. The list is held by
 * reference, so adds and removes here change the caller's list too. softRemove records the removed
 * task and its index, and cancelRemove puts that task back at the same index.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Task;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {

    /**
     * Defaults to task_list_item; the three-argument constructor replaces it.
     */
    private int layoutId = R.layout.task_list_item;

    private List<Task> tasks;
    private final Context context;

    /**
     * Only one removal is held: a second softRemove overwrites both fields, so only the latest one
     * can be undone.
     */
    private Task removedTask;
    private int removedPosition;

    public interface OnItemClickListener {
        public void onItemClick(Task task);
    }

    private OnItemClickListener listener;


    public TaskAdapter(Context context, List<Task> items) {
        this.context = context;
        this.tasks = items;
    }

    public TaskAdapter(Context context, List<Task> items, int layoutId) {
        this.context = context;
        this.tasks = items;
        this.layoutId = layoutId;
    }


    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup viewPorent, int type) {
        // The parent is passed so the row gets the parent's layout params, and attachToRoot is
        // false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewPorent.getContext()).inflate(layoutId, viewPorent, false);
        TaskViewHolder vh = new TaskViewHolder(this.context, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        final Task task = tasks.get(position);

        holder.populateFrom(task);
        // The listener is read when the click happens, so a listener set after binding still
        // receives clicks for rows already bound.
        holder.getRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemClick(task);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return tasks == null ? 0 : tasks.size();
    }


    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }


    public void setTasksList(List<Task> tasks) {
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    public Task getItem(int position) {
        return tasks.get(position);
    }

    /**
     * Position of the task with the given id, or -1 when the list does not hold it.
     */
    public int getPositionOfHolder(Long taskId) {
        // Scans in order and returns the first match, e.g. ids [5, 9] and taskId 9 give 1.
        for (int i = 0; i < getItemCount(); i++) {
            if (tasks.get(i).getId().equals(taskId)) {
                return i;
            }
        }
        return -1;
    }

    public void softRemove(int adapterPosition) {
        removedTask = tasks.get(adapterPosition);
        removedPosition = adapterPosition;
        tasks.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);
    }

    public void cancelRemove() {
        tasks.add(removedPosition, removedTask);
        // Reinserts the task saved by the last softRemove at its old index, e.g. after
        // softRemove(2) the task returns to index 2.
        notifyItemInserted(removedPosition);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
