package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.ViewGroup;

import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultHandler;
import elvotia.com.core.ws.model.FieldType;

/**
 * Chooses and builds the field view for a structure field.
 */
public class StructureFieldWrapperFactory {

    /**
     * One shared prototype per type. Prototypes only create real instances and must never be
     * displayed.
     */
    private static final SimpleArrayMap<FieldType, StructureFieldWrapper> wrapperByType;

    static {
        wrapperByType = new SimpleArrayMap<FieldType, StructureFieldWrapper>();
        wrapperByType.put(FieldType.ATTACHED_FILE, new AttachedFileFieldView());
        wrapperByType.put(FieldType.BOOLEAN, new BooleanFieldView());
        wrapperByType.put(FieldType.DURATION, new DurationFieldView());
        wrapperByType.put(FieldType.EMAIL, new EmailFieldView());
        wrapperByType.put(FieldType.FORMULA, new FormulaFieldView());
        wrapperByType.put(FieldType.IMAGE, new ImageFieldView());
        wrapperByType.put(FieldType.LABEL, new LabelFieldView());
        wrapperByType.put(FieldType.LIST_ITEM, new ListItemFieldView());
        wrapperByType.put(FieldType.LOCATION, new LocationFieldView());
        wrapperByType.put(FieldType.LOGO, new LogoFieldView());
        wrapperByType.put(FieldType.NUMBER, new NumberFieldView());
        wrapperByType.put(FieldType.PHONE_NUMBER, new PhoneNumberFieldView());
        wrapperByType.put(FieldType.RELATION, new RelationshipFieldView());
        wrapperByType.put(FieldType.RELATION_ITEM, new RelationFieldFieldView());
        wrapperByType.put(FieldType.SIGNATURE, new SignatureFieldView());
        wrapperByType.put(FieldType.STATIC_TEXT, new StaticTextFieldView());
        wrapperByType.put(FieldType.STRING, new EditTextFieldView());
    }

    private StructureFieldWrapperFactory() {
    }

    /**
     * Create a StructureFieldWrapper according to the field type
     *
     * @param context         the context
     * @param structureField  the structureField we what to get the corresponding StructureFieldWrapper
     * @param parentViewGroup parent viewGroup
     * @param isGridMode      if definition is in tablet mode
     * @param isMainListField if the field belongs to the main list of the document
     * @param document        the current document the field belongs to
     * @param line            the current Activity to update the field line (for history wrapped field)
     * @return the StructureFieldWrapper
     */
    public static StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parentViewGroup, boolean isGridMode, boolean isMainListField, Document document, Line line) {
        // The field type must be non-null; get returns null and the equals call below would throw.
        // DATE and LIST are absent from the map and are chosen below.
        StructureFieldWrapper wrapper = wrapperByType.get(structureField.getType());
        if (structureField.getType().equals(FieldType.DATE)) {
            // A null mask or "date" gives a date view, and "datetime" gives a date-time view. Any
            // other mask leaves the wrapper null.
            if (structureField.getFormatMask() == null || "date".equals(structureField.getFormatMask())) {
                wrapper = new DateFieldView();
            } else if ("datetime".equals(structureField.getFormatMask())) {
                wrapper = new DateTimeFieldView();
            }
        } else if (structureField.getType().equals(FieldType.LIST)) {
            if (!structureField.isMultiple()) {
                // Inline display only applies to lists that are not dependent.
                if ("inline".equals(structureField.getMobileDisplay()) && !structureField.isDependent()) {
                    wrapper = new SingleListInlineFieldView();
                } else if (line != null && !TextUtils.isEmpty(line.getDefaultValue()) && !"null".equals(line.getDefaultValue())) {
                    wrapper = new SingleListHistoryFieldView();
                } else {
                    wrapper = new SingleListFieldView();
                }
            } else {
                if ("inline".equals(structureField.getMobileDisplay()) && !structureField.isDependent()) {
                    wrapper = new MultipleListInlineFieldView();
                } else {
                    wrapper = new ListFieldView();
                }
            }
        }
        // Types that are neither in the map nor handled above, such as SEPARATOR, yield null.
        if (wrapper != null) {
            // Replaces the context-less prototype with a real instance built from the given
            // arguments.
            wrapper = wrapper.createStructureFieldWrapper(context, structureField, parentViewGroup, isGridMode, isMainListField, document, line);
            if (wrapper != null) {
                wrapper.setName(structureField.getDisplayLabel());
                if (context instanceof ActivityResultHandler) {
                    wrapper.setActivityResultHandler((ActivityResultHandler) context);
                }
            }
        }
        return wrapper;
    }

    /**
     * Create a StructureFieldWrapper according to the field type for NFC application
     *
     * @param context         the context
     * @param structureField  the structureField we what to get the corresponding StructureFieldWrapper
     * @param parentViewGroup parent viewGroup
     * @param isGridMode      if definition is in tablet mode
     * @param isMainListField if the field belongs to the main list of the document
     * @param document        the current document the field belongs to
     * @param line            the current Activity to update the field line (for history wrapped field)
     * @return the StructureFieldWrapper
     */
    public static StructureFieldWrapper createStructureFieldWrapperForNFC(Context context, StructureField structureField, ViewGroup parentViewGroup, boolean isGridMode, boolean isMainListField, Document document, Line line) {
        // Returns null for a null type or for SEPARATOR. Multiple-choice lists get NFC-specific
        // views; everything else goes through the regular factory.
        StructureFieldWrapper wrapper = null;
        if (structureField.getType() != null) {
            if (structureField.getType().equals(FieldType.LIST)) {
                if (!structureField.isMultiple()) {
                    wrapper = createStructureFieldWrapper(context, structureField, parentViewGroup, isGridMode, isMainListField, document, line);
                } else {
                    if ("inline".equals(structureField.getMobileDisplay()) && !structureField.isDependent()) {
                        wrapper = new MultipleListInlineNFCFieldView(context, structureField, parentViewGroup, isGridMode);
                    } else {
                        wrapper = new MultipleListNFCFieldView(context, structureField, parentViewGroup, isGridMode, isMainListField);
                    }
                }
            } else if (!structureField.getType().equals(FieldType.SEPARATOR)) {
                wrapper = createStructureFieldWrapper(context, structureField, parentViewGroup, isGridMode, isMainListField, document, line);
            }
            // Needed for the NFC views built directly here, which have not had their name or
            // result handler set yet.
            if (wrapper != null) {
                wrapper.setName(structureField.getDisplayLabel());
                if (context instanceof ActivityResultHandler) {
                    wrapper.setActivityResultHandler((ActivityResultHandler) context);
                }
            }
        }
        return wrapper;
    }
}
