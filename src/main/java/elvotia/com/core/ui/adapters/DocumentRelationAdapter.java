/*
 * Displays related Documents in a horizontal RecyclerView, using the mixed or simple horizontal
 * row layout according to the detail view type in Settings. The list is supplied later through
 * setDocuments, which must happen before the adapter is asked for its size or rows. Taps go to an
 * optional OnItemClickListener, and rows are always populated outside selection mode.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.filter.ItemFilter;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

import java.util.HashMap;
import java.util.List;

public class DocumentRelationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Document> documents;
	private final Context context;
	private OnItemClickListener listener;
	private int position;
	private final HashMap<Long, Boolean> readOnlyMap;
	private final long masterId;
	private final List<StructureRelation> relations;
	private boolean readOnly;

	/**
	 * Stores the caller's read-only map, master id, relations and read-only flag; documents stays
	 * null until setDocuments.
	 */
	public DocumentRelationAdapter(Context ctx, HashMap<Long, Boolean> mapReadOnly, long masterId, List<StructureRelation> relations, boolean isReadOnly) {
		context = ctx;
		readOnlyMap = mapReadOnly;
		this.masterId = masterId;
		this.relations = relations;
		this.readOnly = isReadOnly;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void add(int position, Document item) {
		documents.add(position, item);
		notifyItemInserted(position);
	}

	public void remove(Document item) {
		// The item must be present; indexOf finds it with equals.
		int position = documents.indexOf(item);
		documents.remove(position);
		notifyItemRemoved(position);
	}

	public Document getItem(int pos) {
		return documents.get(pos);
	}

	public interface OnItemClickListener {
		public void onItemClick(Document item);
	}

	@Override
	public DocumentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		/*****
		 *
		 * To change relations views, need to adapt mixed and simple layouts
		 */
		if (Settings.getInstance().getDetailItemsViewType() == ItemFilter.VIEW_TYPE.MIXED_VIEW) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_mixed_h_list_item, parent, false);
		} else
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_simple_h_list_item, parent, false);

		return new DocumentItemViewHolder(context, view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final Document a = documents.get(position);
		((DocumentItemViewHolder)holder).populate(a, position, false);

		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener may be unset, in which case a tap does nothing.
				if(listener != null)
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
		return documents.size();
	}

	/**
	 * Keeps the given list itself rather than a copy, and redraws all rows.
	 */
	public void setDocuments(List<Document> documents) {
		this.documents = documents;
		notifyDataSetChanged();
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;

	}
}
