/*
 * A stepper step that lets the user pick values to prefill into the submission stored in an
 * NFCModel. When the step becomes visible, onStepVisible reads the model JSON from step 0's bundle
 * and turns each submission item into a string keyed by field name. It then builds one field
 * wrapper per structure field of the structure's highest version and fills each wrapper from those
 * strings. wrapperChangeListener and clearDependents reset child list fields when a dependent list
 * changes. onNext reads the wrappers back, turns the values into typed items with
 * applyPrefillValues (the reverse of the conversion in onStepVisible) and writes the model JSON
 * back to step 0 before advancing.
 */
package com.elvotia.core.settings.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.SFWrapperOnChangeListener;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;
import com.elvotia.core.edition.fields.complex.list.MultipleListInlineNFCFieldView;
import com.elvotia.core.edition.fields.complex.list.MultipleListNFCFieldView;
import com.github.fcannizzaro.materialstepper.AbstractStep;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NFCAdminPrefillFragment extends AbstractStep {

    /**
     * Rebuilt from step 0's "nfc_model" string on each onStepVisible, changed in onNext and
     * serialized back there.
     */
    private NFCModel model;
    /**
     * Replaced on each onStepVisible, in structure-field order; the change listener and onNext
     * both walk this list.
     */
    private ArrayList<StructureFieldWrapper> wrappers;
    private LinearLayout fieldsContainer;
    /**
     * String form of the submission items keyed by field name; null when the model has no items,
     * which makes every data wrapper start empty.
     */
    private Map<String, String> prefillValues;


    /**
     * Runs only when the changed field is a dependent list. Each wrapper whose dependentFieldId
     * equals the changed field's id is reset and then re-rooted on the new value. A null new value
     * leaves the root at -1.
     */
    private SFWrapperOnChangeListener wrapperChangeListener = new SFWrapperOnChangeListener() {
        @Override
        public void onValueChanged(StructureFieldWrapper structureFieldWrapper, Object oldValue, Object newValue) {
            if (structureFieldWrapper.getStructureField().isListType() && structureFieldWrapper.getStructureField().isDependent()) {
                for (StructureFieldWrapper wr : wrappers) {
                    if (wr.getStructureField().getDependentFieldId() != null &&
                            wr.getStructureField().getDependentFieldId().equals(structureFieldWrapper.getStructureField().getId())) {
                        // Reset first, so the child and its own descendants drop any value that
                        // belonged to the previous parent choice.
                        wr.setRootListId(-1L);
                        wr.setValue(null);
                        clearDependents(wr);
                        if (newValue != null) {
                            String val = newValue.toString();
                            // An empty value gives a null root. A value holding a comma uses the
                            // part after the first comma, so "7,42" gives 42; a plain "42" also
                            // gives 42. A value that is not a number throws NumberFormatException.
                            if (TextUtils.isEmpty(val)) {
                                wr.setRootListId(null);
                            } else {
                                if (val.contains(",")) {
                                    wr.setRootListId(Long.parseLong(val.split(",")[1]));
                                } else {
                                    wr.setRootListId(Long.parseLong(val));
                                }
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Walks down the dependency chain: each wrapper that depends on the given one gets a null
     * value and root -1, and its own dependents are cleared in turn. The guard stops the walk at a
     * wrapper that has no dependentFieldId of its own.
     */
    private void clearDependents(StructureFieldWrapper structureFieldWrapper) {
        if (structureFieldWrapper.getStructureField().getDependentFieldId() != null) {
            for (StructureFieldWrapper wr : wrappers) {
                if (wr.getStructureField().getDependentFieldId() != null &&
                        wr.getStructureField().getDependentFieldId().equals(structureFieldWrapper.getStructureField().getId())) {
                    wr.setValue(null);
                    wr.setRootListId(-1L);
                    clearDependents(wr);
                }
            }
        }
    }

    public static NFCAdminPrefillFragment newInstance() {
        NFCAdminPrefillFragment fragment = new NFCAdminPrefillFragment();
        // A retained fragment keeps this instance, and so model and wrappers, across configuration
        // changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfcadmin_prefill, container, false);
    }

    @Override
    public String name() {
        return null;
    }

    /**
     * Collects only non-null, non-empty values, so a cleared field is left out of the rebuilt
     * items. The model is still saved and the stepper still advances.
     */
    @Override
    public void onNext() {
        try {
            HashMap<String, String> prefillFields = new HashMap<>();
            HashMap<String, String> multiListFields = new HashMap<>();

            for (StructureFieldWrapper sfw : wrappers) {
                if (sfw.getValue() != null && !TextUtils.isEmpty(sfw.getValue())) {
                    prefillFields.put(sfw.getStructureField().getName(), sfw.getValue());
                    // Multi-value options are kept only in fill mode and only for the two NFC
                    // multiple-list view classes. The model's map is replaced even when it ends up
                    // empty.
                    if (model.isFillFields()) {
                        if (sfw.getStructureField().isListMultipleType()) {
                            if (sfw instanceof MultipleListInlineNFCFieldView) {
                                multiListFields.put(sfw.getStructureField().getName(), ((MultipleListInlineNFCFieldView) sfw).getMultiValueOption());
                            } else if (sfw instanceof MultipleListNFCFieldView) {
                                multiListFields.put(sfw.getStructureField().getName(), ((MultipleListNFCFieldView) sfw).getMultiValueOption());
                            }
                        }
                    }
                }
            }

            model.setMultiValueFields(multiListFields);
            applyPrefillValues(prefillFields);
            // Step 0's bundle is the shared store that every step reloads in onStepVisible. If
            // toJson throws, the items set just above stay on the in-memory model but the bundle
            // is not updated.
            getStepDataFor(0).putString("nfc_model", model.toJson().toString());
        } catch (JSONException exp) {
            Timber.i(exp);
        }
        super.onNext();
    }


    /**
     * Converts the string values back into typed items for the fields of the structure's highest
     * version. The result replaces the submission's items entirely, so any field whose name is
     * absent from values is removed.
     */
    private void applyPrefillValues(HashMap<String, String> values) {
        final int structureVersion = StructureDAO.getInstance().getMaxVersion(model.getSubmission().getStructureId());
        List<StructureField> structureFields = StructureFieldDAO.getInstance()
                .findAllByStructureIdAndVersion(model.getSubmission().getStructureId(),
                        structureVersion);
        HashMap<String, Object> items = new HashMap<>();
        for (StructureField sf : structureFields) {
            if (!values.containsKey(sf.getName()))
                continue;

            // field types are matched by their enum ordinal
            switch (sf.getType().ordinal()) {
                case 1:
                    // "1" becomes true and any other integer becomes false. A non-numeric string
                    // throws NumberFormatException, which the JSONException catch in onNext does
                    // not handle.
                    items.put(sf.getName(), Integer.valueOf(values.get(sf.getName())) == 1 ? true : false);
                    break;
                case 2:
                    // Parsing as a Long and printing it again normalizes the digits, so "007" is
                    // stored as "7".
                    Long codeFirst = Long.parseLong(values.get(sf.getName()));
                    items.put(sf.getName(), codeFirst.toString());
                    break;
                case 3:
                    int value = Integer.parseInt(values.get(sf.getName()));

                    // Zero and negative values are dropped, so "0" leaves the field out of items.
                    if (value > 0) {
                        items.put(sf.getName(), value);
                    }
                    break;
                case 4:
                case 19:
                    items.put(sf.getName(), values.get(sf.getName()));
                    break;
                case 8:
                    // A comma list becomes a list of Longs: "3,5,9" gives [3, 5, 9].
                    String[] codes = values.get(sf.getName()).split(",");
                    List<Object> codesList = new ArrayList<>();
                    for (int i = 0; i < codes.length; i++)
                        codesList.add(Long.valueOf(codes[i]));
                    items.put(sf.getName(), codesList);
                    break;
                case 10:
                    // Invalid JSON is logged, and null is stored under the field name.
                    LocationModel location = null;
                    try {
                        location = LocationModel.fromJson(new JSONObject(values.get(sf.getName())));
                    } catch (JSONException e) {
                        Timber.i(e);
                    }
                    items.put(sf.getName(), location);
                    break;
                case 12:
                    if (values.get(sf.getName()) != null && !TextUtils.isEmpty(values.get(sf.getName()))) {
                        // With the "percent" mask the entered number is divided by 100, so "12.5"
                        // is stored as 0.125. Any other mask stores the parsed Double unchanged.
                        if ("percent".equals(sf.getFormatMask())) {
                            Double calc = Double.parseDouble(values.get(sf.getName()));
                            BigDecimal percentage = new BigDecimal(String.valueOf(calc)).divide(BigDecimal.valueOf(100.0));
                            items.put(sf.getName(), percentage.doubleValue());
                        } else {
                            items.put(sf.getName(), Double.valueOf(values.get(sf.getName())));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        model.getSubmission().setItems(items);

    }

    /**
     * Reloads the model each time the step is shown, so choices made in earlier steps, such as the
     * structure, are picked up.
     */
    @Override
    public void onStepVisible() {
        super.onStepVisible();

        final Bundle stepData = getStepDataFor(0);
        if (stepData != null && stepData.containsKey("nfc_model")) {
            this.model = new NFCModel(stepData
                    .getString("nfc_model"));
        }

        // Builds prefillValues as the reverse of applyPrefillValues, for non-null items only.
        if (model != null && model.getSubmission() != null && model.getSubmission().getItems() != null) {
            Map<String, Object> items = model.getSubmission().getItems();
            prefillValues = new HashMap<>();

            final int structureVersion = StructureDAO.getInstance().getMaxVersion(model.getSubmission().getStructureId());
            List<StructureField> structureFields = StructureFieldDAO.getInstance()
                    .findAllByStructureIdAndVersion(model.getSubmission().getStructureId(),
                            structureVersion);
            for (StructureField sf : structureFields) {
                if (!items.containsKey(sf.getName()) || items.get(sf.getName()) == null)
                    continue;

                // field types are matched by their enum ordinal
                switch (sf.getType().ordinal()) {
                    case 1:
                        // true becomes "1" and false becomes "0", matching the parse in
                        // applyPrefillValues.
                        boolean checked = (Boolean) items.get(sf.getName());
                        prefillValues.put(sf.getName(), checked ? "1" : "0");
                        break;
                    case 2:
                        Long codeFirst = Long.parseLong(items.get(sf.getName()).toString());
                        prefillValues.put(sf.getName(), codeFirst.toString());
                        break;
                    case 3:
                        prefillValues.put(sf.getName(), items.get(sf.getName()).toString());
                        break;
                    case 4:
                    case 19:
                        prefillValues.put(sf.getName(), items.get(sf.getName()).toString());
                        break;
                    case 8:
                        // [3, 5, 9] becomes "3,5,9", the format that applyPrefillValues splits
                        // again.
                        List<Long> codes = (List) items.get(sf.getName());
                        prefillValues.put(sf.getName(), TextUtils.join(",", codes));
                        break;
                    case 10:
                        LocationModel location = (LocationModel) items.get(sf.getName());
                        if (location != null) {
                            prefillValues.put(sf.getName(), location.getJson().toString());
                        }
                        break;
                    case 12:
                        // The "0.00" mask keeps the value as is. The "percent" mask multiplies by
                        // 100 with BigDecimal, so 0.125 becomes "12.5000". Any other mask
                        // truncates to an int, so 3.9 becomes "3".
                        if ("0.00".equals(sf.getFormatMask())) {
                            prefillValues.put(sf.getName(), items.get(sf.getName()).toString());
                        } else if ("percent".equals(sf.getFormatMask())) {
                            BigDecimal calc = BigDecimal.valueOf(Double.parseDouble(items.get(sf.getName()).toString()));
                            BigDecimal percentage = calc.multiply(BigDecimal.valueOf(100.0));
                            prefillValues.put(sf.getName(), percentage.toString());
                        } else {
                            Double calc = Double.valueOf(items.get(sf.getName()).toString());
                            Integer percentage = calc.intValue();
                            prefillValues.put(sf.getName(), percentage.toString());
                        }
                        break;
                    default:
                        break;
                }

            }
        } else {
            prefillValues = null;
        }

        // Fields are loaded again here because this part runs whether or not the model has items.
        final int structureVersion = StructureDAO.getInstance().getMaxVersion(model.getSubmission().getStructureId());
        List<StructureField> structureFields = StructureFieldDAO.getInstance()
                .findAllByStructureIdAndVersion(model.getSubmission().getStructureId(),
                        structureVersion);

        // The list and the container are rebuilt from scratch, so views from an earlier visit are
        // removed before the new ones are added.
        this.wrappers = new ArrayList<>();
        fieldsContainer.removeAllViews();
        for (StructureField sf : structureFields) {
            // Relationship, attached-file, image and signature fields are shown read-only and
            // cannot be prefilled.
            boolean isReadOnly = sf.isRelationship()
                    || sf.isAttachedFile()
                    || sf.isImageType()
                    || sf.isSignatureType();
            StructureFieldWrapper wrapper = null;
            // In fill mode the NFC-specific factory method is used; onNext and the restore step
            // below look for its NFC multiple-list view classes.
            if (model.isFillFields()) {
                wrapper = StructureFieldWrapperFactory.createStructureFieldWrapperForNFC(getActivity(),
                        sf,
                        null,
                        false,
                        false,
                        null,
                        new Line());
            } else {
                wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(getActivity(),
                        sf,
                        null,
                        false,
                        false,
                        null,
                        new Line());
            }

            if (wrapper != null) {
                wrapper.setAccessRightsConditioned(true, !isReadOnly, false);

                wrapper.setForceReadOnly(isReadOnly);
                wrapper.setRequiredForSubmit(false);
                wrapper.enableDisableView(wrapper.getView(), wrapper.isEditable());

                // Label and static-text fields show their label text instead of a data value.
                if (!sf.isLabelType() && sf.getType() != FieldType.STATIC_TEXT) {
                    if (prefillValues != null && prefillValues.containsKey(sf.getName())) {
                        if (sf.getType() == FieldType.DATE) {
                            // Date values are multiplied by 1000 before display, so "1600000000"
                            // is set as "1.6E12".
                            wrapper.setValue(String.valueOf(Double.parseDouble(prefillValues.get(sf.getName())) * 1000D));
                        } else {
                            wrapper.setValue(prefillValues.get(sf.getName()));
                        }
                    } else {
                        wrapper.setValue(null);
                    }
                } else {
                    wrapper.setValue(sf.getLabelText());
                }

                // Attached only after the initial setValue, so that value is loaded before this
                // fragment's dependent-reset logic is listening.
                wrapper.setOnChangeListener(wrapperChangeListener);

                wrappers.add(wrapper);

                fieldsContainer.addView(wrapper.getView());

                // Restores the multi-value option that a previous onNext saved under the field's
                // name.
                if (model.isFillFields()) {
                    if (model.getMultiValueFields() != null) {
                        if (model.getMultiValueFields().containsKey(wrapper.getStructureField().getName())) {
                            if (wrapper instanceof MultipleListNFCFieldView) {
                                ((MultipleListNFCFieldView) wrapper).setMultiValueOption(model.getMultiValueFields().get(wrapper.getStructureField().getName()));
                            } else if (wrapper instanceof MultipleListInlineNFCFieldView) {
                                ((MultipleListInlineNFCFieldView) wrapper).setMultiValueOption(model.getMultiValueFields().get(wrapper.getStructureField().getName()));
                            }
                        }
                    }
                }
            }
        }

        // Records this step's index, 3, in step 0's shared bundle.
        getStepDataFor(0).putInt("KEY_NFC_PREVIOUS_STEP", 3);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onStepVisible depends on this container, so the view must be created before the step is
        // shown.
        fieldsContainer = (LinearLayout) view.findViewById(R.id.fields_container);
    }

}
