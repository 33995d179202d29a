/*
 * Binds document rows from a database Cursor into list views, while subclasses choose the row
 * layout and the view holder. getItem builds each row's Document through DocumentDAO and marks it
 * selected when its position matches the single position stored by selectItem. Separately, action
 * mode keeps a checked map keyed by position. bindView applies that map to the holder only while
 * action mode is enabled.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.ui.fragment.AbstractDocumentsFragment;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

public abstract class AbstractDocumentAdapter extends CursorAdapter {

    protected final Context context;
    private final LayoutInflater inflater;
    protected final AbstractDocumentsFragment documentFragments;
    protected final DocumentDAO dao;
    protected boolean actionModeEnabled = false;
    /**
     * Action-mode check state, keyed by cursor position rather than by document id.
     */
    protected final SparseBooleanArray itemChecked = new SparseBooleanArray();

    public AbstractDocumentAdapter(Context ctx,
                                   AbstractDocumentsFragment documentFragments,
                                   Cursor c) {
        super(ctx, c);
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
        this.documentFragments = documentFragments;
        this.dao = DocumentDAO.getInstance();
    }

    protected abstract DocumentItemViewHolder buildDocumentItemWrapper(View itemView);

    protected abstract int getLayoutId();

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(getLayoutId(), null);
        // Storing the holder as the view's tag lets bindView and updateCheckedItem fetch it again.
        view.setTag(buildDocumentItemWrapper(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            DocumentItemViewHolder wrapper = (DocumentItemViewHolder) view.getTag();
            // The cursor is already on the row being bound, so its position indexes both getItem
            // and itemChecked.
            int position = cursor.getPosition();
            wrapper.populate((Document) getItem(position), position, this.actionModeEnabled);
            if (this.actionModeEnabled) {
                Boolean checked = itemChecked.get(position);
                // Positions that were never checked read as false.
                wrapper.setSelected(checked == null ? false : checked);
            } else {
                wrapper.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position of the single highlighted row, or -1 for none; written by selectItem and read by
     * getItem.
     */
    private int selectedPosition = -1;

    /* Add selection mode */
    @Override
    public Object getItem(int position) {
        Document document = dao.fromCursor((Cursor) super.getItem(position));

        if (position == selectedPosition) {
            document.setSelected(true);
        } else {
            document.setSelected(false);
        }
        return document;
    }

    public void clearCheckedItem() {
        itemChecked.clear();
    }

    /**
     * Records the state even for a row that is off screen (null view); a visible holder is updated
     * at once.
     */
    public void updateCheckedItem(View view, int position, boolean select) {
        itemChecked.put(position, select);
        if (view != null) {
            DocumentItemViewHolder viewHolder = (DocumentItemViewHolder) view.getTag();
            viewHolder.setSelected(select);
        }
    }

    public void updateCheckedItem(View view, int position) {
        if(view != null) {
            DocumentItemViewHolder viewHolder = (DocumentItemViewHolder) view.getTag();
            // Toggles from what the holder currently shows, not from itemChecked; with a null view
            // nothing is recorded.
            boolean selected = !viewHolder.isSelected();
            itemChecked.put(position, selected);
            viewHolder.setSelected(selected);
        }
    }

    public int selectItem(final Long docId) {
        selectedPosition = -1;
        // If several rows share docId the last one wins; with no match -1 is kept and returned.
        for (int i = 0; i < getCount(); i++) {
            if (((Document) getItem(i)).getId().equals(docId)) {
                ((Document) getItem(i)).setSelected(true);
                selectedPosition = i;
            } else if (((Document) getItem(i)).isSelected()) {
                ((Document) getItem(i)).setSelected(false);
            }
        }
        notifyDataSetChanged();
        return selectedPosition;
    }

    public void setActionModeEnabled(boolean actionModeEnabled) {
        this.actionModeEnabled = actionModeEnabled;
    }

    /**
     * Only fills the map for positions 0 to count-1; rows show it on their next bind.
     */
    public void checkAll() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            itemChecked.put(i, true);
        }
    }
}
