/*
 * Lays out Documents as full-width cards in a horizontal RecyclerView and forwards each tap to an
 * OnItemClickListener. Each card's width is set from the screen width when its holder is created.
 * In selection mode, a card's highlight comes from the checkedDocs map keyed by document id. That
 * map must be supplied with setCheckedDoc before binding.
 */
package elvotia.com.core.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

import java.util.HashMap;
import java.util.List;

public class DocumentMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Document> items;
	private OnItemClickListener listener;
	private HashMap<Long, Boolean> checkedDocs;
	private final Context context;
	private int position;
	private final boolean selectionMode;

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns 0 for an unknown id, the same value as for the first item.
	 */
	public int getItemPosition(Long id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId().equals(id)) {
				return i;
			}
		}
		return 0;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void add(int position, Document item) {
		items.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * Precondition: the item is in the list, matched by equals.
	 */
	public void remove(Document item) {
		int position = items.indexOf(item);
		items.remove(position);
		notifyItemRemoved(position);
	}

	public Document getItem(int pos) {
		return items.get(pos);
	}

	public interface OnItemClickListener {
		void onItemClick(Document item);
	}

	public DocumentMapAdapter(List<Document> myDataset, Context ctx, OnItemClickListener listener, boolean selectionMode) {
		items = myDataset;
		context = ctx;
		this.listener = listener;
		this.selectionMode = selectionMode;
	}

	@Override
	public DocumentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_mixed_h_list_item, parent, false);

		// The context must be an Activity for this cast to reach the display size.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Card width is the screen width minus twice the right margin. For example, 1080 px with a
		// 16 px margin gives 1048 px.
		view.setMinimumWidth(metrics.widthPixels - ((RecyclerView.LayoutParams) view.getLayoutParams()).rightMargin * 2);
		view.getLayoutParams().width = metrics.widthPixels - ((RecyclerView.LayoutParams) view.getLayoutParams()).rightMargin * 2;

		return new DocumentItemViewHolder(context, view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		final Document a = items.get(position);
		((DocumentItemViewHolder)holder).populate(a, position, selectionMode);

		if (selectionMode) {
			// A missing id and a false value both leave the card unselected.
			if (checkedDocs.containsKey(a.getId()) && checkedDocs.get(a.getId())) {
				((DocumentItemViewHolder) holder).setSelected(true);
			} else {
				((DocumentItemViewHolder) holder).setSelected(false);
			}
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The listener comes from the constructor or setListener and must be non-null when
				// a card is tapped.
				listener.onItemClick(a);
			}
		});


	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		holder.itemView.setOnLongClickListener(null);
		super.onViewRecycled(holder);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setData(List<Document> data) {
		this.items = data;
		notifyDataSetChanged();
	}
	
	public void setCheckedDoc(HashMap<Long, Boolean> checkedDocs) {
		this.checkedDocs = checkedDocs;
	}
}
