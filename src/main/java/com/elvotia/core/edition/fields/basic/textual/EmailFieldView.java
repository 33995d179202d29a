/*
 * Email variant of the string field view: it chooses email header and item layouts and adds an
 * address-format check on top of the inherited validation. createStructureFieldWrapper creates a
 * new, fully constructed instance bound to the given line. beforePersist does nothing here.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

public class EmailFieldView extends StringFieldView {

    public EmailFieldView() {
    }

    private EmailFieldView(@NonNull Context context, @NonNull StructureField structureField, @Nullable ViewGroup viewgroup, boolean forceReadOnly) {
        super(context, structureField, viewgroup, forceReadOnly);
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(
            @NonNull Context context, @NonNull StructureField structureField, @Nullable ViewGroup viewgroup, boolean showDefaultValue, boolean isGridLayout, Document document, Line line) {
        // The showDefaultValue argument is passed on as the constructor's forceReadOnly parameter.
        final StructureFieldWrapper wrapper = new EmailFieldView(context, structureField, viewgroup, showDefaultValue);
        wrapper.setLine(line);
        return wrapper;
    }

    @Override
    public void beforePersist() {
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_email;
    }

    @Override
    public int getLayoutId(boolean isGridLayout) {
        return R.layout.list_item_email;
    }

    @Override
    public boolean isValid() {
        // The format check runs only when the inherited validation passed and the field holds
        // text. Empty text returns the inherited result, so an empty email field is not rejected
        // here.
        boolean super_result = super.isValid();
        if (super_result) {
            if (getEdit() != null && getEdit().getText().length() > 0) {
                // Uses the platform EMAIL_ADDRESS pattern and needs the whole text to match, not
                // just a part of it. On a mismatch the error is shown on the edit field itself.
                boolean ret = Patterns.EMAIL_ADDRESS.matcher(getEdit().getText()).matches();
                if (!ret) {
                    getEdit().setError(context.getString(R.string.invalid_email_address));
                }
                return ret;
            }
        }
        return super_result;
    }

}
