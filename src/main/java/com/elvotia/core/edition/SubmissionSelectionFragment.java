/*
 * Shows the documents in a RecyclerView through DocumentItemAdapter and tracks selection as list
 * positions. A click toggles its position, is forwarded to the hosting activity through
 * OnActivityListener, and then the item's selected flag and highlight are set from the toggle. The
 * activity calls refreshList after every reload to swap the list and rebuild the positions from
 * its checked ids. The host must implement OnActivityListener, which is cast in onActivityCreated.
 */
package com.elvotia.core.edition;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SubmissionSelectionFragment extends Fragment implements DocumentItemAdapter.OnDocumentActionListener {

    /**
     * The same list handed to the adapter; click positions come from indexOf on it.
     */
    private List<Document> documents = new ArrayList<>();
    private OnActivityListener listener;

    private DocumentItemAdapter adapter;
    /**
     * Indexes into `documents`, valid only until the next refreshList clears and rebuilds them.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    public static SubmissionSelectionFragment newInstance() {
        return new SubmissionSelectionFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails with a ClassCastException if the host activity does not implement
        // OnActivityListener.
        listener = (OnActivityListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.fragment_detail_list_recycler_view);
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Starts empty, and refreshList fills it.
        adapter = new DocumentItemAdapter(new ArrayList<Document>(0), R.layout.submission_item_list_view, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDocumentClick(@NotNull Document document) {
        Integer index = documents.indexOf(document);
        if (selectedPositions.contains(index)) {
            selectedPositions.remove(index);
        } else {
            selectedPositions.add(index);
        }
        // Notified before the flag is set, so the activity's setSelected(true) is replaced by the
        // toggle result.
        listener.onDocumentSelected(document);
        document.setSelected(selectedPositions.contains(index));
        adapter.selectItem(index, selectedPositions.contains(index));
    }

    public void refreshList(List<Document> submissions, List<Long> checkedIds) {
        this.documents = submissions;
        adapter.setDocuments(submissions);

        // Positions refer to the new list, so rebuild them from the checked ids
        selectedPositions.clear();

        // Marks every position whose id is among the checked ids. For example, with checked ids
        // [7] and items 3 and 7, only position 1 is selected.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            for (Long id : checkedIds) {
                if (id.equals(adapter.getItem(i).getId())) {
                    adapter.selectItem(i, true);
                    selectedPositions.add(i);
                    break;
                }
            }
        }
        // One full redraw after all positions are marked.
        adapter.notifyDataSetChanged();
    }

    public interface OnActivityListener {
        void onDocumentSelected(Document element);
    }

}
