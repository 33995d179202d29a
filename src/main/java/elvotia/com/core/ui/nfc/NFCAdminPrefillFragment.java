/*
 * Wizard step in which an admin pre-fills the field values stored in an NFC tag's model. Each time
 * the step is shown, it rebuilds the NFCModel from the JSON string kept in step 0's data under
 * "nfc_model". It turns the submission's existing items into strings keyed by field name and
 * builds one field view per field of the structure's highest version, filled with those strings.
 * When a list field flagged as dependent changes, the fields pointing at it are reset. On next,
 * non-empty values are turned back into typed items that replace the submission's items, and the
 * model is written back to step 0 for later steps.
 */
package elvotia.com.core.ui.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import elvotia.com.core.R;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.fieldview.MultipleListInlineNFCFieldView;
import elvotia.com.core.ui.fieldview.MultipleListNFCFieldView;
import elvotia.com.core.ui.fieldview.SFWrapperOnChangeListener;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperFactory;
import elvotia.com.core.ws.model.FieldType;
import elvotia.com.core.ws.model.LocationModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStepVisible must run before onNext, because onNext reads the wrappers list and the model that
 * onStepVisible sets up.
 */
public class NFCAdminPrefillFragment extends AbstractStep {

    /**
     * Bound in onViewCreated, then emptied and refilled by loadFields each time the step is shown.
     */
    private LinearLayout fieldsContainer;

    /**
     * Rebuilt from step 0's JSON when the step is shown and written back to it in onNext, so step
     * 0's data is the copy shared with the other steps.
     */
    private NFCModel nfcModel;

    /**
     * One wrapper per field view actually created, in the order the DAO returned the fields; both
     * the change listener and onNext walk this list.
     */
    private ArrayList<StructureFieldWrapper> wrappers;

    /**
     * String form of the submission's existing items, keyed by field name; null when the model has
     * no submission or no items.
     */
    private Map<String, String> prefillValues;

    /**
     * Shared by every wrapper; the dependency links are found by scanning the wrappers list, so it
     * only works after loadFields has filled that list.
     */
    private SFWrapperOnChangeListener onChangeListener = new SFWrapperOnChangeListener() {
        @Override
        public void onValueChanged(StructureFieldWrapper wrapper, Object oldValue, Object newValue) {
            // Only a list-type field that is itself flagged as dependent triggers the reset;
            // changes to any other field are ignored here.
            if(wrapper.getStructureField().isListType() && wrapper.getStructureField().isDependent()) {
                for(final StructureFieldWrapper item : wrappers) {
                    if(item.getStructureField().getDependentFieldId() != null &&  item.getStructureField().getDependentFieldId().equals(wrapper.getStructureField().getId())) {
                        // The child is cleared first (root list id -1, value null, and its own
                        // dependents recursively), and only then is its root list id set from the
                        // new parent value.
                        item.setRootListId(-1L);
                        item.setValue(null);
                        clearDependentFields(item);
                        if(newValue != null) {
                            String value = newValue.toString();
                            if(!TextUtils.isEmpty(value)) {
                                // The root list id comes from the second comma-separated part when
                                // there is a comma, so "3,17" gives 17, and "17" alone also gives
                                // 17.
                                if(value.contains(","))
                                    item.setRootListId(Long.parseLong(value.split(",")[1]));
                                else
                                    item.setRootListId(Long.parseLong(value));
                            }
                            else {
                                // An empty string leaves the root list id null, while a null new
                                // value leaves it at the -1 set above.
                                item.setRootListId(null);
                            }
                        }
                    }
                }
            }
        }
    };

    public static NFCAdminPrefillFragment newInstance() {
        NFCAdminPrefillFragment sampleSlide = new NFCAdminPrefillFragment();

        // A retained instance keeps its fields, such as nfcModel and wrappers, across
        // configuration changes instead of being recreated.
        sampleSlide.setRetainInstance(true);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the stepper adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_nfcadmin_prefill, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before onStepVisible, since loadFields adds every field view to this
        // container.
        fieldsContainer = (LinearLayout) view.findViewById(R.id.fields_container);
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();
        // If step 0 has no "nfc_model" entry, the previous nfcModel (kept by the retained
        // instance) is used as is.
        Bundle bundle = getStepDataFor(0);
        if(bundle != null && bundle.containsKey("nfc_model"))
            nfcModel = new NFCModel(bundle.getString("nfc_model"));
        // The prefill map must be computed before loadFields, which reads it to set each wrapper's
        // initial value.
        prefillValues = loadExistingValues();
        loadFields();

    }

    @Override
    public void onNext() {
        try {
            // values maps field name to its string value; optionValues maps the names of
            // multiple-list fields to their multi-value option.
            HashMap<String, String> values = new HashMap<>();
            HashMap<String, String> optionValues = new HashMap<>();

            for(final StructureFieldWrapper item : wrappers) {
                // Null or empty values are left out, so applyItems never sees those fields and
                // they disappear from the submission's items.
                if(item.getValue() != null && !TextUtils.isEmpty(item.getValue())) {
                    values.put(item.getStructureField().getName(), item.getValue());
                    // Only fill-fields mode creates the NFC wrapper classes that carry a
                    // multi-value option; the instanceof checks pick which of the two classes it
                    // is.
                    if(nfcModel.isFillFields() && item.getStructureField().isListMultipleType()) {
                        if (item instanceof MultipleListInlineNFCFieldView)
                            optionValues.put(item.getStructureField().getName(), ((MultipleListInlineNFCFieldView) item).getMultiValueOption());
                        else if (item instanceof MultipleListNFCFieldView)
                            optionValues.put(item.getStructureField().getName(), ((MultipleListNFCFieldView) item).getMultiValueOption());
                    }
                }
            }
            // Replaces the whole map, so options for multiple-list fields that were left empty are
            // dropped.
            nfcModel.setMultiValueFields(optionValues);
            applyItems(values);

            getStepDataFor(0).putString("nfc_model", nfcModel.toJson().toString());
        } catch (JSONException e) {
            // If serializing fails, the trace is printed and super.onNext() still advances, with
            // step 0 keeping its previous model string.
            e.printStackTrace();
        }

        super.onNext();
    }

    /**
     * Recursively clears every wrapper that depends on the given one, but only when the given
     * wrapper is itself dependent (has a dependent-field id). Each match gets a null value and
     * root list id -1 before its own dependents are cleared.
     */
    private void clearDependentFields(StructureFieldWrapper wrapper) {
        if (wrapper.getStructureField().getDependentFieldId() != null) {
            for (StructureFieldWrapper sfv : wrappers) {
                if (sfv.getStructureField().getDependentFieldId() != null && sfv.getStructureField().getDependentFieldId().equals(wrapper.getStructureField().getId())) {
                    sfv.setValue(null);
                    sfv.setRootListId(-1L);
                    clearDependentFields(sfv);
                }
            }
        }
    }

    private void loadFields() {
        // Fields come from the structure's highest stored version; loadExistingValues and
        // applyItems look up the same version, so all three work on the same field list as long as
        // that version does not change in between.
        int version = StructureDAO.getInstance().getMaxVersion(nfcModel.getSubmission().getStructureId());
        StructureDAO.getInstance().findByIdAndVersion(nfcModel.getSubmission().getStructureId(), version);

        List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(nfcModel.getSubmission().getStructureId(), version);

        // A fresh list and an emptied container on each call keep repeated visits to this step
        // from duplicating views or wrappers.
        wrappers = new ArrayList<>();
        fieldsContainer.removeAllViews();

        for(StructureField sf : fields) {
            // Relationship, attached-file, image and signature fields are shown read-only, and
            // every field is made optional, so no value is mandatory at this step.
            sf.setReadOnly(sf.isRelationship() || sf.isAttachedFile() || sf.isImageType() || sf.isSignatureType());
            sf.setRequired(false);
            sf.setRequiredForSubmit(false);

            StructureFieldWrapper wrapper = null;
            // Fill-fields mode uses the NFC-specific factory method; both branches pass a new
            // empty Line.
            if(nfcModel.isFillFields())
                wrapper = StructureFieldWrapperFactory.createStructureFieldWrapperForNFC(getActivity(), sf, null, false, false, null, new Line());
            else
                wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(getActivity(), sf, null, false, false, null, new Line());
            // A field with no wrapper gets no view and no entry in wrappers, so onNext never reads
            // a value for it.
            if (wrapper != null) {
                wrapper.enableDisableView(wrapper.getView(), !sf.isReadOnly());

                // Label and static-text fields show their label text instead of any stored value.
                if(sf.isLabelType() || sf.getType() == FieldType.STATIC_TEXT) {
                    wrapper.setValue(sf.getLabelText());
                }
                else {

                    if(prefillValues != null && prefillValues.containsKey(sf.getName())) {
                        // The stored date text is multiplied by 1000 and written through
                        // String.valueOf(double), so "2" becomes "2000.0", and large results print
                        // in E notation, for example 1.7E12.
                        if(sf.getType() == FieldType.DATE) {
                            String str = prefillValues.get(sf.getName());
                            double value = Double.parseDouble(str) *1000;
                            wrapper.setValue(String.valueOf(value));
                        }
                        else
                            wrapper.setValue(prefillValues.get(sf.getName()));
                    }
                    else {
                        // Fields with no existing value are explicitly set to null rather than
                        // left at the wrapper's default.
                        wrapper.setValue(null);
                    }
                }

                wrapper.setOnChangeListener(onChangeListener);

                wrappers.add(wrapper);
                fieldsContainer.addView(wrapper.getView());
                // The saved multi-value option is restored only in fill-fields mode, and only
                // after the wrapper's view has been added to the container.
                if(nfcModel.isFillFields() && nfcModel.getMultiValueFields() != null && nfcModel.getMultiValueFields().containsKey(wrapper.getStructureField().getName())) {
                    if (wrapper instanceof MultipleListNFCFieldView)
                        ((MultipleListNFCFieldView) wrapper).setMultiValueOption((String) nfcModel.getMultiValueFields().get(wrapper.getStructureField().getName()));
                    else if (wrapper instanceof MultipleListInlineNFCFieldView)
                        ((MultipleListInlineNFCFieldView) wrapper).setMultiValueOption((String) nfcModel.getMultiValueFields().get(wrapper.getStructureField().getName()));
                }
            }
        }
    }

    /**
     * Converts each existing item into the string form the field views accept, per field type. A
     * field is included only when its item is present and non-null; types not listed in the switch
     * are skipped.
     */
    private Map<String, String> loadExistingValues() {
        if (nfcModel != null && nfcModel.getSubmission() != null && nfcModel.getSubmission().getItems() != null) {
            Map<String, Object> items = nfcModel.getSubmission().getItems();
            Map<String, String> prefill = new HashMap<>();
            int version = StructureDAO.getInstance().getMaxVersion(nfcModel.getSubmission().getStructureId());

            List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(nfcModel.getSubmission().getStructureId(), version);
            for(StructureField sf : fields) {
                if(items.containsKey(sf.getName()) && items.get(sf.getName()) != null) {
                    switch(sf.getType()) {

                        case STRING:
                        case EMAIL: {
                            prefill.put(sf.getName(), items.get(sf.getName()).toString());
                        }
                        break;

                        case BOOLEAN: {
                            // Booleans become "1" or "0"; applyItems reads "1" back as true.
                            boolean val = (boolean) items.get(sf.getName());
                            prefill.put(sf.getName(), val ? "1" : "0");
                        }
                        break;

                        case DURATION:
                            prefill.put(sf.getName(), items.get(sf.getName()).toString());
                            break;

                        case DATE:
                            // The item must be integer text, or Long.parseLong throws
                            // NumberFormatException.
                            Long val = Long.parseLong(items.get(sf.getName()).toString());
                            prefill.put(sf.getName(), val.toString());
                            break;

                        case LIST:
                            // The list's ids are joined with commas, for example [4, 9] becomes
                            // "4,9"; applyItems splits the string back into Longs.
                            List listItemIds = (List) items.get(sf.getName());
                            String s = TextUtils.join(",", listItemIds);
                            prefill.put(sf.getName(), s);
                            break;

                        case NUMBER:
                            // With the "0.00" mask the text is kept as is. With "percent" it is
                            // multiplied by 100, so 0.25 gives 25.000, since the BigDecimal scales
                            // add up (2 + 1). Any other mask truncates toward zero, so 3.7 gives
                            // "3".
                            if("0.00".equals(sf.getFormatMask())) {
                                prefill.put(sf.getName(), items.get(sf.getName()).toString());
                            }
                            else if("percent".equals(sf.getFormatMask())) {
                                BigDecimal total = BigDecimal.valueOf(Double.parseDouble(items.get(sf.getName()).toString()));
                                BigDecimal cent = BigDecimal.valueOf(100.0);
                                BigDecimal pourc = total.multiply(cent);

                                prefill.put(sf.getName(), pourc.toString());
                            }
                            else {
                                Double d = Double.valueOf(items.get(sf.getName()).toString());
                                Integer i = d.intValue();
                                prefill.put(sf.getName(), i.toString());
                            }
                            break;

                        case LOCATION:
                            // The item must already be a LocationModel; it is stored as its JSON
                            // text, and the field is left out if building the JSON fails.
                            LocationModel locationModel = (LocationModel) items.get(sf.getName());
                            if(locationModel != null) {
                                try {
                                    prefill.put(sf.getName(), locationModel.getJson().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            }

            return prefill;
        }
        return null;
    }

    /**
     * Reverses loadExistingValues: only fields whose name is a key of values become typed items.
     * The resulting map replaces the submission's items entirely.
     */
    @SuppressWarnings ("unchecked")
    private void applyItems(HashMap<String, String> values) {
        if (values != null) {
            int version = StructureDAO.getInstance().getMaxVersion(nfcModel.getSubmission().getStructureId());
            List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(nfcModel.getSubmission().getStructureId(), version);

            HashMap<String, Object> items = new HashMap<>();

            for (StructureField sf : fields) {
                if (values.containsKey(sf.getName())) {
                    switch (sf.getType()) {
                        case STRING:
                        case EMAIL: {
                            items.put(sf.getName(), (String) values.get(sf.getName()));
                        }
                        break;

                        case DURATION: {
                            // The duration must be integer text, and only positive values are
                            // kept, so 0 drops the field.
                            int hours = Integer.parseInt(values.get(sf.getName()));
                            if(hours > 0)
                                items.put(sf.getName(), hours);
                        }
                        break;

                        case BOOLEAN: {
                            // Must be integer text; "1" gives true and any other number gives
                            // false.
                            int hours = Integer.valueOf(values.get(sf.getName()));
                            items.put(sf.getName(), hours == 1);
                        }
                        break;

                        case DATE: {
                            // The date must be integer text; it is parsed to a Long but stored as
                            // a String, for example "1500" is stored as "1500".
                            Long time = Long.parseLong(values.get(sf.getName()));
                            items.put(sf.getName(), time.toString());
                        }
                        break;
                        case LIST: {

                            // "4,9" becomes [4L, 9L]; every part must be integer text.
                            String[] itemsString = values.get(sf.getName()).split(",");

                            List<Long> itemsInt = new ArrayList<Long>();
                            for (int i = 0; i < itemsString.length; i++) {
                                itemsInt.add(Long.valueOf(itemsString[i]));
                            }
                            items.put(sf.getName(), itemsInt);
                        }
                        break;
                        case NUMBER:
                            if (values.get(sf.getName()) != null && !TextUtils.isEmpty(values.get(sf.getName()))) {
                                // With "percent", the value is divided by 100, so "25" gives 0.25.
                                // Every other mask, including "0.00", is stored as a Double.
                                if ("percent".equals(sf.getFormatMask())) {
                                    BigDecimal total = BigDecimal.valueOf(Double.parseDouble(values.get(sf.getName())));
                                    BigDecimal cent = BigDecimal.valueOf(100.0);
                                    BigDecimal pourc = total.divide(cent);


                                    items.put(sf.getName(), pourc.doubleValue());
                                } else {
                                    items.put(sf.getName(), Double.valueOf(values.get(sf.getName())));
                                }
                            }

                            break;

                        case LOCATION:
                            LocationModel locationModel = null;
                            try {
                                // If the text is not valid JSON, the trace is printed and a null
                                // location is stored under the field name.
                                locationModel = LocationModel.fromJson(new JSONObject(values.get(sf.getName())));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            items.put(sf.getName(), locationModel);
                            break;
                    }
                }
            }
            nfcModel.getSubmission().setItems(items);
        }
    }


}
