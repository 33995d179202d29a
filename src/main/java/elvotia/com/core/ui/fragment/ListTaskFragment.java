/*
 * Shows the host's tasks in a vertical RecyclerView inside a SwipeRefreshLayout and forwards task
 * clicks to the host activity. The host must implement OnActivityListener; it is captured in
 * onAttach and cleared in onDetach. Once the activity is created the fragment asks the host for a
 * refresh, and a swipe starts ImportTasksIntentService. The list only changes when the host pushes
 * tasks through setData, which also hides the refresh spinner.
 */
package elvotia.com.core.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Task;
import elvotia.com.core.service.ImportTasksIntentService;
import elvotia.com.core.ui.adapters.SpacesItemDecoration;
import elvotia.com.core.ui.adapters.TaskAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListTaskFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private TaskAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private LinearLayoutManager layoutManager;

    /**
     * Null while the fragment is detached, so click forwarding, the initial refresh request and
     * setData all do nothing then.
     */
    private OnActivityListener listener;

    private SwipeRefreshLayout refreshLayout;

    public static ListTaskFragment newInstance() {
        final ListTaskFragment fragment = new ListTaskFragment();

        final Bundle params = new Bundle();

        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_task, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_container);
        refreshLayout.setColorSchemeResources(R.color.my_primary, R.color.my_primary_light, R.color.my_primary_dark);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Ensure recycler view can change size (used for adapter purpose)
        recyclerView.setHasFixedSize(false);

        // Lay out the items in a vertical list
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Set the vertical padding for all elements
        itemDecoration = new SpacesItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // Starts with an empty list, so nothing is shown until setData supplies tasks.
        adapter = new TaskAdapter(getActivity(), new ArrayList<Task>());

        adapter.setListener(new TaskAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Task item) {
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });

        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so the list and adapter already exist if the host answers by
        // calling setData straight away.
        if (listener != null) {
            listener.requestRefresh();
        }
    }

    public void setData(List<Task> documentList) {

        // Skips the update before onViewCreated or after onDetach; refreshLayout is not checked
        // but is set in the same onViewCreated as recyclerView and adapter.
        if (listener != null && recyclerView != null && adapter != null) {

            adapter.setTasksList(documentList);

            // Stops the spinner started by a swipe or by setRefreshing, whichever triggered this
            // load.
            refreshLayout.setRefreshing(false);

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // If the host does not implement the interface, the cast fails and the exception is
            // rethrown with the host's description.
            listener = (OnActivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    public void cancelDelete(Task item) {

        adapter.cancelRemove();
    }

    @Override
    public void onRefresh() {
        // Only starts the import; the spinner keeps turning until the host delivers the results
        // through setData.
        ImportTasksIntentService.importTasks(getActivity());
    }

    public void setRefreshing() {
        // Does nothing before the view exists or while the spinner is already showing.
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Callbacks the host activity must provide: item clicks, deletions and refresh requests.
     */
    public interface OnActivityListener {

        void onItemSelected(Task task);

        void onDelete(Task task);

        void requestRefresh();
    }

}
