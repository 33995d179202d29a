/*
 * The second wizard step, where options are chosen for the actions picked in the first step. Each
 * time it becomes visible it re-reads the shared model JSON from step 0. It shows only the option
 * controls that apply to the selected actions and restores their states from the model's option
 * list. On Next it rebuilds that list from the visible controls alone and writes the JSON back.
 * When Fill fields is the only action, the step skips itself, forward on arrival and backward on
 * return, using a marker in step 1's bundle. A shared listener keeps the two submit-mode boxes
 * exclusive.
 */
package elvotia.com.core.ui.nfc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;

import org.json.JSONException;

public class NFCAdminOptionFragment extends AbstractStep {


	private NFCModel model;

	private CheckBox autoSubmitBox;
	private CheckBox askBeforeSubmitBox;
	private CheckBox checkTagIdBox;
	private CheckBox requireToSubmitBox;
	private CheckBox doneToSubmitBox;
	private RadioGroup redirectGroup;
	private RadioButton redirectHomeButton;
	private RadioButton redirectSubmissionButton;
	private RadioButton redirectTaskButton;
	private RadioButton redirectNoneButton;

	private TextView submitTitle;
	private TextView readingTitle;
	private TextView redirectTitle;

	/**
	 * Set while the listener itself changes the two submit boxes, so the callbacks those changes
	 * cause do not re-run the exclusivity logic.
	 */
	private boolean updatingSubmitOptions = false;


	public static NFCAdminOptionFragment newInstance() {
		NFCAdminOptionFragment fragment = new NFCAdminOptionFragment();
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
		View view = inflater.inflate(R.layout.fragment_nfcadmin_option, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		submitTitle = (TextView) view.findViewById(R.id.option_submit_title);
		askBeforeSubmitBox = (CheckBox) view.findViewById(R.id.option_ask_before_submit);
		autoSubmitBox = (CheckBox) view.findViewById(R.id.option_submit_auto);
		readingTitle = (TextView) view.findViewById(R.id.option_reading_title);
		checkTagIdBox = (CheckBox) view.findViewById(R.id.option_check_tag_id);
		doneToSubmitBox = (CheckBox) view.findViewById(R.id.option_done_to_submit);
		requireToSubmitBox = (CheckBox) view.findViewById(R.id.option_require_to_submit);
		redirectGroup = (RadioGroup) view.findViewById(R.id.option_redirect);
		redirectTitle = (TextView) view.findViewById(R.id.txt_option_redirect);
		redirectHomeButton = (RadioButton) view.findViewById(R.id.option_redirect_home);
		redirectSubmissionButton = (RadioButton) view.findViewById(R.id.option_redirect_submission);
		redirectTaskButton = (RadioButton) view.findViewById(R.id.option_redirect_task);
		redirectNoneButton = (RadioButton) view.findViewById(R.id.option_redirect_none);

		// The flag tells the shared listener which box it sits on: true for "ask before submit",
		// false for "auto submit".
		askBeforeSubmitBox.setOnCheckedChangeListener(createSubmitOptionListener(true));
		autoSubmitBox.setOnCheckedChangeListener(createSubmitOptionListener(false));
	}

	// Keeps "ask before submit" and "auto submit" mutually exclusive: the touched box wins
	private CompoundButton.OnCheckedChangeListener createSubmitOptionListener(final boolean askBefore) {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The touched box is forced checked and the other cleared, so one of the two stays
				// checked. If the user checks auto submit, askBefore is false, so auto is set true
				// and ask false; unchecking a box checks it again.
				if (!updatingSubmitOptions) {
					// This applies only when Complete or Filter tasks is selected, the only case
					// in which these boxes are shown.
					if (model.isCompleteSubmission() || model.isFilterTask()) {
						updatingSubmitOptions = true;
						autoSubmitBox.setChecked(!askBefore);
						askBeforeSubmitBox.setChecked(askBefore);
					}
				}
				// Cleared at the end of every callback, so the next user touch is handled again.
				updatingSubmitOptions = false;
			}
		};
	}

	@Override
	public String name() {
		return null;
	}

	@Override
	public void onStepVisible() {
		super.onStepVisible();

		Bundle data = getStepDataFor(0);
		if (data != null) {
			if (data.containsKey("nfc_model"))
				model = new NFCModel(data.getString("nfc_model"));
		}

		// With Fill fields as the only action there is nothing to configure. Arriving forward,
		// step 1 has no marker, so an empty one is stored and the wizard advances. Coming back
		// from step 2, the marker is found, removed, and the wizard goes back to step 0.
		if (model.isFillFields() && !model.isCompleteSubmission()&& !model.isCreateSubmission()&& !model.isFilterTask()) {
			Bundle data1 = getStepDataFor(1);
			if (data1.containsKey("nfc_model")) {
				getStepDataFor(1).remove("nfc_model");
				((NFCAdminActivity) getActivity()).simulateOnPrevious();
			} else {
				data1.putString("nfc_model", "");
				((NFCAdminActivity) getActivity()).simulateOnNext();
			}
		}

		// Everything is hidden first and then shown per action, so options of deselected actions
		// disappear. onNext also drops them, because it checks visibility.
		askBeforeSubmitBox.setVisibility(View.GONE);
		autoSubmitBox.setVisibility(View.GONE);
		checkTagIdBox.setVisibility(View.GONE);
		doneToSubmitBox.setVisibility(View.GONE);
		requireToSubmitBox.setVisibility(View.GONE);
		redirectGroup.setVisibility(View.GONE);
		redirectTitle.setVisibility(View.GONE);
		readingTitle.setVisibility(View.GONE);
		submitTitle.setVisibility(View.GONE);

		// The tag id check is offered only when both Complete and Create are selected.
		if (model.isCompleteSubmission() && model.isCreateSubmission()) {
			checkTagIdBox.setVisibility(View.VISIBLE);
			checkTagIdBox.setChecked(model.getOptions().contains("CheckTagID"));
		}

		if (model.isCompleteSubmission() || model.isFilterTask()) {
			submitTitle.setVisibility(View.VISIBLE);
			askBeforeSubmitBox.setVisibility(View.VISIBLE);
			askBeforeSubmitBox.setChecked(model.getOptions().contains("AskBeforeSubmit"));
			autoSubmitBox.setVisibility(View.VISIBLE);
			autoSubmitBox.setChecked(model.getOptions().contains("AutoSubmit"));
			redirectGroup.setVisibility(View.VISIBLE);
			redirectTitle.setVisibility(View.VISIBLE);
			// The first redirect option found wins; with none in the list, the "none" button is
			// selected.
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

		if (model.isCreateSubmission()) {
			readingTitle.setVisibility(View.VISIBLE);
			requireToSubmitBox.setVisibility(View.VISIBLE);
			requireToSubmitBox.setChecked(model.getOptions().contains("RequireTagToSubmit"));
			doneToSubmitBox.setVisibility(View.VISIBLE);
			doneToSubmitBox.setChecked(model.getOptions().contains("RequireCompleteToSubmit"));
		}
	}

	@Override
	public void onNext() {

		// Options are rebuilt from the shown boxes' current state on every call.
		model.getOptions().clear();

		// A box counts only while visible. If Create has been deselected, RequireTagToSubmit is
		// not saved even when its hidden box is still checked.
		if (requireToSubmitBox.getVisibility() == View.VISIBLE && requireToSubmitBox.isChecked()) {
			model.getOptions().add("RequireTagToSubmit");
		}
		if (doneToSubmitBox.getVisibility() == View.VISIBLE && doneToSubmitBox.isChecked()) {
			model.getOptions().add("RequireCompleteToSubmit");
		}
		if (autoSubmitBox.getVisibility() == View.VISIBLE && autoSubmitBox.isChecked()) {
			model.getOptions().add("AutoSubmit");
		}
		if (askBeforeSubmitBox.getVisibility() == View.VISIBLE && askBeforeSubmitBox.isChecked()) {
			model.getOptions().add("AskBeforeSubmit");
		}
		if (checkTagIdBox.getVisibility() == View.VISIBLE && checkTagIdBox.isChecked()) {
			model.getOptions().add("CheckTagID");
		}
		// At most one redirect option is saved; the "none" button adds nothing.
		if (redirectGroup.getVisibility() == View.VISIBLE && redirectHomeButton.isChecked()) {
			model.getOptions().add("GoToHome");
		} else if (redirectGroup.getVisibility() == View.VISIBLE && redirectTaskButton.isChecked()) {
			model.getOptions().add("GoToMyTask");
		} else if (redirectGroup.getVisibility() == View.VISIBLE && redirectSubmissionButton.isChecked()) {
			model.getOptions().add("GoToMySubmission");
		}
		// put data in bundle
		try {
			// The options are written into step 0's bundle, the same JSON the activity reads in
			// onComplete.
			getStepDataFor(0).putString("nfc_model", model.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onNext();
	}
}
