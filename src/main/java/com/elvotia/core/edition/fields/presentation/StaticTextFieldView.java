package com.elvotia.core.edition.fields.presentation;

import android.content.Context;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

/**
 * Read-only paragraph of text set in the structure (its "content" setting). Like a label it is
 * neither an input nor persisted; it is only laid out as body text rather than as a title.
 */
public class StaticTextFieldView extends LabelFieldView {

    public StaticTextFieldView() {
        // A default constructor needed for the "create"
    }

    private StaticTextFieldView(Context context, StructureField field, ViewGroup listView, boolean inList) {
        super(context, field, listView, inList);
    }

    @Override
    public int getLayoutId(boolean inList) {
        return R.layout.list_item_static_text;
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField field, ViewGroup listView, boolean inList, boolean selectable, Document document, Line line) {
        StaticTextFieldView fieldView = new StaticTextFieldView(context, field, listView, inList);
        // The displayed text comes from the field definition, not from stored document data.
        fieldView.setValue(field.getLabelText());
        return fieldView;
    }
}
