/*
 * Shows a single list item value as read-only text in a form row and is built through the
 * StructureFieldWrapper factory method. The edit box is disabled, so its text changes only through
 * setValue. setValue also fires the change notifications and switches the row to its editable
 * view.
 */
package com.elvotia.core.edition.fields.dependant;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

public class ListItemFieldView extends StructureFieldWrapper {

    private EditText valueEdit;

    public ListItemFieldView() {

    }

    ListItemFieldView(Context context, StructureField structureField, ViewGroup parentView, boolean readOnly) {
        super(context, structureField, parentView, readOnly);

        valueEdit = getView().findViewById(R.id.value);
        valueEdit.setEnabled(false);
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentView, boolean editOnlyForEditable, boolean forceReadOnly, Document documentContext, Line line) {
        // editOnlyForEditable is passed in as the readOnly flag of the new view.
        return new ListItemFieldView(context, structureField, parentView, editOnlyForEditable);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_string;
    }

    @Override
    public String getLabel() {
        // The label is the current text, so it reads as empty until a value is set.
        return getValue();
    }

    @Override
    public int getLayoutId(boolean forceReadOnly) {
        return R.layout.list_item_listitem;
    }

    @Override
    public String getValue() {
        return valueEdit.getText().toString();
    }

    @Override
    public void setValue(final Object object) {

        ((Activity) context).runOnUiThread(() -> {
            // Skips only when the box is already empty and object is null, so a null on non-empty
            // text clears it. A non-null object must be a String.
            if (!TextUtils.isEmpty(valueEdit.getText().toString()) || object != null) {
                valueEdit.setText((String) object);
                valueEdit.setTextColor(getContext().getResources().getColor(R.color.black));
                notifyValueChanged();
                notifyFieldValueChanged();
                switchViewToEditable();
            }
        });


    }

    @Override
    public void beforePersist() {
        //do nothing
    }

    @Override
    public String getOldValue() {
        // No previous value is kept for this field.
        return null;
    }
}
