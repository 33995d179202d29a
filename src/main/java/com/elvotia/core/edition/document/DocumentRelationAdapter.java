/*
 * Backs a horizontal RecyclerView of related documents, each shown through a
 * SubmissionItemViewHolder. setDocuments sorts the given list in place, with the most recently
 * updated first, and replaces the whole data set; remove takes out one document with an
 * item-removed notification. Clicks and long clicks go to a single optional listener, which is
 * read when the click happens, so it can be set after rows are bound.
 */
package com.elvotia.core.edition.document;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentRelationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Starts empty so getItemCount returns 0 before setDocuments is called.
     */
    private List<Document> documents = new ArrayList<>();
    private OnItemClickListener listener;

    public DocumentRelationAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Captured as final so each click handler refers to the document bound here, not to
        // whatever is at this position later.
        final Document document = documents.get(position);

        ((SubmissionItemViewHolder) holder).bind(document, position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DocumentRelationAdapter.this.listener != null)
                    DocumentRelationAdapter.this.listener.onItemClick(document);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (DocumentRelationAdapter.this.listener != null)
                    DocumentRelationAdapter.this.listener.onLongItemClick(document, v);
                // Returns true even without a listener, so the long press is consumed and no plain
                // click follows it.
                return true;
            }

        });

    }

    @Override
    public SubmissionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.submission_item_list_view_horizontal, parent, false);
        return new SubmissionItemViewHolder(context, v);
    }

    public void remove(Document document) {

        // Matching uses Document equality; a document not in the list is ignored.
        int pos = documents.indexOf(document);
        if (pos < 0)
            return;

        documents.remove(pos);
        // Removing by index and notifying that same index keeps the RecyclerView in step with the
        // list.
        notifyItemRemoved(pos);

    }

    public void setDocuments(List<Document> documents) {
        // The caller's list is sorted and kept as it is, so later removals change that same list.
        Collections.sort(documents, new UpdatedAtComparator());
        this.documents = documents;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Document document);

        void onLongItemClick(Document document, View v);
    }

    // Most recently updated documents first
    private class UpdatedAtComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Document document1 = (Document) o1;
            Document document2 = (Document) o2;
            // The arguments are reversed, so later dates come first: if one document was updated
            // at 10:00 and another at 12:00, the 12:00 one comes first.
            return document2.getUpdatedAt().getUTCDate().compareTo(document1.getUpdatedAt().getUTCDate());
        }
    }
}
