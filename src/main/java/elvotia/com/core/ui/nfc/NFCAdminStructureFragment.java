/*
 * Wizard step in which the admin chooses the structure an NFC tag targets and which date fields of
 * that structure hold the start and end time. When shown, it reloads the model from step 0's JSON.
 * It shows the "same tag" checkbox only when step 2's data flags an existing tag, fills the
 * structure spinner and selects the model's structure. Selecting a structure loads its date fields
 * into both time spinners and reselects the saved choices. On next, it sets the tag id, structure
 * and time field names on the model and writes the model back to step 0.
 */
package elvotia.com.core.ui.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import elvotia.com.core.R;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.NFCTargetModel;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.adapters.StructureFieldAdapter;
import elvotia.com.core.ui.adapters.StructureSpinnerAdapter;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class NFCAdminStructureFragment extends AbstractStep {

    private Spinner structureSpinner;

    private Spinner startTimeSpinner;

    private Spinner endTimeSpinner;

    private TextView endTimeLabel;

    private CheckBox sameTagCheckBox;

    private NFCModel nfcModel;

    private StructureSpinnerAdapter structureAdapter;

    /**
     * The row id l is used as the structure id. Both time spinners share one adapter holding the
     * date fields of that structure's highest version.
     */
    private AdapterView.OnItemSelectedListener structureSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int version = StructureDAO.getInstance().getMaxVersion(l);
            List<StructureField> fields = StructureFieldDAO.getInstance().findDateFields(l, version);
            StructureFieldAdapter adapter = new StructureFieldAdapter(getContext(), fields);

            endTimeSpinner.setAdapter(adapter);
            startTimeSpinner.setAdapter(adapter);

            // Choosing a structure different from the model's replaces the target with a new one,
            // so field names from the old structure are not reselected.
            if (nfcModel.getSubmission().getStructureId() == null || l != nfcModel.getSubmission().getStructureId()) {
                nfcModel.setTarget(new NFCTargetModel());
            }

            if (nfcModel.getTarget() != null) {
                if (!TextUtils.isEmpty(nfcModel.getTarget().getEndTimeField())) {
                    // The saved field name is matched by name, and the first matching row is
                    // selected; if there is no match, the spinner keeps its default selection.
                    for (int j = 0; j < adapter.getCount(); j++) {
                        if (nfcModel.getTarget().getEndTimeField().equals(adapter.getItem(j).getName())) {
                            endTimeSpinner.setSelection(j);
                            break;
                        }
                    }
                }

                if (!TextUtils.isEmpty(nfcModel.getTarget().getStartTimeField())) {
                    for (int j = 0; j < adapter.getCount(); j++) {
                        if (nfcModel.getTarget().getStartTimeField().equals(adapter.getItem(j).getName())) {
                            startTimeSpinner.setSelection(j);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    public static NFCAdminStructureFragment newInstance() {
        NFCAdminStructureFragment sampleSlide = new NFCAdminStructureFragment();
        // A retained instance keeps nfcModel and the adapters across configuration changes.
        sampleSlide.setRetainInstance(true);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfcadmin_structure, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        endTimeSpinner = (Spinner) view.findViewById(R.id.select_horodatage_end);
        endTimeLabel = (TextView) view.findViewById(R.id.label_horodatage_end);
        startTimeSpinner = (Spinner) view.findViewById(R.id.select_horodatage_start);
        sameTagCheckBox = (CheckBox) view.findViewById(R.id.option_write_same_tag);
        structureSpinner = (Spinner) view.findViewById(R.id.select_structure);
        // Attaching the listener here means each later setSelection on the structure spinner
        // reloads the time-field spinners.
        structureSpinner.setOnItemSelectedListener(structureSelectedListener);
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();
        Bundle bundle = getStepDataFor(0);
        if (bundle != null && bundle.containsKey("nfc_model"))
            nfcModel = new NFCModel(bundle.getString("nfc_model"));

        // The "existing_tag" flag from step 2 defaults to false; then the checkbox is hidden and
        // unchecked, so onNext always assigns a new id.
        if (getStepDataFor(2).getBoolean("existing_tag", false)) {
            sameTagCheckBox.setClickable(true);
            sameTagCheckBox.setEnabled(true);
            sameTagCheckBox.setVisibility(View.VISIBLE);
        } else {
            sameTagCheckBox.setClickable(false);
            sameTagCheckBox.setEnabled(false);
            sameTagCheckBox.setChecked(false);
            sameTagCheckBox.setVisibility(View.GONE);
        }

        // The adapter is replaced only when structures exist and a context is available; otherwise
        // the previous adapter, if any, stays.
        List<Structure> structures = StructureDAO.getInstance().findAllStructures();
        if (!structures.isEmpty() && getContext() != null) {
            structureAdapter = new StructureSpinnerAdapter(getContext(), structures, false, false);
            structureSpinner.setAdapter(structureAdapter);
        }

        // The model's structure is selected when known; otherwise the first entry is selected.
        if (structureAdapter != null && nfcModel.getSubmission() != null && nfcModel.getSubmission().getStructureId() != null) {
            int position = structureAdapter.getStructurePosition(nfcModel.getSubmission().getStructureId());
            structureSpinner.setSelection(position);
        } else {
            structureSpinner.setSelection(0);
        }



        // The end time is hidden only in pure fill-fields mode (fill fields set, and not complete
        // submission, create submission or filter task); onNext clears it in the same case.
        if (nfcModel.isFillFields() && !nfcModel.isCompleteSubmission() && !nfcModel.isCreateSubmission() && !nfcModel.isFilterTask()) {
            endTimeSpinner.setVisibility(View.GONE);
            endTimeLabel.setVisibility(View.GONE);
        } else {
            endTimeSpinner.setVisibility(View.VISIBLE);
            endTimeLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNext() {
        // Unless "same tag" is checked, each pass through this step gives the model a fresh random
        // UUID.
        if (!sameTagCheckBox.isChecked()) {
            nfcModel.setId(UUID.randomUUID().toString());
        }

        // A changed structure drops the existing items and multi-value options, since they are
        // keyed by the old structure's field names.
        if (nfcModel.getSubmission().getStructureId() == null || nfcModel.getSubmission().getStructureId() != structureSpinner.getSelectedItemId()) {
            nfcModel.getSubmission().setStructureId(structureSpinner.getSelectedItemId());
            nfcModel.getSubmission().setItems(null);
            nfcModel.setMultiValueFields(null);
        }

        if (nfcModel.getTarget() == null)
            nfcModel.setTarget(new NFCTargetModel());

        // Only positions above 0 are stored; the item at position 0 is treated as no choice and
        // gives null.
        if (startTimeSpinner.getSelectedItemPosition() > 0) {
            nfcModel.getTarget().setStartTimeField(((StructureField) startTimeSpinner.getSelectedItem()).getName());
        } else {
            nfcModel.getTarget().setStartTimeField(null);
        }

        if (endTimeSpinner.getSelectedItemPosition() > 0) {
            nfcModel.getTarget().setEndTimeField(((StructureField) endTimeSpinner.getSelectedItem()).getName());
        } else {
            nfcModel.getTarget().setEndTimeField(null);
        }

        // Mirrors the visibility rule in onStepVisible, so a hidden end-time spinner never leaves
        // a field name on the model.
        if (nfcModel.isFillFields() && !nfcModel.isCompleteSubmission() && !nfcModel.isCreateSubmission() && !nfcModel.isFilterTask()) {
            nfcModel.getTarget().setEndTimeField(null);
        }

        //Sauvegarde du modèle dans les données du Step 0, afin que ça soit pris en compte dans les Steps suivants
        try {

            getStepDataFor(0).putString("nfc_model", nfcModel.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onNext();
    }
}
