/*
 * Feeds a list of Documents to a RecyclerView, choosing a simple or mixed row layout from Settings
 * as each holder is created. What a tap does depends on the context the adapter was built with: a
 * relation listener opens the document. An activity listener instead toggles the row in
 * selectedItems and reports the new state. Long clicks record the row's position for selectItem()
 * and then reach the context menu set on each row. A second, single-selection flag lives on the
 * Documents themselves and is moved by selectItem(Long) and toggleItem.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.filter.ItemFilter;
import elvotia.com.core.ui.fragment.DetailListFragment;
import elvotia.com.core.ui.fragment.SelectListFragment;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Document> items;
	private final Context context;
	/**
	 * Row last long-pressed, read back by selectItem(); starts at 0.
	 */
	private int position;
	/**
	 * Multi-selection by position; absent keys read as false.
	 */
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	private final boolean selectionMode;

	public int selectItem() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void add(int position, Document item) {
		items.add(position, item);
		notifyItemInserted(position);
	}

	public void remove(Document item) {
		int position = items.indexOf(item);
		if (position > -1) {
			items.remove(position);
			notifyItemRemoved(position);
		}
	}

	public Document getItem(int pos) {
		return items.get(pos);
	}

	public DocumentAdapter(List<Document> myDataset, Context ctx, boolean isSelectionMode) {

		items = myDataset;
		context = ctx;
		selectionMode = isSelectionMode;
	}

	@Override
	public DocumentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// The view type is read only when a holder is created, so existing holders keep their
		// layout.
		if (Settings.getInstance().getDetailItemsViewType().equals(ItemFilter.VIEW_TYPE.SIMPLE_VIEW)) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_simple_list_item, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_mixed_list_item, parent, false);
		}

		// Rows get a context menu only when the context implements the listener.
		if (context instanceof View.OnCreateContextMenuListener) {
			view.setOnCreateContextMenuListener((View.OnCreateContextMenuListener)context);
		}
		return new DocumentItemViewHolder(context, view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

		final Document a = items.get(position);
		((DocumentItemViewHolder)holder).populate(a, position, selectionMode);
		((DocumentItemViewHolder)holder).setSelected(selectedItems.get(((DocumentItemViewHolder)holder).getListPosition()));

		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				if (context instanceof DetailListFragment.OnRelationListener) {
					((DetailListFragment.OnRelationListener) context).onDisplaySubmission(a.getId());
				} else if (context instanceof SelectListFragment.OnActivityListener) {
					toggleSelection( ((DocumentItemViewHolder)holder).getListPosition() );
					((SelectListFragment.OnActivityListener) context).
							onItemSelected(a.getId(), selectedItems.get(((DocumentItemViewHolder)holder).getListPosition()) );
				}
			}
		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setPosition(((DocumentItemViewHolder)holder).getListPosition());
				// Returning false leaves the long click unconsumed, so the context menu still
				// opens and can read the recorded position.
				return false;
			}
		});
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Cleared here and set again in onBindViewHolder for the next row.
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

	public int selectItem(final Long docId) {
		// Starts at 0, so a missing docId returns the same value as the first row.
		int position = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId().equals(docId)) {
				items.get(i).setSelected(true);
				position = i;
				notifyItemChanged(i);
			} else if (items.get(i).isSelected()) {
				items.get(i).setSelected(false);
				notifyItemChanged(i);
			}
		}
		return position;
	}

	/**
	 * Flips the matching row in selectedItems and clears the Document flag on every other selected
	 * row; a missing id returns 0.
	 */
	public int toggleItem(final Long docId) {
		int position = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId().equals(docId)) {
				toggleSelection(i);
				position = i;
			} else if (items.get(i).isSelected()) {
				items.get(i).setSelected(false);
				notifyItemChanged(i);
			}
		}
		return position;
	}

	@Override
	public long getItemId(int i) {
		return getItem(i).getId();
	}

	public List<Document> getItems() {
		return items;
	}

	/*****
	 *
	 * Used to select an items
	 */

	public void toggleSelection(int pos) {
		// For example, toggling position 3 twice first stores true and then deletes the key, so it
		// reads false again.
		if (selectedItems.get(pos, false)) {
			selectedItems.delete(pos);
		}
		else {
			selectedItems.put(pos, true);
		}
		notifyItemChanged(pos);
	}

	public void clearSelections() {
		selectedItems.clear();
		notifyDataSetChanged();
	}
}
