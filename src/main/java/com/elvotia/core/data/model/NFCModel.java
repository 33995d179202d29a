/*
 * Turns an NFC tag payload in JSON into actions, options, target time fields, multi-value field
 * modes, a scan time and a prefilled submission, and writes the same shape back with toJson. Both
 * the JSON constructor and toJson resolve the submission against the highest stored version of its
 * structure through the StructureDAO and StructureFieldDAO singletons, so results depend on what
 * is stored locally. isValid checks the combinations of actions and options that callers rely on.
 * The isXxx methods and getRedirectionAction read only the action and option lists.
 */
package com.elvotia.core.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.customisation.IAction;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NFCModel {
    public static final String MULTI_VALUE_APPEND  = "append";
    public static final String MULTI_VALUE_REPLACE = "replace";

    /**
     * The JSON key for the scan time; toJson writes it and the JSON constructor reads the same
     * literal "ScanTime", so both must change together.
     */
    public static final String INTERNAL_SCAN_TIME = "ScanTime";

    /**
     * Action names are matched by exact, case-sensitive string comparison against the actions
     * list.
     */
    public static final String ACTION_COMPLETE_SUBMISSION = "CompleteSubmission";
    public static final String ACTION_CREATE_SUBMISSION = "CreateSubmission";
    public static final String ACTION_FILTER_TASK = "FilterTasks";
    public static final String ACTION_FILL_FIELDS = "FillFields";

    public static final String OPTION_ASK_BEFORE_SUBMIT = "AskBeforeSubmit";
    public static final String OPTION_AUTO_SUBMIT = "AutoSubmit";
    public static final String OPTION_CHECK_TAG_ID = "CheckTagID";
    public static final String OPTION_REQUIRE_TAG_TO_SUBMIT = "RequireTagToSubmit";
    public static final String OPTION_REQUIRE_COMPLETE_TO_SUBMIT = "RequireCompleteToSubmit";

    /**
     * These redirect options are checked in a fixed order by getRedirectionAction.
     */
    public static final String OPTION_GO_TO_HOME = "GoToHome";
    public static final String OPTION_GO_TO_MY_SUBMISSION = "GoToMySubmission";
    public static final String OPTION_GO_TO_MY_TASK = "GoToMyTask";

    /**
     * Maps a field name to its mode string; entries with a JSON null value are dropped while
     * parsing, and toJson writes the map only when it is non-empty.
     */
    private HashMap<String, String> multiValueFields;

    /**
     * A random UUID is used as the default so every model has an id even when the payload has no
     * tag_id.
     */
    private String tagId;
	private Submission submission;
    private NFCTargetModel target;

    private List<String> actions;
    private List<String> options;

    /**
     * Zero after the no-arg constructor, which makes toJson leave out the scan time key.
     */
    private long scanTime;

	public NFCModel() {
		super();

		this.tagId = UUID.randomUUID().toString();
        this.submission = new Submission();
        this.actions = new ArrayList<>();
        this.options = new ArrayList<>();
        this.target = new NFCTargetModel();
        this.multiValueFields = new HashMap<>();
        this.scanTime = 0;
	}

	/**
	 * All defaults are assigned before parsing, so a JSONException partway through keeps the
	 * values already read and the defaults for the rest. The exception is logged and swallowed.
	 * For example, malformed JSON leaves a random tagId, empty lists, an empty Submission and a
	 * scanTime of 0, because the exception happens before the scan time step runs.
	 */
	public NFCModel(final String json) {
		super();

        Log.d("NFCModel", json);

        this.tagId = UUID.randomUUID().toString();
        this.submission = new Submission();
        this.actions = new ArrayList<>();
        this.options = new ArrayList<>();
        this.target = new NFCTargetModel();
        this.multiValueFields = new HashMap<>();

		try {
			final JSONObject jsonObject = new JSONObject(json);

            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // keeps the default.
            if(jsonObject.isNull("tag_id") == false)
                this.tagId = jsonObject.getString("tag_id");

            if(jsonObject.isNull("actions") == false) {
                final JSONArray jsonActions = jsonObject.getJSONArray("actions");

                this.actions = new ArrayList<>();

                for (int i = 0; i < jsonActions.length(); i++) {
                    actions.add(jsonActions.getString(i));
                }
            }

            if(jsonObject.isNull("target") == false)
                this.target = new NFCTargetModel(jsonObject.getJSONObject("target"));

            if(jsonObject.isNull("options") == false) {
                final JSONArray jsonOptions = jsonObject.getJSONArray("options");

                this.options = new ArrayList<>();

                for (int i = 0; i < jsonOptions.length(); i++) {
                    options.add(jsonOptions.getString(i));
                }
            }

            // When the payload carries no scan time, the moment of parsing is used instead.
            if(jsonObject.isNull("ScanTime") == false)
                this.scanTime = jsonObject.getLong("ScanTime");
            else
                this.scanTime = System.currentTimeMillis();

            // Entries whose value is JSON null are skipped, so they never appear in
            // multiValueFields.
            if(jsonObject.isNull("multi_value_fields") == false) {
                final JSONObject jsonFields = jsonObject.getJSONObject("multi_value_fields");
                final Iterator<String> privilegesIterator = jsonFields.keys();

                while(privilegesIterator.hasNext() == true) {
                    String privilege = privilegesIterator.next();
                    if(jsonFields.isNull(privilege) == false) {
                        multiValueFields.put(privilege, jsonFields.getString(privilege));
                    }
                }
            }

			// A submission is built only when the payload names a structure_id and that structure
			// exists locally at its highest version; otherwise the empty default Submission
			// remains.
			if(jsonObject.isNull("submission") == false) {
	            JSONObject submissionObject = jsonObject.getJSONObject("submission");

                if(submissionObject.isNull("structure_id") == false) {
					final Long structureId = submissionObject.getLong("structure_id");
                    final int version = StructureDAO.getInstance().getMaxVersion(structureId);

                    Structure structure = StructureDAO.getInstance().findByIdAndVersion(structureId, version);

					if (structure != null) {
						// The fields are attached to the structure before it is converted, so the
						// upload form used to read the payload items includes them.
						List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structureId, version);

						for (StructureField structureField : structureFields) {
							structure.addStructureField(structureField);
						}

						RemoteStructure remoteStructure = structure.getStructureV3ForUpload();
						this.submission = new Submission(remoteStructure, submissionObject);

						// Keys matching a structure field name that ended up with a null value are
						// removed, so items hold only the fields the payload filled. Null entries
						// under other names are not checked.
						for (StructureField structureField : structureFields) {
							if (this.submission.getItems().containsKey(structureField.getName())) {
								if(this.submission.getItems().get(structureField.getName()) == null) {
									this.submission.getItems().remove(structureField.getName());
								}
							}
						}

						// Records the version that was used for parsing, because newer versions
						// may later be stored.
						this.submission.setStructureVersion(version);
                    }
				}
			}
		} catch (JSONException e) {
            Timber.i(e);
		}
	}

    public List<String> getActions() {
        return actions;
    }

    public String getId() {
        return tagId;
    }

    public HashMap<String, String> getMultiValueFields() {
        return multiValueFields;
    }

    public List<String> getOptions() {
        return options;
    }

    /**
     * The first matching option wins: with both GoToHome and GoToMyTask present, SWITCH_TO_HOME is
     * returned. The method returns null when no redirect option is present.
     */
    public IAction getRedirectionAction() {
        if (options.contains(OPTION_GO_TO_HOME)) {
            return CustomActions.SWITCH_TO_HOME;
        } else if (options.contains(OPTION_GO_TO_MY_SUBMISSION)) {
            return CustomActions.MY_ITEMS;
        } else if (options.contains(OPTION_GO_TO_MY_TASK)) {
            return CustomActions.MY_TASKS;
        } else {
            return null;
        }
    }

    public long getScanTime() {
        return scanTime;
    }

    public Submission getSubmission() {
		return submission;
	}

	public NFCTargetModel getTarget() {
		return this.target;
	}

    public boolean isCompleteSubmission() {
        return this.actions.contains(ACTION_COMPLETE_SUBMISSION);
    }

    public boolean isCreateSubmission() {
        return this.actions.contains(ACTION_CREATE_SUBMISSION);
    }

    public boolean isFillFields() {
        return this.actions.contains(ACTION_FILL_FIELDS);
    }

    public boolean isFilterTask() {
        return this.actions.contains(ACTION_FILTER_TASK);
    }

	/**
	 * Requires at least one recognised action. CreateSubmission and CompleteSubmission need a
	 * submission with a structure id. CompleteSubmission and FilterTasks also need AskBeforeSubmit
	 * or AutoSubmit, FilterTasks needs non-empty items, and FillFields needs a submission. The
	 * null checks come before each getStructureId call so those calls cannot throw. For example,
	 * ["CompleteSubmission"] with a structure id but no options fails at the option check.
	 */
	public boolean isValid() {
        if(this.actions == null || this.actions.size() == 0) {   //actions are required
            return false;
        }

        if(this.actions.contains(ACTION_CREATE_SUBMISSION) && this.submission == null) {    //NFC payload containing a structure for submission
            return false;
        }

        if (this.actions.contains(ACTION_CREATE_SUBMISSION) && this.submission.getStructureId() == null) {
            return false;
        }

        if(this.actions.contains(ACTION_COMPLETE_SUBMISSION) && this.submission == null) {  //NFC payload containing a structure for submission
            return false;
        }

        if (this.actions.contains(ACTION_COMPLETE_SUBMISSION) && this.submission.getStructureId() == null) {
            return false;
        }

        if (this.actions.contains(ACTION_COMPLETE_SUBMISSION) && !this.options.contains(OPTION_ASK_BEFORE_SUBMIT) && !this.options.contains(OPTION_AUTO_SUBMIT)) {
            return false;
        }

        // A list made only of unknown names, such as ["Foo"], is rejected even though it is
        // non-empty.
        if (!this.actions.contains(ACTION_COMPLETE_SUBMISSION) && !this.actions.contains(ACTION_CREATE_SUBMISSION) && !this.actions.contains(ACTION_FILTER_TASK) && !this.actions.contains(ACTION_FILL_FIELDS)) {
            return false;
        }

        // FilterTasks filters by the submission items, so an empty or missing item map makes the
        // tag useless.
        if (this.actions.contains(ACTION_FILTER_TASK) && (this.submission == null || this.submission.getItems() == null || this.submission.getItems().size() == 0)) {
            return false;
        }

        if (this.actions.contains(ACTION_FILTER_TASK) && !this.options.contains(OPTION_ASK_BEFORE_SUBMIT) && !this.options.contains(OPTION_AUTO_SUBMIT)) {
            return false;
        }

        // After the constructors the submission is never null, so FillFields with the default
        // empty Submission passes this check.
        if (this.actions.contains(ACTION_FILL_FIELDS) && this.submission == null) {
            return false;
        }

        return true;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public void setId(String id) {
        this.tagId = id;
    }

    public void setMultiValueFields(HashMap<String, String> multiValueFields) {
        this.multiValueFields = multiValueFields;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public void setSubmission(Submission submission) {
		this.submission = submission;
	}

	public void setTarget(NFCTargetModel target) {
		this.target = target;
	}

	/**
	 * Optional parts are written only when they carry data: the scan time when positive, the
	 * target when either time field is non-empty, the multi-value map when non-empty, and the
	 * submission when its structure exists locally at the highest version.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tag_id", tagId);

        JSONArray jsonActions = new JSONArray();

        // actions and options must be non-null here; after setActions(null) or setOptions(null)
        // this loop throws NullPointerException.
        for (int i = 0; i < this.actions.size(); i++) {
            jsonActions.put(this.actions.get(i));
        }

        jsonObject.put("actions", jsonActions);

        JSONArray jsonOptions = new JSONArray();

        for (int i = 0; i < this.options.size(); i++) {
            jsonOptions.put(this.options.get(i));
        }

        jsonObject.put("options", jsonOptions);

        if (this.scanTime > 0) {
            jsonObject.put(INTERNAL_SCAN_TIME, this.scanTime);
        }

        if(getTarget() != null && (TextUtils.isEmpty(getTarget().getEndTimeField()) == false || TextUtils.isEmpty(getTarget().getStartTimeField()) == false)) {
			jsonObject.put("target", getTarget().getJson());
		}

        if(this.multiValueFields != null && this.multiValueFields.size() > 0) {
            jsonObject.put("multi_value_fields", new JSONObject(this.multiValueFields));
        }

        final int version = StructureDAO.getInstance().getMaxVersion(getSubmission().getStructureId());
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(getSubmission().getStructureId(), version);

        if(structure != null) {
            // The fields are reloaded for the structure's own id and version, so
            // getStructureV3ForUpload can serialize the items against the full field list.
            List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structure.getId(), structure.getVersion());
            structure.setFields(structureFields);

            JSONObject jsonSubmission = new JSONObject();
            jsonSubmission.put("id", getSubmission().getId());
            jsonSubmission.put("structure_id", getSubmission().getStructureId());

            // The items key is left out when the submission has no items, so parsing the output
            // back yields an empty item set.
            if (submission.getItems() != null && submission.getItems().size() > 0) {
                jsonSubmission.put("items", getSubmission().getJsonItems(structure.getStructureV3ForUpload()));
            }

            jsonObject.put("submission", jsonSubmission);
        }

		return jsonObject;
	}
}
