/*
 * Spinner adapter over StructureField that always starts with a blank entry with id -1, meaning no
 * field. getItemId returns each field's own id, so a selected id maps straight to a field, and -1
 * means none. The closed spinner and the dropdown both use platform layouts that have
 * android.R.id.text1. Labels that do not fit are cut off with an ellipsis at the end.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.ArrayAdapterHelper;

import java.util.List;

public class StructureFieldAdapter extends ArrayAdapter<StructureField> {

	private final LayoutInflater inflater;
	
	public StructureFieldAdapter(final Context context, final List<StructureField> objects) {
		super(context, android.R.layout.simple_spinner_item);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final StructureField none = new StructureField();
		none.setId(-1L);
		none.setLabelText("");
		// The blank entry is added to the caller's list itself. That list must allow add, and
		// building a second adapter from the same list adds a second blank entry.
		objects.add(0, none);
		// Added after the insert, so the blank entry is always position 0.
		ArrayAdapterHelper.addAll(this,objects);
	}


    @Override
	public long getItemId(final int position) {
		return getItem(position).getId();
	}

    @Override
    public View getView(final int pos, final View cnvtView, final ViewGroup prnt) {
        return buildItemView(android.R.layout.simple_spinner_item, pos, cnvtView, prnt);
    }

    @Override
    public View getDropDownView(final int position, final View cnvtView, final ViewGroup prnt) {
        return buildItemView(android.R.layout.simple_spinner_dropdown_item, position, cnvtView, prnt);
    }

    private View buildItemView(final int layoutResId, final int position, final View convertView, final ViewGroup parent) {
        // A recycled row is reused as is. Only its text is replaced.
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);
        }

        final TextView itemTextView = (TextView) row.findViewById(android.R.id.text1);
        // Long labels are cut off at the end with an ellipsis, so they stay on a single line.
        itemTextView.setEllipsize(TextUtils.TruncateAt.END);
        itemTextView.setText(getItem(position).getDisplayLabel());

        return row;
    }

}
