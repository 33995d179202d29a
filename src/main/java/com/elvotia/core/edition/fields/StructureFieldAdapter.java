package com.elvotia.core.edition.fields;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvotia.core.data.model.StructureField;

import java.util.List;

/**
 * Adapter for spinners of structure fields
 *
 */
public class StructureFieldAdapter extends ArrayAdapter<StructureField> {

    /**
     * The layout inflater to create views from the context
     */
    private final LayoutInflater inflater;

    /**
     * The given list is modified. A blank entry is inserted at index 0, so the caller's list grows
     * by one.
     */
    public StructureFieldAdapter(Context context, List<StructureField> availableFields) {
        super(context, android.R.layout.simple_spinner_item);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adds an empty object at first position
        StructureField emptyStructureField = new StructureField();
        // Id -1 marks the blank entry. getItemId returns it, so position 0 reports -1.
        emptyStructureField.setId(-1l);
        emptyStructureField.setLabelText("");
        availableFields.add(0, emptyStructureField);

        // Added after the insert, so adapter positions match availableFields with the blank entry
        // first.
        addAll(availableFields);
    }

    /**
     * Builds the view showing the current structure field
     *
     * @param resource    the layout id to use as resource
     * @param position    the position of the object in the adapter data list
     * @param convertView the view to reuse, if null fetches a new view
     * @param parent      the view parent
     * @return the generated view, reused or not
     */
    private View getItemView(int resource, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }

        // Both simple spinner layouts provide android.R.id.text1. A resource without it would fail
        // here.
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(getItem(position).getDisplayLabel());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }
}
