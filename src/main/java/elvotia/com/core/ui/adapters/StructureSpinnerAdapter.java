/*
 * Feeds a Spinner with Structure items, optionally headed by a synthetic "all" entry whose name
 * comes from a string resource. Collapsed and drop-down rows both go through bindView, which shows
 * the structure name. When displayNumbers is set and the count is positive, bindView appends a
 * document count from DocumentDAO: the total for the "all" row, or the count for that structure id
 * otherwise. getItemId gives the "all" row the id -1, and getStructurePosition maps an id back to
 * a spinner position.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Structure;
import elvotia.com.core.util.ArrayAdapterHelper;

import java.util.List;

public class StructureSpinnerAdapter extends ArrayAdapter<Structure> {

    private final LayoutInflater inflater;
    private final boolean showGeneralOption;
    private boolean displayNumbers;

    public StructureSpinnerAdapter(Context context, List<Structure> these, boolean showGeneralOption, boolean displayNumbers) {
        // No list is given to the superclass; items are added afterwards, so the "all" entry lands
        // at position 0 before the structures from these.
        super(context, android.R.layout.simple_spinner_item);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.showGeneralOption = showGeneralOption;
        if (showGeneralOption) {
            final Structure ALL = new Structure();
            ALL.setName(context.getString(R.string.items_filter_all));
            add(ALL);
        }
        this.displayNumbers = displayNumbers;
        ArrayAdapterHelper.addAll(this, these);
    }
    
    @Override
    public int getItemViewType(final int position) {
        // -1 marks the "all" row; bindView checks it to choose the total count instead of a
        // per-structure count.
        int viewType = 0;
        
        if (showGeneralOption) {
            if (position == 0) {
                viewType = -1; // A "fake" view type for the all item.
            }
        }
        return viewType;
    }
    
    public int getStructurePosition(long id){
    	// Falls back to 0 when no id matches, so with the general option an unknown id selects the
    	// "all" row.
    	int structurePos = 0;
    	for (int pos=0; pos < getCount(); pos++) {
    		if (getItemId(pos) == id) {
    			structurePos = pos;
    			break;
    		}
    	}
    	return structurePos;
    }

    @Override
    public long getItemId(int position) {
        // With the general option, position 0 reports -1 and later positions report the structure
        // id, e.g. getStructurePosition(-1) then returns 0.
        return showGeneralOption ? position > 0 ? getItem(position).getId() : -1 : getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View reusableView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_item, position, reusableView, parent);
    }

    @Override
    public View getDropDownView(int position, View reusableView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_dropdown_item, position, reusableView, parent);
    }

    private View bindView(int layoutResId, int position, View reusableView, ViewGroup parent) {
        if (reusableView == null) {
            reusableView = inflater.inflate(layoutResId, parent, false);
        }

        // text1 may be the root view itself or a child of it, depending on the layout inflated.
        TextView columnText = (android.R.id.text1 == reusableView.getId()) ? (TextView) reusableView : (TextView) reusableView.findViewById(android.R.id.text1);
        columnText.setEllipsize(TextUtils.TruncateAt.END);

        Structure item = getItem(position);
        if (item != null) {
            final int itemViewType = getItemViewType(position);
            long count;
            if (itemViewType == -1) {
                // Each bind runs a DAO count query, so counts reflect the data at the time the row
                // is drawn.
                count = DocumentDAO.getInstance().getAllCount();
            } else {
                count = DocumentDAO.getInstance().countByStructure(item.getId());
            }

            String text = item.getName();
            // A zero count shows the name alone; a name "A" with count 4 becomes "A (4)".
            if (count > 0 && displayNumbers) {
                text = text + " (" + count + ")";
            }
            columnText.setText(text);
        }

        return reusableView;
    }
}
