/*
 * ArrayAdapter of structures for spinners that can start with a synthetic "all" entry. Each row
 * shows the structure name, plus its document count from DocumentDAO when counts are enabled.
 * getItemId maps rows to structure ids, with -1 for the all entry, and getStructurePosition
 * reverses that mapping to select a row by id.
 */
package com.elvotia.core.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Structure;

import java.util.List;

public class StructureSpinnerAdapter extends ArrayAdapter<Structure>
{

    private final LayoutInflater inflater;
    private final boolean showAllItem;
    private boolean showCounts;

    public StructureSpinnerAdapter(Context context, List<Structure> items, boolean showAllItem, boolean showCounts)
    {
        // The layout given to super is not used for rows, since getView and getDropDownView
        // inflate their own rows through createItemView.
        super(context, android.R.layout.simple_spinner_item);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.showAllItem = showAllItem;
        if (showAllItem)
        {
            // The all entry is a fresh Structure with only a name, always at position 0, so every
            // real item sits one position later.
            Structure allOption = new Structure();
            allOption.setName(context.getString(R.string.items_filter_all));
            add(allOption);
        }

        this.showCounts = showCounts;

        addAll(items);
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // -1 matches Adapter.IGNORE_ITEM_VIEW_TYPE, so the all row's view is not recycled;
        // createItemView also uses it to spot that row.
        return showAllItem && position == 0 ? -1 : 0;
    }

    @Override
    public long getItemId(int position)
    {
        if (showAllItem)
        {
            // The all entry reports -1 instead of its blank Structure's id.
            return position > 0 ? getItem(position).getId() : -1L;
        }

        return getItem(position).getId();
    }

    /**
     * Linear search over row ids. An unknown id returns 0, the first row, which is the all entry
     * when one is shown; with showAllItem, targetId -1 also gives 0.
     */
    public int getStructurePosition(long targetId)
    {
        for (int i = 0; i < getCount(); i++)
        {
            if (getItemId(i) == targetId) return i;
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createItemView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return createItemView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View createItemView(int layout, int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(layout, parent, false);
        }

        TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
        // Long names are cut with an ellipsis at the end.
        tv.setEllipsize(TextUtils.TruncateAt.END);

        Structure structure = getItem(position);

        if (structure != null)
        {
            long count;
            // The "all" entry shows the total document count
            if (getItemViewType(position) == -1)
            {
                // The counts are queried from DocumentDAO each time a row is bound, for both the
                // closed spinner and the dropdown.
                count = DocumentDAO.getInstance().getAllCount();
            }
            else
            {
                count = DocumentDAO.getInstance().countByStructure(structure.getId());
            }

            String txt = structure.getName();
            // A zero count adds nothing, and a count of 12 turns "Name" into "Name (12)".
            if (count > 0 && showCounts)
            {
                txt += " (" + count + ")";
            }
            tv.setText(txt);
        }

        return convertView;
    }

}
