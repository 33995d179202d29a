/*
 * RecyclerView adapter that shows documents as horizontal cards. Each card is sized to the screen
 * width minus twice its right margin, bound through SubmissionItemViewHolder, and forwards taps to
 * an OnItemClickListener. The adapter holds the caller's list directly: add inserts into that list
 * and announces one new position, and setData swaps in another list and redraws every row.
 */
package com.elvotia.core.edition.document;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import java.util.List;

public class DocumentMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<Document> documents;
    private final boolean strictBinding;
    private OnItemClickListener itemClickListener;

    /**
     * The list is not copied, so add changes the caller's list. context must be an Activity,
     * because onCreateViewHolder casts it to read the display size.
     */
    public DocumentMapAdapter(final List<Document> documents, Context context, OnItemClickListener itemClickListener, boolean strictBinding) {
        this.documents = documents;
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.strictBinding = strictBinding;
    }

    /**
     * position must be between 0 and the current size inclusive, as List.add requires.
     */
    public void add(int position, Document document){
        documents.add(position, document);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Document document = documents.get(position);

        ((SubmissionItemViewHolder) holder).bind(document, position);

        if (strictBinding) {
            document.getId();
        }

        // The lambda reads the itemClickListener field when the tap happens, so a later
        // setListener call also applies to rows that are already bound.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(document));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears the long-click listener. The click listener is not cleared here because the next
        // bind replaces it.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    public void setData(List<Document> documents) {
        this.documents = documents;
        this.notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public SubmissionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.submission_item_list_view_horizontal, parent, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The cast works because inflating with a RecyclerView parent yields
        // RecyclerView.LayoutParams. Example: a 1080 px wide screen with a 16 px right margin
        // gives a 1048 px card, set both as minimum width and as layout width.
        itemView.setMinimumWidth(displaymetrics.widthPixels - ((RecyclerView.LayoutParams) itemView.getLayoutParams()).rightMargin * 2);
        itemView.getLayoutParams().width = displaymetrics.widthPixels - ((RecyclerView.LayoutParams) itemView.getLayoutParams()).rightMargin * 2;

        // return a new view holder instance
        return new SubmissionItemViewHolder(context, itemView);
    }

    public interface OnItemClickListener {
        void onItemClick(Document item);
    }
}
