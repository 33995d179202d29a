/*
 * RecyclerView adapter over a List<Document> that it holds by reference. add and remove change
 * that list and notify only the affected position, while setData swaps the list and rebinds
 * everything. Each new view's layout (simple, mixed or grid) depends on the view type in Settings.
 * Each view registers the context, cast to Activity, for its context menu. Binding is left to
 * DocumentItemViewHolder.populate.
 */
package elvotia.com.core.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.filter.ItemFilter;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

import java.util.List;

public class MyDocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Document> items;
    private final Context context;
    /**
     * Only stored by setPosition and returned by selectItem; binding does not read it.
     */
    private int selectedPosition;
    /**
     * The setter triggers a full rebind.
     */
    private  boolean actionModeOn = false;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyDocumentsAdapter(List<Document> myDataset, Context ctx) {
        items = myDataset;
        context = ctx;
    }
    public int selectItem (){
        return selectedPosition;
    }
    public void setPosition(int position){
        this.selectedPosition=position;
    }


    /**
     * position must be between 0 and the list size, or List.add throws IndexOutOfBoundsException.
     */
    public void add(int position, Document item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Document item) {
        // indexOf matches by equals and finds the first match. An item not in the list gives -1
        // and nothing changes.
        int position = items.indexOf(item);
        if(position > -1) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DocumentItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = null;

        // The view type is read only when a holder is created, so changing the setting affects new
        // holders; ones already made keep their layout.
        if(Settings.getInstance().getItemsViewType().equals(ItemFilter.VIEW_TYPE.SIMPLE_VIEW))
        {

            Log.d("recycler", "SIMPLE_VIEW");
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_simple_list_item, parent, false);
        }
        else if (Settings.getInstance().getItemsViewType().equals(ItemFilter.VIEW_TYPE.MIXED_VIEW)){
            Log.d("recycler", "MIXED_VIEW");
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_mixed_list_item, parent, false);
        }
        else {
            // Any view type other than SIMPLE_VIEW or MIXED_VIEW falls through to the grid layout.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_grid_item, parent, false);
            Log.d("recycler", "GRID_VIEW");
        }

        // The context must be an Activity, or this cast throws ClassCastException.
        v.setOnCreateContextMenuListener((Activity) context);


        DocumentItemViewHolder vh = new DocumentItemViewHolder(context, v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        Document item = items.get(position);

        ((DocumentItemViewHolder) viewHolder).populate(item, position, false);

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(List<Document> data) {
        this.items = data;
        // A whole new list has no position mapping to the old one, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setActionModeOn(boolean actionModeOn) {
        this.actionModeOn = actionModeOn;
        notifyDataSetChanged();
    }

    public Document getItem(int pos) {
        return items.get(pos);
    }

    public List<Document> getItems() {
        return items;
    }
}
