/*
 * Chooses the field wrapper shown on search screens according to the field's type. DATE fields get
 * search-specific date or date-time views, chosen by format mask. The other listed types reuse
 * StructureFieldWrapperFactory. A null type, or a type not listed, gives null. Every wrapper
 * returned gets the display label as its name, and gets the context as its result handler when the
 * context implements ActivityResultHandler.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.view.ViewGroup;

import elvotia.com.core.model.Document;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultHandler;

public class StructureFieldSearchWrapperFactory {

    public static StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentViewGroup, boolean isGridMode, boolean isMainListField, Document document) {
        StructureFieldWrapper wrapper = null;
        if (structureField.getType() != null) {
            switch (structureField.getType()) {
                case DATE:
                    // A null mask or "date" gives the date view and "datetime" gives the date-time
                    // view. Any other mask leaves the wrapper null, so null is returned.
                    if (structureField.getFormatMask() != null) {
                        if (structureField.getFormatMask().equals("date")) {
                            wrapper = new SearchDateFieldView(context, structureField, parentViewGroup, isGridMode);
                        } else if (structureField.getFormatMask().equals("datetime")) {
                            wrapper = new SearchDateTimeFieldView(context, structureField, parentViewGroup, isGridMode);
                        }
                    } else {
                        wrapper = new SearchDateFieldView(context, structureField, parentViewGroup, isGridMode);
                    }
                    break;
                case ATTACHED_FILE:
                case BOOLEAN:
                case NUMBER:
                case FORMULA:
                case STRING:
                case IMAGE:
                case LOGO:
                case SIGNATURE:
                case EMAIL:
                case LABEL:
                case LIST:
                case LIST_ITEM:
                case RELATION:
                case RELATION_ITEM:
                case PHONE_NUMBER:
                case STATIC_TEXT:
                case LOCATION:
                case DURATION:
                    // Passes no parent group and no line, so a single LIST field never gets the
                    // history variant, whose selection requires a non-null line.
                    wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(context, structureField, null, isGridMode, isMainListField, document, null);
                    break;
                default:
                    break;
            }

            if (wrapper != null) {
                // Naming and handler setup are repeated here so that the DATE views, which skip
                // the shared factory, get them too.
                wrapper.setName(structureField.getDisplayLabel());
                if (context instanceof ActivityResultHandler) {
                    wrapper.setActivityResultHandler((ActivityResultHandler) context);
                }
            }
        }
        return wrapper;
    }

}
