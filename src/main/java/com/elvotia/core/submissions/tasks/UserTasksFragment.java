/*
 * Shows the user's tasks in a swipe-to-refresh list. A refresh goes to the activity-scoped
 * UserTasksViewModel, with TaskListCallback for success and UserTasksErrorHandler for failure. New
 * rows reach the list only through setData, which also stores them for when the view is created.
 * Row taps and finished refreshes are reported to the host activity through OnActivityListener,
 * which the host must implement.
 */
package com.elvotia.core.submissions.tasks;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Task;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class UserTasksFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private OnActivityListener activityListener;
    private UserTasksViewModel viewModel;
    private RecyclerView recyclerView;
    private TaskAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private List<Task> tasks;

    public static UserTasksFragment newInstance() {
        return new UserTasksFragment();
    }

    /**
     * Stops the spinner and tells the host. This needs the view to exist, because refreshLayout is
     * only set in onViewCreated.
     */
    public void onRefreshComplete() {
        refreshLayout.setRefreshing(false);
        activityListener.onTasksRefreshed();
    }

    public void showNoNetworkError() {
        Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_LONG).show();
        // Stopping the spinner lets the user swipe again after the error.
        refreshLayout.setRefreshing(false);
    }

    public interface OnActivityListener {
        void onItemSelected(Task task);

        void onTasksRefreshed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            activityListener = (OnActivityListener) context;
        } catch (ClassCastException e) {
            Timber.e(e);
            throw new ClassCastException(getActivity().toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so any caller asking that activity for UserTasksViewModel gets
        // the same instance, and its state outlives this fragment's view.
        viewModel = ViewModelProviders.of(getActivity()).get(UserTasksViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_tasks_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that setData only stores data and row taps are ignored after detach.
        activityListener = null;
    }

    @Override
    public void onRefresh() {
        // On failure, UserTasksErrorHandler shows a toast and stops the spinner on the UI thread.
        viewModel.refresh(new TaskListCallback(this), new UserTasksErrorHandler(this));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.srl_container);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_tasks_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with the rows that setData kept before the view existed, or empty. Later rows
        // arrive through setData.
        adapter = new TaskAdapter(getActivity(), tasks != null ? tasks : new ArrayList<>());
        // Taps are forwarded only while a host is attached.
        adapter.setListener(task -> {
            if (activityListener != null) {
                activityListener.onItemSelected(task);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void selectSubmission(Long taskId) {
        // Valid only after onViewCreated, which creates the adapter and the layout manager.
        int position = this.adapter.getPositionOfHolder(taskId);
        layoutManager.scrollToPosition(position);
    }

    public void setData(List<Task> taskList) {
        // Data that arrives before the view exists or after detach is kept, and shown once the
        // view is created.
        tasks = taskList;
        // The adapter and recycler view exist only after onViewCreated, and activityListener only
        // while the fragment is attached. If any of them is missing, storing the list is all that
        // happens.
        if (activityListener == null || recyclerView == null ||
                adapter == null) {
            return;
        }
        adapter.setTasksList(taskList);
        refreshLayout.setRefreshing(false);
    }

    public void setRefreshing(boolean refreshing) {
        // Does nothing before the view exists, and skips the call when the spinner is already in
        // the requested state.
        if (refreshLayout != null && refreshLayout.isRefreshing() != refreshing) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

}
