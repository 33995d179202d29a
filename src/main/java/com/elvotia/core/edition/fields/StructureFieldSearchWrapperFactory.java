/*
 * Builds field wrappers for search on the fly. Date fields get search-specific date or date-time
 * views, formula fields are shown as plain string fields, and other typed fields fall back to the
 * standard factory. Each wrapper that is created gets the field's display label, and gets the
 * context as its activity result handler when the context is one.
 */
package com.elvotia.core.edition.fields;

import android.content.Context;
import android.view.ViewGroup;

import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.fields.basic.date.SearchDateFieldView;
import com.elvotia.core.edition.fields.basic.date.SearchDateTimeFieldView;
import com.elvotia.core.edition.fields.basic.textual.StringFieldView;

/**
 * The factory used to get the {@link StructureFieldWrapper} for search on the fly.
 *
 */
public final class StructureFieldSearchWrapperFactory {

    /**
     * Generates a new structure field wrapper from a standard field with search on the fly behavior
     *
     */
    public static StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                                    StructureField structureField,
                                                                    ViewGroup viewGroup,
                                                                    boolean isGridMode,
                                                                    boolean isNFCEnabled,
                                                                    Document document) {
        StructureFieldWrapper wrapper = null;
        if (structureField.getType() == FieldType.DATE) {
            // Only the exact mask "datetime" selects the date-time view; a null mask or any other
            // mask gives the date-only view.
            if ("datetime".equals(structureField.getFormatMask())) {
                wrapper = new SearchDateTimeFieldView(context, structureField, viewGroup, isGridMode);
            } else {
                wrapper = new SearchDateFieldView(context, structureField, viewGroup, isGridMode);
            }
        } else if (structureField.getType() == FieldType.FORMULA) {
            // Formula fields are searched as plain text instead of going through the registered
            // formula wrapper.
            wrapper = new StringFieldView(context, structureField, viewGroup, isGridMode);
            // Gets the wrapper from classical factory
        } else if (structureField.getType() != null) {
            // Passes no parent group and no line, so for single lists the standard factory never
            // picks the history view here.
            wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(context, structureField, null, isGridMode, isNFCEnabled, document, null);
        }

        // A null field type skips every branch above and leaves this null, and the standard
        // factory also returns null for types with no registered wrapper.
        if (wrapper != null) {
            wrapper.setName(structureField.getDisplayLabel());
            if (context instanceof ActivityResultHandler) {
                wrapper.setActivityResultHandler((ActivityResultHandler) context);
            }
        }

        return wrapper;
    }
}
