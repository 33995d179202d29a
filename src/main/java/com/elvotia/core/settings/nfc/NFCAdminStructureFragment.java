/*
 * A stepper step that chooses which structure an NFC tag targets, which of its date fields are the
 * start and end time fields, and whether the existing tag id is kept. onStepVisible reloads the
 * model from step 0's bundle, shows the same-tag checkbox only when step 2 flagged an existing
 * tag, fills the structure spinner and selects the model's structure. Each structure selection
 * runs itemSelectedListener, which loads that structure's date fields into both time spinners and
 * restores saved choices by name. onNext writes the choices into the model and saves its JSON back
 * to step 0.
 */
package com.elvotia.core.settings.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.NFCTargetModel;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldAdapter;
import com.elvotia.core.settings.StructureSpinnerAdapter;
import com.github.fcannizzaro.materialstepper.AbstractStep;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

import timber.log.Timber;

public class NFCAdminStructureFragment extends AbstractStep {

    /**
     * Rebuilt from step 0's "nfc_model" string on each onStepVisible.
     */
    private NFCModel model;
    private Spinner structureSpinner;
    private Spinner startTimeSpinner;
    private Spinner endTimeSpinner;
    private TextView endTimeLabel;
    private StructureSpinnerAdapter structureAdapter;
    private CheckBox sameTagCheckBox;


    /**
     * The item id is used as the structure id. Both time spinners share one adapter, so their
     * positions refer to the same field list.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            final int structureVersion = StructureDAO.getInstance().getMaxVersion(id);
            List<StructureField> fields = StructureFieldDAO.getInstance().findDateFields(id, structureVersion);
            ArrayAdapter<StructureField> adapter = new StructureFieldAdapter(getContext(), fields);

            endTimeSpinner.setAdapter(adapter);
            startTimeSpinner.setAdapter(adapter);

            // Picking a structure other than the model's replaces the target with a fresh one, so
            // start and end choices made for another structure are not restored.
            if (model.getSubmission().getStructureId() == null || id != model.getSubmission().getStructureId()) {
                model.setTarget(new NFCTargetModel());
            }

            if (model.getTarget() != null) {
                if (!TextUtils.isEmpty(model.getTarget().getEndTimeField())) {
                    // Saved choices are matched by field name, not by position; a name missing
                    // from the list leaves the spinner unchanged.
                    for (int k = 0; k < adapter.getCount(); k++) {
                        if (model.getTarget().getEndTimeField().equals(adapter.getItem(k).getName())) {
                            endTimeSpinner.setSelection(k);
                            break;
                        }
                    }
                }

                if (!TextUtils.isEmpty(model.getTarget().getStartTimeField())) {
                    for (int k = 0; k < adapter.getCount(); k++) {
                        if (model.getTarget().getStartTimeField().equals(adapter.getItem(k).getName())) {
                            startTimeSpinner.setSelection(k);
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
        NFCAdminStructureFragment fragment = new NFCAdminStructureFragment();
        fragment.setRetainInstance(true);
        return fragment;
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
    public String name() {
        return null;
    }

    @Override
    public void onNext() {
        // When the box is unchecked the model gets a new random id. When it is checked the
        // existing id is kept, so the same tag identity is written again.
        if (!sameTagCheckBox.isChecked()) {
            model.setId(UUID.randomUUID().toString());
        }

        // A new structure clears the items and the multi-value options, because they are keyed by
        // the old structure's field names.
        if (model.getSubmission().getStructureId() == null || model.getSubmission().getStructureId().longValue() != structureSpinner.getSelectedItemId()) {
            model.getSubmission().setStructureId(structureSpinner.getSelectedItemId());
            model.getSubmission().setItems(null);
            model.setMultiValueFields(null);
        }

        if (model.getTarget() == null) {
            model.setTarget(new NFCTargetModel());
        }
        // Position 0 counts as no field chosen, so the field at position 0 is never stored as the
        // start or end field.
        if (startTimeSpinner.getSelectedItemPosition() > 0) {
            model.getTarget().setStartTimeField(((StructureField) startTimeSpinner.getSelectedItem()).getName());
        } else {
            model.getTarget().setStartTimeField(null);
        }

        if (endTimeSpinner.getSelectedItemPosition() > 0) {
            model.getTarget().setEndTimeField(((StructureField) endTimeSpinner.getSelectedItem()).getName());
        } else {
            model.getTarget().setEndTimeField(null);
        }

        // Fill-only mode, meaning fill fields without complete, create or filter, never keeps an
        // end field; onStepVisible hides the end spinner under the same condition.
        if (model.isFillFields() && !model.isCompleteSubmission() && !model.isCreateSubmission() && !model.isFilterTask()) {
            model.getTarget().setEndTimeField(null);
        }

        // A JSON failure is only logged; the stepper still advances with step 0's bundle not
        // updated.
        try {
            getStepDataFor(0).putString("nfc_model", model.toJson().toString());
        } catch (JSONException exp) {
            Timber.w(exp, "Error while onNext: nfcModel.toJson()");
        }

        super.onNext();
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();

        final Bundle stepData = getStepDataFor(0);
        if (stepData != null && stepData.containsKey("nfc_model")) {
            this.model = new NFCModel(stepData
                    .getString("nfc_model"));
        }

        // The "existing_tag" flag comes from step 2's bundle. When it is false the box is also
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

        final List<Structure> structures = StructureDAO.getInstance()
                .findAllStructures();
        // The adapter is replaced only when structures exist and the fragment is attached;
        // otherwise the previous adapter, or null, stays in place.
        if (!structures.isEmpty() && getContext() != null) {
            structureAdapter = new StructureSpinnerAdapter(getContext(),
                    structures,
                    false,
                    false);
            structureSpinner.setAdapter(structureAdapter);
        }


        // Selecting the saved structure drives itemSelectedListener, which fills the time
        // spinners. Without an adapter or a saved structure id, position 0 is selected.
        if (structureAdapter != null && model.getSubmission() != null && model.getSubmission().getStructureId() != null) {
            int position = structureAdapter.getStructurePosition(model.getSubmission().getStructureId());
            structureSpinner.setSelection(position);
        } else {
            structureSpinner.setSelection(0);
        }

        if (model.isFillFields() && !model.isCompleteSubmission() && !model.isCreateSubmission() && !model.isFilterTask()) {
            endTimeSpinner.setVisibility(View.GONE);
            endTimeLabel.setVisibility(View.GONE);
        } else {
            endTimeSpinner.setVisibility(View.VISIBLE);
            endTimeLabel.setVisibility(View.VISIBLE);
        }

        // Records this step's index, 2, in step 0's shared bundle.
        getStepDataFor(0).putInt("KEY_NFC_PREVIOUS_STEP", 2);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        endTimeSpinner = (Spinner) view.findViewById(R.id.select_horodatage_end);
        endTimeLabel = (TextView) view.findViewById(R.id.label_horodatage_end);

        startTimeSpinner = (Spinner) view.findViewById(R.id.select_horodatage_start);
        sameTagCheckBox = (CheckBox) view.findViewById(R.id.option_write_same_tag);

        structureSpinner = (Spinner) view.findViewById(R.id.select_structure);

        // The listener is registered once per view creation, before any selection is made in
        // onStepVisible.
        structureSpinner.setOnItemSelectedListener(itemSelectedListener);
    }
}
