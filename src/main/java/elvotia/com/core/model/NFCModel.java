/*
 * Parses a tag's JSON payload into a model and writes it back to JSON. The payload holds a tag id,
 * action names, option names, an optional target naming a start-time and an end-time field, a map
 * of per-field multi-value modes, a scan time and a partial submission. The String constructor
 * resolves the submission's structure through StructureDAO and StructureFieldDAO at the version
 * returned by getMaxVersion, and builds a Submission from it. toJson does the same lookup again to
 * write the items back. isValid checks that the actions and options fit together, and
 * getRedirectionAction picks a screen from the options.
 */
package elvotia.com.core.model;

import android.text.TextUtils;
import android.util.Log;

import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.action.IAction;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.ws.model.RemoteStructure;
import elvotia.com.core.ws.model.Submission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCModel {

    /**
     * JSON key used both to read and to write the scan time, so a model written by toJson and
     * parsed again keeps its first scan time instead of the load time.
     */
    public static final String INTERNAL_SCAN_TIME = "ScanTime";

    //Actions
    public static final String ACTION_FILTER_TASK = "FilterTasks";
    /**
     * Action names as they appear in the "actions" array; isValid and the is... methods match them
     * by exact string equality.
     */
    public static final String ACTION_FILL_FIELDS = "FillFields";
    public static final String ACTION_CREATE_SUBMISSION = "CreateSubmission";
    public static final String ACTION_COMPLETE_SUBMISSION = "CompleteSubmission";

    //Options
    public static final String OPTION_ASK_BEFORE_SUBMIT = "AskBeforeSubmit";
    /**
     * Option names as they appear in the "options" array; isValid checks the submit options and
     * getRedirectionAction checks the GO_TO ones.
     */
    public static final String OPTION_AUTO_SUBMIT = "AutoSubmit";
    public static final String OPTION_REQUIRE_TAG_TO_SUBMIT = "RequireTagToSubmit";
    public static final String OPTION_CHECK_TAG_ID = "CheckTagID";
    public static final String OPTION_REQUIRE_COMPLETE_TO_SUBMIT = "RequireCompleteToSubmit";
    public static final String OPTION_GO_TO_HOME = "GoToHome";
    public static final String OPTION_GO_TO_MY_TASK = "GoToMyTask";
    public static final String OPTION_GO_TO_MY_SUBMISSION = "GoToMySubmission";

    public static final String MULTI_VALUE_APPEND = "append";
    public static final String MULTI_VALUE_REPLACE = "replace";

    //Tag_ids
    private String tagId;
    /**
     * Both constructors set this to a non-null list; only setActions can make it null, and isValid
     * tests for that case.
     */
    private List<String> actions;
    private List<String> options;
    private NFCTargetModel target;//Optional

    /**
     * Starts as an empty Submission, so getSubmission returns an object even when the JSON has no
     * usable submission.
     */
    private Submission submission = new Submission();
    /**
     * Field name mapped to a mode string, copied from "multi_value_fields"; entries whose value is
     * JSON null are skipped when parsing.
     */
    private HashMap<String, String> multiValueFields;
    /**
     * Zero means no scan time is set; toJson leaves out any value that is not positive.
     */
    private long scanTime = 0;

    /**
     * Gives the model a random UUID as its tag id and empty collections; scanTime stays 0 here,
     * unlike the parsing constructor.
     */
    public NFCModel() {
        tagId = UUID.randomUUID().toString();
        actions = new ArrayList<>();
        options = new ArrayList<>();
        target = new NFCTargetModel();
        multiValueFields = new HashMap<>();
    }

    /**
     * Starts from the same defaults as the no-arg constructor, then overwrites each field whose
     * key is present and not null. A JSONException stops parsing at the failing key and is only
     * printed, so fields read before it keep their parsed values and the rest keep their defaults.
     */
    public NFCModel(String value) {
        Log.d("NFCModel", value);
        tagId = UUID.randomUUID().toString();
        actions = new ArrayList<>();
        options = new ArrayList<>();
        target = new NFCTargetModel();
        multiValueFields = new HashMap<>();
        try {
            JSONObject json = new JSONObject(value);
            if (!json.isNull("tag_id")) {
                tagId = json.getString("tag_id");
            }
            if (!json.isNull("actions")) {
                JSONArray array = json.getJSONArray("actions");
                actions = new ArrayList<>();
                for (int j = 0; j < array.length(); ++j) {
                    actions.add(array.getString(j));
                }
            }
            if (!json.isNull("target")) {
                target = new NFCTargetModel(json.getJSONObject("target"));
            }
            if (!json.isNull("options")) {
                JSONArray array = json.getJSONArray("options");
                options = new ArrayList<>();
                for (int j = 0; j < array.length(); ++j) {
                    options.add(array.getString(j));
                }
            }

            // No stored time means a fresh scan, so the current time is stamped; a stored time
            // comes from an earlier toJson and is kept.
            if (!json.isNull(INTERNAL_SCAN_TIME)) {
                scanTime = json.getLong(INTERNAL_SCAN_TIME);
            } else {
                scanTime = System.currentTimeMillis();
            }

            if (!json.isNull("multi_value_fields")) {
                JSONObject obj = json.getJSONObject("multi_value_fields");
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!obj.isNull(key)) {
                        multiValueFields.put(key, obj.getString(key));
                    }
                }
            }

            // A submission is built only when structure_id is present and a structure is found for
            // it; otherwise the default empty Submission remains. The version used is the one
            // returned by getMaxVersion, not one read from the JSON.
            if (!json.isNull("submission")) {
                JSONObject subJson = json.getJSONObject("submission");
                if (!subJson.isNull("structure_id")) {
                    Long structureId = subJson.getLong("structure_id");
                    int version = StructureDAO.getInstance().getMaxVersion(structureId);
                    Structure structure = StructureDAO.getInstance().findByIdAndVersion(structureId, version);
                    if (structure != null) {
                        // The fields for the same id and version are added to the structure before
                        // it is converted for the Submission constructor.
                        final List<StructureField> fields = StructureFieldDAO.getInstance().findAllByStructureId(structureId, version);
                        for (StructureField structureField : fields) {
                            structure.addStructureField(structureField);
                        }
                        RemoteStructure remoteStructure = structure.getStructureV3ForUpload();
                        submission = new Submission(remoteStructure, subJson);
                        //Remove all null keys
                        for (StructureField structureField : fields) {
                            if (submission.getItems().containsKey(structureField.getName()) && submission.getItems().get(structureField.getName()) == null) {
                                submission.getItems().remove(structureField.getName());
                            }
                        }
                        submission.setStructureVersion(version);
                    }
                }
            }


        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Always writes tag_id, actions and options, using empty arrays when there are none. The scan
     * time, target and multi_value_fields are written only when they hold something. The
     * submission is written only when a structure is found for its structure id.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tag_id", tagId);

        JSONArray array = new JSONArray();
        for (int j = 0; j < actions.size(); ++j) {
            array.put(actions.get(j));
        }
        json.put("actions", array);


        array = new JSONArray();
        for (int j = 0; j < options.size(); ++j) {
            array.put(options.get(j));
        }
        json.put("options", array);

        // A non-positive time is left out, so parsing this JSON again stamps the load time
        // instead.
        if (scanTime > 0) {
            json.put(INTERNAL_SCAN_TIME, scanTime);
        }

        // A target with both names empty would give {}, so the key is left out and parsing gives a
        // fresh empty target.
        if (getTarget() != null && (!TextUtils.isEmpty(getTarget().getEndTimeField()) || !TextUtils.isEmpty(getTarget().getStartTimeField()))) {
            json.put("target", getTarget().getJson());
        }

        if (multiValueFields != null && multiValueFields.size() > 0) {
            json.put("multi_value_fields", new JSONObject(multiValueFields));
        }

        // The structure is looked up again at the version returned by getMaxVersion, as in the
        // constructor, so items are serialized against the same fields they were parsed with.
        int maxStructVersion = StructureDAO.getInstance().getMaxVersion(getSubmission().getStructureId());
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(getSubmission().getStructureId(), maxStructVersion);
        if (structure != null) {
            structure.setFields(StructureFieldDAO.getInstance().findAllByStructureId(structure.getId(), structure.getVersion()));

            JSONObject submissionJson = new JSONObject();
            submissionJson.put("id", getSubmission().getId());
            submissionJson.put("structure_id", getSubmission().getStructureId());
            // With no items the submission object still carries id and structure_id, but no
            // "items" key.
            if (submission.getItems() != null && submission.getItems().size() > 0) {
                submissionJson.put("items", getSubmission().getJsonItems(structure.getStructureV3ForUpload()));
            }
            json.put("submission", submissionJson);
        }
        return json;
    }

    /**
     * Each rule is joined with &&, so after one rule fails the later ones are not evaluated; this
     * is what keeps actions.size() from running on a null list. Example: actions ["FilterTasks"],
     * options ["AutoSubmit"] and a submission with no items gives false at the items check.
     */
    public boolean isValid() {
        boolean check = true;
        check = check && actions != null;
        check = check && actions.size() != 0;
        check = check && (!actions.contains(ACTION_CREATE_SUBMISSION) || submission != null);
        check = check && (!actions.contains(ACTION_CREATE_SUBMISSION) || submission.getStructureId() != null);
        check = check && (!actions.contains(ACTION_COMPLETE_SUBMISSION) || submission != null);
        check = check && (!actions.contains(ACTION_COMPLETE_SUBMISSION) || submission.getStructureId() != null);
        check = check && (!actions.contains(ACTION_COMPLETE_SUBMISSION) || (options.contains(OPTION_ASK_BEFORE_SUBMIT) || options.contains(OPTION_AUTO_SUBMIT)));

        // A list made only of unknown action names fails here; an unknown name next to a known one
        // still passes.
        check = check && (actions.contains(ACTION_COMPLETE_SUBMISSION) || actions.contains(ACTION_CREATE_SUBMISSION) || actions.contains(ACTION_FILTER_TASK) || actions.contains(ACTION_FILL_FIELDS));
        check = check && (!actions.contains(ACTION_FILTER_TASK) || (submission != null && submission.getItems() != null && submission.getItems().size() != 0));
        check = check && (!actions.contains(ACTION_FILTER_TASK) || (options.contains(OPTION_ASK_BEFORE_SUBMIT) || options.contains(OPTION_AUTO_SUBMIT)));
        check = check && (!actions.contains(ACTION_FILL_FIELDS) || submission != null);
        return check;
    }

    /**
     * The order of the checks sets precedence: home wins over my submission, which wins over my
     * task. Returns null when no GO_TO option is present.
     */
    public IAction getRedirectionAction() {
        if (options.contains(OPTION_GO_TO_HOME)) {
            return ActivityActions.SWITCH_TO_HOME;
        } else if (options.contains(OPTION_GO_TO_MY_SUBMISSION)) {
            return ActivityActions.MY_ITEMS;
        } else if (options.contains(OPTION_GO_TO_MY_TASK)) {
            return ActivityActions.MY_TASKS;
        }
        return null;
    }

    public boolean isCreateSubmission() {
        return actions.contains(ACTION_CREATE_SUBMISSION);
    }

    public boolean isCompleteSubmission() {
        return actions.contains(ACTION_COMPLETE_SUBMISSION);
    }

    public boolean isFilterTask() {
        return actions.contains(ACTION_FILTER_TASK);
    }

    public boolean isFillFields() {
        return actions.contains(ACTION_FILL_FIELDS);
    }

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public NFCTargetModel getTarget() {
        return target;
    }

    public void setTarget(NFCTargetModel target) {
        this.target = target;
    }

    public Submission getSubmission() {
        return submission;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    /**
     * The model's id is the tag id, read from "tag_id" or else a random UUID.
     */
    public String getId() {
        return tagId;
    }

    public void setId(String id) {
        this.tagId = id;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    /**
     * Returns the stored map, so edits made by a caller change what toJson writes.
     */
    public HashMap<String, String> getMultiValueFields() {
        return multiValueFields;
    }

    public void setMultiValueFields(HashMap<String, String> multiValueFields) {
        this.multiValueFields = multiValueFields;
    }
}
