/*
 * Shows a fixed, read-only text taken from the structure field's label text, as a display-only
 * entry among editable fields. A prototype built with the no-argument constructor makes real
 * instances through createStructureFieldWrapper, which builds the view and at once pushes the
 * label text through setValue. getValue, getOldValue and getLabel all return null, so this field
 * reports no data.
 */
package com.elvotia.core.edition.fields.presentation;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

public class LabelFieldView extends StructureFieldWrapper {
    private String name;
    private TextView valueView;
    /**
     * -1 means no color resource is chosen, so non-empty text keeps whatever background the view
     * already has.
     */
    private int backgroundColorRes = -1;

    public LabelFieldView() {
        // A default constructor needed for the "create"
    }

    LabelFieldView(Context context, StructureField field, ViewGroup listView, boolean inList) {
        super(context, field, listView, inList);
        // Labels are never edited, so the wrapper is forced read-only as soon as it is built.
        setForceReadOnly(true);
    }

    @Override
    public int getLayoutId(boolean inList) {
        return R.layout.list_item_label;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_label;
    }

    public boolean isInputField() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getOldValue() {
        return null;
    }

    @Override
    public void setValue(Object value) {
        // The value must be a String or null; any other type throws ClassCastException. Null or
        // empty text resets the background to transparent.
        String valueString = (String) value;
        if (TextUtils.isEmpty(valueString)) {
            getValueView().setBackgroundColor(Color.TRANSPARENT);
        } else if (backgroundColorRes != -1) {
            getValueView().setBackgroundColor(context.getResources().getColor(backgroundColorRes));
        }
        getValueView().setText(valueString);
    }

    @Override
    public void setName(String value) {
        name = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public void beforePersist() {
        // Do nothing: a label is not persistable
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField field, ViewGroup listView, boolean inList, boolean selectable, Document document, Line line) {
        LabelFieldView fieldView = new LabelFieldView(context, field, listView, inList);
        fieldView.setValue(field.getLabelText());
        return fieldView;
    }

    private TextView getValueView() {
        // Looks up the text view once and caches it, since setValue may run many times on the same
        // view.
        if (valueView == null) {
            valueView = (TextView) getView().findViewById(R.id.value);
        }
        return valueView;
    }
}
