/*
 * Lists documents in a vertical RecyclerView; tapping a row opens DocumentActivity on that
 * existing document with the migration flag set. The list is given once in the constructor and
 * kept by reference, and this class has no method to replace it.
 */
package com.elvotia.core.edition.document;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import java.util.List;

public class DocumentToCheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<Document> documents;

    public DocumentToCheckAdapter(List<Document> documents, Context context) {
        this.documents = documents;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Document document = documents.get(position);

        ((SubmissionItemViewHolder) holder).bind(document, position); // Inject document into viewHolder

        // The extras give the document id under "doc_id", IS_CREATE false to open an existing
        // document rather than a new one, and FROM_MIGRATION true; the receiving activity must
        // read these same keys.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, DocumentActivity.class);
            intent.putExtra("doc_id", document.getId());
            intent.putExtra("IS_CREATE", false);
            intent.putExtra("FROM_MIGRATION", true);
            context.startActivity(intent);
        });

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Removes any long-click listener from the row before the holder is reused for another
        // document.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public SubmissionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.submission_item_list_view, parent, false);
        return new SubmissionItemViewHolder(context, v);
    }

}
