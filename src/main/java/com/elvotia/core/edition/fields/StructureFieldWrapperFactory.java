package com.elvotia.core.edition.fields;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.fields.basic.BooleanFieldView;
import com.elvotia.core.edition.fields.basic.PhoneNumberFieldView;
import com.elvotia.core.edition.fields.basic.date.DateFieldView;
import com.elvotia.core.edition.fields.basic.date.DateTimeFieldView;
import com.elvotia.core.edition.fields.basic.duration.DurationFieldView;
import com.elvotia.core.edition.fields.basic.textual.EmailFieldView;
import com.elvotia.core.edition.fields.basic.textual.NumberFieldView;
import com.elvotia.core.edition.fields.basic.textual.StringFieldView;
import com.elvotia.core.edition.fields.complex.LocationFieldView;
import com.elvotia.core.edition.fields.complex.list.MultipleListFieldView;
import com.elvotia.core.edition.fields.complex.list.MultipleListInlineFieldView;
import com.elvotia.core.edition.fields.complex.list.MultipleListInlineNFCFieldView;
import com.elvotia.core.edition.fields.complex.list.MultipleListNFCFieldView;
import com.elvotia.core.edition.fields.complex.list.SingleListFieldView;
import com.elvotia.core.edition.fields.complex.list.SingleListHistoryFieldView;
import com.elvotia.core.edition.fields.complex.list.SingleListInlineFieldView;
import com.elvotia.core.edition.fields.complex.relation.RelationFieldFieldView;
import com.elvotia.core.edition.fields.complex.relation.RelationshipFieldView;
import com.elvotia.core.edition.fields.complex.user.UserFieldView;
import com.elvotia.core.edition.fields.dependant.FormulaFieldView;
import com.elvotia.core.edition.fields.dependant.ListItemFieldView;
import com.elvotia.core.edition.fields.file.AttachedFileFieldView;
import com.elvotia.core.edition.fields.file.SignatureFieldView;
import com.elvotia.core.edition.fields.image.ImageFieldView;
import com.elvotia.core.edition.fields.presentation.LabelFieldView;
import com.elvotia.core.edition.fields.presentation.LogoFieldView;
import com.elvotia.core.edition.fields.presentation.StaticTextFieldView;

/**
 * The factory used to get the {@link StructureFieldWrapper} matching the {@link FieldType}
 * The creation itself is delegated to the registered wrapper.
 *
 */
public class StructureFieldWrapperFactory {

    /**
     * Wrappers registered by {@link FieldType}, used to create new wrappers of the same kind
     */
    private static final SimpleArrayMap<FieldType, StructureFieldWrapper> wrapperRegistry;

    static {
        // Each entry is a prototype built with the empty constructor and is only asked to create
        // new wrappers. DATE and LIST have no entry: the create method picks their prototype from
        // the format mask and display mode. Unlisted types, such as SEPARATOR, get no wrapper.
        wrapperRegistry = new SimpleArrayMap<>();
        // Registers every field for which the class can generate itself
        wrapperRegistry.put(FieldType.ATTACHED_FILE, new AttachedFileFieldView());
        wrapperRegistry.put(FieldType.BOOLEAN, new BooleanFieldView());
        wrapperRegistry.put(FieldType.DURATION, new DurationFieldView());
        wrapperRegistry.put(FieldType.EMAIL, new EmailFieldView());
        wrapperRegistry.put(FieldType.FORMULA, new FormulaFieldView());
        wrapperRegistry.put(FieldType.IMAGE, new ImageFieldView());
        wrapperRegistry.put(FieldType.LABEL, new LabelFieldView());
        wrapperRegistry.put(FieldType.LIST_ITEM, new ListItemFieldView());
        wrapperRegistry.put(FieldType.LOCATION, new LocationFieldView());
        wrapperRegistry.put(FieldType.LOGO, new LogoFieldView());
        wrapperRegistry.put(FieldType.NUMBER, new NumberFieldView());
        wrapperRegistry.put(FieldType.PHONE_NUMBER, new PhoneNumberFieldView());
        wrapperRegistry.put(FieldType.RELATION, new RelationshipFieldView());
        wrapperRegistry.put(FieldType.RELATION_ITEM, new RelationFieldFieldView());
        wrapperRegistry.put(FieldType.SIGNATURE, new SignatureFieldView());
        wrapperRegistry.put(FieldType.STATIC_TEXT, new StaticTextFieldView());
        wrapperRegistry.put(FieldType.STRING, new StringFieldView());
        wrapperRegistry.put(FieldType.USER, new UserFieldView());
    }

    /**
     * Not implemented: the factory is to be used statically
     */
    private StructureFieldWrapperFactory() {
    }

    /**
     * Generates a new structure field wrapper and the associated view for standard field in document or list completions
     * For NFC display, see {@link #createStructureFieldWrapperForNFC(Context, StructureField, ViewGroup, boolean, boolean, Document, Line)}.
     *
     * @param structureField the structure field linked to the wrapper
     * @param viewGroup      the view group used as parent for the view
     * @param isGridMode     it the wrapper used to display a field in a grid the completion or the document
     *                       If true, a grid friendly layout will be used to generate the view
     * @param isNFCEnabled   tell if the NFC is used when creating the wrapper
     * @param document       The backed document of the view
     * @return the wrapper
     */
    public static StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                                    StructureField structureField,
                                                                    ViewGroup viewGroup,
                                                                    boolean isGridMode,
                                                                    boolean isNFCEnabled,
                                                                    Document document,
                                                                    Line line) {
        // Gets the registered wrapper for the field type
        StructureFieldWrapper wrapper = wrapperRegistry.get(structureField.getType());

        // The Type "Date" corresponds to composite fields delegating to separate DateTime view or Date view
        if (structureField.getType().equals(FieldType.DATE)) {
            // The type must not be null, since getType().equals above would throw. A null mask
            // counts as date-only. Any mask other than "date" or "datetime" leaves the wrapper
            // null, and null is returned.
            if (structureField.getFormatMask() == null || "date".equals(structureField.getFormatMask())) {
                wrapper = new DateFieldView();
            } else if ("datetime".equals(structureField.getFormatMask())) {
                wrapper = new DateTimeFieldView();
            }
            // Checks for list wrappers
        } else if (structureField.getType().equals(FieldType.LIST)) {
            // Dependent lists always get the non-inline views, whatever the display mode.
            if (!structureField.isMultiple()) {
                // Checks if the display mode of the field is "inline"
                final boolean isInline = "inline".equals(structureField.getMobileDisplay());
                // The field is Single list and a default value is existing
                // The field is displayed in another view
                if (!isInline || structureField.isDependent()) {
                    // The history view is used only when the line carries a real default. An empty
                    // value or the literal string "null" counts as absent.
                    if (line != null && !TextUtils.isEmpty(line.getDefaultValue()) && !"null".equals(line.getDefaultValue())) {
                        wrapper = new SingleListHistoryFieldView();
                    } else {
                        wrapper = new SingleListFieldView();
                    }
                    // An inline single list field
                } else {
                    wrapper = new SingleListInlineFieldView();
                }
            } else {
                // Checks if the display mode of the field is "inline"
                final boolean isInline = "inline".equals(structureField.getMobileDisplay());
                // The field is a multiple list and displayed in another view
                if (!isInline || structureField.isDependent()) {
                    wrapper = new MultipleListFieldView();
                } else {
                    wrapper = new MultipleListInlineFieldView();
                }
            }
        }

        StructureFieldWrapper result = null;
        // If there is a registered wrapper generator for the field type
        if (wrapper != null) {
            // A fresh wrapper is built from the prototype, so registry instances are never bound
            // to a field.
            result = wrapper.createStructureFieldWrapper(context, structureField, viewGroup, isGridMode, isNFCEnabled, document, line);
            // The prototype may return null. Name and handler setup are then skipped, and null is
            // returned.
            if (result != null) {
                result.setName(structureField.getDisplayLabel());
                if (context instanceof ActivityResultHandler) {
                    result.setActivityResultHandler((ActivityResultHandler) context);
                }
            }
        }

        return result;
    }

    /**
     * Generates a new structure field wrapper for NFC use: separator fields get no wrapper
     * and multiple lists get NFC views
     */
    public static StructureFieldWrapper createStructureFieldWrapperForNFC(Context context, StructureField structureField, ViewGroup viewGroup, boolean isGridMode, boolean isNFCEnabled, Document document, Line line) {
        // Checked first because getType().equals, both here and in the standard factory, would
        // throw on null.
        if (structureField.getType() == null) {
            return null;
        }

        // Stays null for separator fields and for types with no registered prototype.
        StructureFieldWrapper result = null;
        if (structureField.getType().equals(FieldType.LIST)) {
            // Not multiple lists are created normally, even in the case of NFC
            if (!structureField.isMultiple()) {
                result = createStructureFieldWrapper(context, structureField, viewGroup, isGridMode, isNFCEnabled, document, line);
            } else {
                // Checks if the display mode of the field is "inline"
                final boolean isInline = "inline".equals(structureField.getMobileDisplay());
                // The field is a multiple list and not inline
                if (!isInline || structureField.isDependent()) {
                    // Multiple lists bypass the registry and get NFC views directly. Only the
                    // non-inline view receives the NFC flag.
                    result = new MultipleListNFCFieldView(context, structureField, viewGroup, isGridMode, isNFCEnabled);
                } else {
                    result = new MultipleListInlineNFCFieldView(context, structureField, viewGroup, isGridMode);
                }
            }
        } else if (!structureField.getType().equals(FieldType.SEPARATOR)) {
            result = createStructureFieldWrapper(context, structureField, viewGroup, isGridMode, isNFCEnabled, document, line);
        }

        if (result != null) {
            // Repeats the standard-path setup, so the NFC list views also get their label and
            // result handler.
            result.setName(structureField.getDisplayLabel());
            if (context instanceof ActivityResultHandler) {
                result.setActivityResultHandler((ActivityResultHandler) context);
            }
        }
        return result;
    }
}
