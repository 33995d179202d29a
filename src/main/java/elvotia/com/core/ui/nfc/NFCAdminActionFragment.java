/*
 * The first step of the NFC admin wizard, where the admin picks which actions the tag triggers.
 * The model's JSON is kept in the stepper bundle for step 0. This step reads it into four
 * checkboxes whenever its view is built or it becomes visible. On Next it rebuilds the model's
 * action list from the boxes and writes the JSON back. nextIf keeps the wizard on this step until
 * at least one action is checked, and error supplies the message shown in that case.
 */
package elvotia.com.core.ui.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;

import org.json.JSONException;

public class NFCAdminActionFragment extends AbstractStep {


    /**
     * A local copy parsed from step 0's JSON; edits reach the other steps only when onNext
     * serializes it back into that bundle.
     */
    private NFCModel model;

    private CheckBox completeCheckBox;
    private CheckBox createCheckBox;
    private CheckBox filterTaskCheckBox;
    private CheckBox fillFieldsCheckBox;


    public static NFCAdminActionFragment newInstance() {
        NFCAdminActionFragment fragment = new NFCAdminActionFragment();
        // The instance and its fields survive activity recreation, but the view and the checkbox
        // references are still rebuilt through onCreateView and onViewCreated.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nfcadmin_action, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Step 0's bundle is the shared store for the whole wizard, so the model is read from
        // there rather than from this step's own data.
        Bundle data = getStepDataFor(0);
        if (data != null) {
            if (data.containsKey("nfc_model"))
                model = new NFCModel(data.getString("nfc_model"));
        }

        createCheckBox = (CheckBox) view.findViewById(R.id.action_create);
        completeCheckBox = (CheckBox) view.findViewById(R.id.action_complete);
        filterTaskCheckBox = (CheckBox) view.findViewById(R.id.action_filter_task);
        fillFieldsCheckBox = (CheckBox) view.findViewById(R.id.action_fill_fields);
        // Each box mirrors the matching flag of the model just parsed, so a configuration restored
        // or loaded from a tag shows up already ticked.
        completeCheckBox.setChecked(model.isCompleteSubmission());
        createCheckBox.setChecked(model.isCreateSubmission());
        filterTaskCheckBox.setChecked(model.isFilterTask());
        fillFieldsCheckBox.setChecked(model.isFillFields());
    }

    @Override
    public String name() {
        return getString(R.string.nfc_action_title);
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();

        // The JSON is read again here because the activity or a later step may have replaced it
        // since the view was created, for example after a tag is read and the wizard is sent back
        // to this step.
        Bundle data = getStepDataFor(0);
        if (data != null) {
            if (data.containsKey("nfc_model"))
                model = new NFCModel(data.getString("nfc_model"));
        }

        // This can run before onViewCreated has found the boxes; in that case onViewCreated does
        // the binding instead.
        if (createCheckBox == null || completeCheckBox == null || filterTaskCheckBox == null || fillFieldsCheckBox == null)
            return;

        completeCheckBox.setChecked(model.isCompleteSubmission());
        createCheckBox.setChecked(model.isCreateSubmission());
        fillFieldsCheckBox.setChecked(model.isFillFields());
        filterTaskCheckBox.setChecked(model.isFilterTask());
    }

    @Override
    public void onNext() {
        // The list is cleared and refilled so that unchecking a box removes its action. With
        // Create and Fill fields checked, it becomes ["CreateSubmission", "FillFields"], always in
        // this order.
        model.getActions().clear();

        if (createCheckBox.isChecked()) {
            model.getActions().add("CreateSubmission");
        }
        if (completeCheckBox.isChecked()) {
            model.getActions().add("CompleteSubmission");
        }
        if (filterTaskCheckBox.isChecked()) {
            model.getActions().add("FilterTasks");
        }
        if (fillFieldsCheckBox.isChecked()) {
            model.getActions().add("FillFields");
        }
        // put data in bundle
        try {
            // If serialization fails, step 0 keeps its previous JSON and the stepper still
            // advances.
            getStepDataFor(0).putString("nfc_model", model.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The bundle is written before super.onNext so the next step reads the updated actions
        // when it becomes visible.
        super.onNext();
    }

    @Override
    public boolean nextIf() {
        // Allows the user to go to the next step only if at least one action is checked
        return (filterTaskCheckBox.isChecked() || completeCheckBox.isChecked() || createCheckBox.isChecked() || fillFieldsCheckBox.isChecked());
    }

    @Override
    public String error() {
        // The message paired with nextIf returning false.
        return getString(R.string.nfc_no_action_error);
    }
}
