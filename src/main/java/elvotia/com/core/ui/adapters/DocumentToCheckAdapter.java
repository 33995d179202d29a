/*
 * Lists documents with DocumentItemViewHolder and opens a tapped one in DocumentActivity. Each
 * bind fills the holder from the document at that position. It also attaches a click that starts
 * DocumentActivity with the document id, IS_CREATE set to false and FROM_MIGRATION set to true.
 * The list is shared with the caller: add, remove and setData change or replace it and notify the
 * RecyclerView of the affected rows.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

import java.util.List;

/**
 * ViewHolder capable de contenir la représentation d'une structure. C'est une
 * reference vers the <i>document_mixed_list_item.xml</i>
 */
public class DocumentToCheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Document> documents;
    private final Context context;

    public DocumentToCheckAdapter(List<Document> documents, Context context) {
        this.documents = documents;
        this.context = context;
    }

    public void add(int position, Document item) {
        documents.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Document item) {
        // An item that is not in the list gives -1 and is ignored, so removing the same item twice
        // does no harm.
        int position = documents.indexOf(item);
        if (position > -1) {
            documents.remove(position);
            notifyItemRemoved(position);
        }
    }

    public Document getItem(int pos) {
        return documents.get(pos);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DocumentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_mixed_list_item, parent, false);
        DocumentItemViewHolder ivh = new DocumentItemViewHolder(context, v);

        return ivh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Document item = documents.get(position);
        DocumentItemViewHolder div = (DocumentItemViewHolder) holder;
        div.populate(item, position, false);

        // The listener captures the document itself rather than its position, so it opens the
        // document that was bound to this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, DocumentActivity.class);
                it.putExtra("doc_id", item.getId());
                it.putExtra("IS_CREATE", false);
                it.putExtra("FROM_MIGRATION", true);
                context.startActivity(it);
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears any long-click listener on a recycled row before it is reused.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    /**
     * Replaces the list reference and rebinds all rows; getItems then returns this same list.
     */
    public void setData(List<Document> data) {
        this.documents = data;
        notifyDataSetChanged();
    }

    public List<Document> getItems() {
        return documents;
    }
}
