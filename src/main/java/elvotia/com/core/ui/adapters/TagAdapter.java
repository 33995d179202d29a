/*
 * Shows tag strings in a list, inflating each row from the given layout and filling it through a
 * TagsListItemWrapper. The wrapper is stored in the row's tag, so a reused row skips the view
 * lookups.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elvotia.com.core.ui.wrapper.TagsListItemWrapper;

import java.util.List;

public class TagAdapter extends ArrayAdapter<String> {

    private Context context;
    private final int resourceId;

    public TagAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.context = context;
        this.resourceId = resourceId;
    }

    public TagAdapter(Context context, int resourceId, List<String> data) {
        // The base class gets android.R.id.empty rather than resourceId; getView inflates
        // resourceId itself.
        super(context, android.R.id.empty, data);
        this.context = context;
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TagsListItemWrapper wrapper;
        View row = convertView;

        if (convertView == null) {
            // inflate the resource, specifying the parent
            // do not attach to parent
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resourceId, parent, false);

            wrapper = new TagsListItemWrapper(row);

            // Stored so that a reused convertView brings its wrapper back through getTag.
            row.setTag(wrapper);
        } else {
            wrapper = (TagsListItemWrapper) row.getTag();
        }

        // Runs for both new and reused rows, so the row always shows the string at this position.
        wrapper.populateWith(getItem(position));

        return row;
    }
}
