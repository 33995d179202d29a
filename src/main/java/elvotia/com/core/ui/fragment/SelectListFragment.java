/*
 * Lists documents in a vertical RecyclerView and lets the host mark some of them as selected. The
 * host must implement OnActivityListener; onCreateView calls onFragmentComplete so the host knows
 * the list is ready for data. refreshList builds a new adapter and toggles the preselected ids,
 * and selectSubmission toggles one more item and scrolls to it. refreshList must run after
 * onCreateView, because recyclerView is set there, and before selectSubmission, which needs the
 * adapter it creates.
 */
package elvotia.com.core.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.ui.adapters.DocumentAdapter;
import elvotia.com.core.ui.adapters.SpacesItemDecoration;

import java.util.List;

public class SelectListFragment extends Fragment {

    private DocumentAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private LinearLayoutManager layoutManager;
    private List<Document> documents;

    private OnActivityListener listener;

    public SelectListFragment() {
    }

    public static SelectListFragment newInstance() {
        SelectListFragment fragment = new SelectListFragment();
        Bundle params = new Bundle();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        // Ensure recycler view can change size (used for adapter purpose)
        recyclerView.setHasFixedSize(false);

        // Lay out the items in a vertical list
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Set the vertical padding for all elements
        itemDecoration = new SpacesItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // Called only after the RecyclerView and its layout manager are set up, so the host may
        // call refreshList from this callback. listener is set in onAttach, which runs before
        // onCreateView.
        listener.onFragmentComplete();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnActivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Replaces the adapter on every call, so earlier toggles are lost. Each selected id is
     * compared with the id of every position; for example, with selected [7] and id 7 at position
     * 2, toggleSelection(2) is called. An id that appears twice in selected toggles its position
     * twice.
     */
    public void refreshList(List<Document> documentList, List<Long> selected) {

        documents = documentList;
        adapter = new DocumentAdapter(documents, getActivity(), true);

        recyclerView.setAdapter(adapter);

        for (Long l : selected) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (l.equals(adapter.getItemId(i))) {
                    adapter.toggleSelection(i);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the position that toggleItem returns for the given id as the scroll target.
     */
    public void selectSubmission(Long idItem) {
        int pos = adapter.toggleItem(idItem);
        Log.d("scroll", "to : " + pos);
        layoutManager.scrollToPosition(pos);
    }

    /**
     * True only while the fragment has a view, from onCreateView until its view is destroyed.
     */
    public boolean isCreated() {

        return this.getView() != null;
    }

    public interface OnActivityListener {
        void onItemSelected(Long docId, boolean multi);

        void onFragmentComplete();
    }

}
