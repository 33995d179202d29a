/*
 * First step of the NFC tag setup stepper, where the user ticks which actions a tag triggers. The
 * shared model travels as JSON under "nfc_model" in step 0's data bundle; this step rebuilds the
 * model from that string when its view is created and each time it becomes visible, then ticks the
 * four boxes from it. On next, it replaces the model's action list with the ticked actions and
 * writes the JSON back for the later steps and the activity to read.
 */
package com.elvotia.core.settings.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvotia.core.R;
import com.elvotia.core.data.model.NFCModel;
import com.github.fcannizzaro.materialstepper.AbstractStep;

import org.json.JSONException;

import timber.log.Timber;

public class NFCAdminActionFragment extends AbstractStep {

    private NFCModel model;
    private CheckBox createSubmissionBox;
    private CheckBox completeSubmissionBox;
    private CheckBox filterTasksBox;
    private CheckBox fillFieldsBox;

    public static NFCAdminActionFragment newInstance() {
        NFCAdminActionFragment f = new NFCAdminActionFragment();
        // Retaining the instance keeps this fragment, with its model and checkbox fields, across
        // configuration changes.
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public String name() {
        return getString(R.string.nfc_action_title);
    }

    @Override
    public boolean nextIf() {
        // The stepper may advance only when at least one action is ticked; error() supplies the
        // text for the refused case.
        return filterTasksBox.isChecked() || completeSubmissionBox.isChecked() || createSubmissionBox.isChecked()
                || fillFieldsBox.isChecked();
    }

    @Override
    public String error() {
        return getString(R.string.nfc_no_action_error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfcadmin_action, container, false);
    }

    @Override
    public void onNext() {
        // Clearing first drops actions that were unticked since the last pass, so the list always
        // mirrors the boxes, in the fixed order create, complete, filter, fill.
        model.getActions().clear();
        if (createSubmissionBox.isChecked()) {
            model.getActions().add("CreateSubmission");
        }
        if (completeSubmissionBox.isChecked()) {
            model.getActions().add("CompleteSubmission");
        }
        if (filterTasksBox.isChecked()) {
            model.getActions().add("FilterTasks");
        }
        if (fillFieldsBox.isChecked()) {
            model.getActions().add("FillFields");
        }
        try {
            // A JSON failure is only logged, and the step still advances with the previously
            // stored string left in place.
            getStepDataFor(0).putString("nfc_model", model.toJson().toString());
        } catch (JSONException e) {
            Timber.e(e);
        }
        super.onNext();
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();
        Bundle extra = getStepDataFor(0);
        if (extra != null && extra.containsKey("nfc_model")) {
            model = new NFCModel(extra.getString("nfc_model"));
        }
        // This can run before onViewCreated has looked up the boxes; in that case ticking is
        // skipped here and onViewCreated does it instead.
        if (createSubmissionBox != null && completeSubmissionBox != null && filterTasksBox != null && fillFieldsBox != null) {
            completeSubmissionBox.setChecked(model.isCompleteSubmission());
            createSubmissionBox.setChecked(model.isCreateSubmission());
            fillFieldsBox.setChecked(model.isFillFields());
            filterTasksBox.setChecked(model.isFilterTask());
        }
        // Recording 0 tells the option step that it was reached going forward from here, so if it
        // skips itself it moves on rather than back.
        getStepDataFor(0).putInt("KEY_NFC_PREVIOUS_STEP", 0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The model must be rebuilt before the boxes are ticked from it below.
        Bundle extra = getStepDataFor(0);
        if (extra != null && extra.containsKey("nfc_model")) {
            model = new NFCModel(extra.getString("nfc_model"));
        }
        createSubmissionBox = (CheckBox) view.findViewById(R.id.action_create);
        completeSubmissionBox = (CheckBox) view.findViewById(R.id.action_complete);
        filterTasksBox = (CheckBox) view.findViewById(R.id.action_filter_task);
        fillFieldsBox = (CheckBox) view.findViewById(R.id.action_fill_fields);
        completeSubmissionBox.setChecked(model.isCompleteSubmission());
        createSubmissionBox.setChecked(model.isCreateSubmission());
        filterTasksBox.setChecked(model.isFilterTask());
        fillFieldsBox.setChecked(model.isFillFields());
    }
}
