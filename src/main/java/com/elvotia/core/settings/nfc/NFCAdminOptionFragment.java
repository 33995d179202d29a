/*
 * Second step of the NFC tag setup, which shows only the submission, tag-check and redirect
 * options that fit the actions chosen in the first step. Each time the step becomes visible, it
 * rebuilds the model from step 0's "nfc_model" JSON, skips itself when fill-fields is the only
 * action, hides every option control and then reveals groups by action, ticking each from the
 * stored options. On next, the option list is rebuilt from the ticked boxes that are visible, plus
 * at most one redirect, and the JSON is written back for the following steps.
 */
package com.elvotia.core.settings.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.NFCModel;
import com.github.fcannizzaro.materialstepper.AbstractStep;

import org.json.JSONException;

import timber.log.Timber;

public class NFCAdminOptionFragment extends AbstractStep {

    boolean visibilityApplied = false;

    NFCModel model;
    CheckBox askBeforeSubmitBox;
    CheckBox autoSubmitBox;
    private CheckBox requireToSubmitBox;
    private CheckBox doneToSubmitBox;
    private CheckBox checkTagIdBox;
    private TextView redirectTitleView;
    private RadioButton redirectHomeButton;
    private RadioButton redirectSubmissionButton;
    private RadioButton redirectTaskButton;
    private RadioButton redirectNoneButton;
    private RadioGroup redirectGroup;
    private TextView submitTitleView;
    private TextView readingTitleView;

    public static NFCAdminOptionFragment newInstance() {
        NFCAdminOptionFragment f = new NFCAdminOptionFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfcadmin_option, container, false);
    }

    @Override
    public void onNext() {
        // Clearing, together with the visibility checks below, means a stale tick on a hidden box
        // is dropped: if RequireTagToSubmit was ticked and create is later unticked, the box is
        // hidden and the option is not stored.
        model.getOptions().clear();

        if (requireToSubmitBox.isChecked() && requireToSubmitBox.getVisibility() == View.VISIBLE) {
            model.getOptions().add("RequireTagToSubmit");
        }
        if (doneToSubmitBox.isChecked() && doneToSubmitBox.getVisibility() == View.VISIBLE) {
            model.getOptions().add("RequireCompleteToSubmit");
        }
        if (autoSubmitBox.isChecked() && autoSubmitBox.getVisibility() == View.VISIBLE) {
            model.getOptions().add("AutoSubmit");
        }
        if (askBeforeSubmitBox.isChecked() && askBeforeSubmitBox.getVisibility() == View.VISIBLE) {
            model.getOptions().add("AskBeforeSubmit");
        }
        if (checkTagIdBox.isChecked() && checkTagIdBox.getVisibility() == View.VISIBLE) {
            model.getOptions().add("CheckTagID");
        }
        // Choosing None stores no redirect; onStepVisible below reads the absence of all three
        // redirect options as None.
        if (redirectGroup.getVisibility() != View.VISIBLE) {
            // The redirect section is hidden for the current actions, so no redirect is stored.
        } else if (redirectHomeButton.isChecked()) {
            model.getOptions().add("GoToHome");
        } else if (redirectTaskButton.isChecked()) {
            model.getOptions().add("GoToMyTask");
        } else if (redirectSubmissionButton.isChecked()) {
            model.getOptions().add("GoToMySubmission");
        }

        try {
            getStepDataFor(0).putString("nfc_model", model.toJson().toString());
        } catch (JSONException e) {
            Timber.w(e, "Error while onNext: nfcModel.toJson()");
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

        // With fill-fields as the only action, no option on this page applies, so the step passes
        // itself in the direction being travelled and records 1 as the last step.
        if (model.isFillFields() && !model.isCompleteSubmission() && !model.isCreateSubmission() && !model.isFilterTask()) {
            int nfcPreviousStep = getStepDataFor(0).getInt("KEY_NFC_PREVIOUS_STEP");
            // For example, ticking only fill-fields and pressing next stores 0, so this step jumps
            // forward to step 2; coming back from step 2 with a stored 2, it jumps back to step 0.
            if (nfcPreviousStep == 0) {
                ((NFCAdminActivity) getActivity()).simulateOnNext();
            } else if (nfcPreviousStep == 2) {
                ((NFCAdminActivity) getActivity()).simulateOnPrevious();
            }
            getStepDataFor(0).putInt("KEY_NFC_PREVIOUS_STEP", 1);
        }

        // Everything is hidden first so groups shown for an earlier choice of actions do not
        // linger when the actions change.
        askBeforeSubmitBox.setVisibility(View.GONE);
        autoSubmitBox.setVisibility(View.GONE);
        checkTagIdBox.setVisibility(View.GONE);
        doneToSubmitBox.setVisibility(View.GONE);
        requireToSubmitBox.setVisibility(View.GONE);
        redirectGroup.setVisibility(View.GONE);
        redirectTitleView.setVisibility(View.GONE);
        readingTitleView.setVisibility(View.GONE);
        submitTitleView.setVisibility(View.GONE);

        // The tag-id check is offered only when both create and complete are chosen.
        if (model.isCompleteSubmission() && model.isCreateSubmission()) {
            checkTagIdBox.setVisibility(View.VISIBLE);
            checkTagIdBox.setChecked(model.getOptions().contains("CheckTagID"));
        }

        // The submit options and the redirect group apply to complete or filter.
        if (model.isCompleteSubmission() || model.isFilterTask()) {
            submitTitleView.setVisibility(View.VISIBLE);
            askBeforeSubmitBox.setVisibility(View.VISIBLE);
            askBeforeSubmitBox.setChecked(model.getOptions().contains("AskBeforeSubmit"));
            autoSubmitBox.setVisibility(View.VISIBLE);
            autoSubmitBox.setChecked(model.getOptions().contains("AutoSubmit"));
            redirectGroup.setVisibility(View.VISIBLE);
            redirectTitleView.setVisibility(View.VISIBLE);
            // If several redirects were stored, the first match wins in the order home,
            // submission, task; with none, the None button is ticked.
            if (model.getOptions().contains("GoToHome")) {
                redirectHomeButton.setChecked(true);
            } else if (model.getOptions().contains("GoToMySubmission")) {
                redirectSubmissionButton.setChecked(true);
            } else if (model.getOptions().contains("GoToMyTask")) {
                redirectTaskButton.setChecked(true);
            } else {
                redirectNoneButton.setChecked(true);
            }
        }

        // The reading options apply only to the create action.
        if (model.isCreateSubmission()) {
            readingTitleView.setVisibility(View.VISIBLE);
            requireToSubmitBox.setVisibility(View.VISIBLE);
            requireToSubmitBox.setChecked(model.getOptions().contains("RequireTagToSubmit"));
            doneToSubmitBox.setVisibility(View.VISIBLE);
            doneToSubmitBox.setChecked(model.getOptions().contains("RequireCompleteToSubmit"));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        submitTitleView = (TextView) view.findViewById(R.id.option_submit_title);
        askBeforeSubmitBox = (CheckBox) view.findViewById(R.id.option_ask_before_submit);
        autoSubmitBox = (CheckBox) view.findViewById(R.id.option_submit_auto);
        readingTitleView = (TextView) view.findViewById(R.id.option_reading_title);
        checkTagIdBox = (CheckBox) view.findViewById(R.id.option_check_tag_id);
        doneToSubmitBox = (CheckBox) view.findViewById(R.id.option_done_to_submit);
        requireToSubmitBox = (CheckBox) view.findViewById(R.id.option_require_to_submit);
        redirectGroup = (RadioGroup) view.findViewById(R.id.option_redirect);
        redirectTitleView = (TextView) view.findViewById(R.id.txt_option_redirect);
        redirectHomeButton = (RadioButton) view.findViewById(R.id.option_redirect_home);
        redirectSubmissionButton = (RadioButton) view.findViewById(R.id.option_redirect_submission);
        redirectTaskButton = (RadioButton) view.findViewById(R.id.option_redirect_task);
        redirectNoneButton = (RadioButton) view.findViewById(R.id.option_redirect_none);

        // Both submit-mode boxes share one listener class, told apart by the boolean flag passed
        // in.
        askBeforeSubmitBox.setOnCheckedChangeListener(new NfcOptionCheckListener(this, true));
        autoSubmitBox.setOnCheckedChangeListener(new NfcOptionCheckListener(this, false));
    }
}
