/*
 * Wraps one stored document line together with the structure-field widget that edits it, keeps the
 * line's stored value in step with edits, and exposes the value to Rhino JavaScript. The
 * constructor wires the widget's change callback so that edits are written into the Line and then
 * passed to an optional outer listener. getTypedValue turns the widget's raw string into a
 * script-friendly object chosen by field type, and it records the script Context and scope it was
 * given. The static builders getListItemPath, buildRelationArray and buildLineArray read those
 * recorded fields, so getTypedValue must run on the same DocumentField before they are called.
 * isValid copies the widget's validation outcome into errorMessage.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.User;
import com.elvotia.core.data.repositories.UserRepository;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperListener;
import com.elvotia.core.edition.fields.file.SignatureFieldView;
import com.elvotia.core.edition.fields.image.ImageFieldView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import timber.log.Timber;

public class DocumentField {

    private final StructureFieldWrapper sfWrapper;
    private final Line line;

    /**
     * Set only by isValid: null after a pass, the wrapper's message after a failure, and null
     * until isValid is first called.
     */
    private String errorMessage;

    // Used for Javascript field values
    private Context scriptContext;
    /**
     * Both fields are reassigned on every getTypedValue call and stay null before the first one;
     * the static builders in this class read them instead of taking them as arguments.
     */
    private Scriptable scope;

    /**
     * Optional outer listener, called after each edit. It is reached only when the wrapper is
     * editable, because only then does the constructor install the view listener that calls it.
     */
    private StructureFieldWrapperListener wrapperListener;
    /**
     * Resolved from Koin when the object is built; used only to load users for user-type fields.
     */
    private UserRepository userRepository = KoinJavaComponent.get(UserRepository.class);

    /**
     * Returns a Rhino object whose properties are computed on each read. get answers id, email,
     * groups, active, first_name and last_name, and returns NOT_FOUND for any other name, so a
     * script sees that property as undefined.
     */
    public static ScriptableObject getUserValue(User user, Context scriptContext, Scriptable scope) {
        return new ScriptableObject() {
            @Override
            public Object get(String name, Scriptable start) {
                Object value = Scriptable.NOT_FOUND;

                if ("id".equals(name)) {
                    value = user.getId();
                } else if ("email".equals(name)) {
                    value = user.getEmail();
                } else if ("groups".equals(name)) {
                    // A fresh array is built on every read of groups, sized to the group count,
                    // with each group id stored at its list position; groups [4, 9] give the
                    // script array [4, 9].
                    Scriptable groupsArray = scriptContext.newArray(scope, user.getGroups().size());
                    value = groupsArray;
                    for (Integer grp :
                            user.getGroups()) {
                        groupsArray.put(user.getGroups().indexOf(grp), groupsArray, grp);
                    }
                } else if ("active".equals(name)) {
                    value = user.getActive();
                } else if ("first_name".equals(name)) {
                    value = user.getFirstName();
                } else if ("last_name".equals(name)) {
                    value = user.getLastName();
                }

                return value;
            }

            // Used whenever the script converts the object to a primitive, for example in string
            // concatenation; the email is returned whatever the type hint.
            @Override
            public Object getDefaultValue(Class<?> typeHint) {
                return user.getEmail();
            }

            @Override
            public String getClassName() {
                return "UserScriptableObject";
            }
        };
    }

    /**
     * Edits only reach the line when the wrapper is editable, because only then is the view
     * listener attached. The listener copies value and label into the line unless the value is
     * unchanged. Image and signature views always copy. The outer listener is called in both
     * cases, after any copy.
     */
    public DocumentField(Line line, StructureFieldWrapper sfWrapper) {
        this.line = line;
        this.sfWrapper = sfWrapper;

        if (sfWrapper.isEditable()) {
            sfWrapper.setViewListener((fieldView, newValue) -> {
                // If same value and not images then do nothing
                if (StringUtils.safe(line.getValue()).equals(fieldView.getValue())
                        && !(fieldView instanceof ImageFieldView || fieldView instanceof SignatureFieldView)) {
                    // Unchanged value, nothing to update
                }
                else {
                    // Value and label are copied together, so the line's label always matches the
                    // value last taken from the view.
                    line.setValue(fieldView.getValue());
                    line.setLabel(fieldView.getLabel());
                }

                if (wrapperListener != null) {
                    wrapperListener.onValueChanged(fieldView, newValue);
                }
            });
        }

        // Label and logo fields get neither the line nor a value. Every other type receives the
        // line and its stored value, so the view starts from persisted data.
        if (!getStructureField().isLabelType() && !getStructureField().isLogoType()) {
            sfWrapper.setLine(line);
            sfWrapper.setValue(line.getValue());
        }
    }

    /**
     * Follows parent ids upward from itemId until a lookup returns null, collecting items leaf
     * first, then writes them in reverse so that index 0 holds the root. If itemId matches no
     * item, the result is an empty array. This needs scriptContext and scope from an earlier
     * getTypedValue call on documentField.
     */
    static Object getListItemPath(DocumentField documentField, Long itemId) {
        // Walk up the parent chain and build a ScriptableArray ordered from root to leaf
        Scriptable path;
        ListItem item = ListItemDAO.getInstance().findByPrimaryKey(itemId);

        List<ListItem> itemList = new ArrayList<>();

        while (item != null) {
            itemList.add(item);
            item = ListItemDAO.getInstance().findByPrimaryKey(item.getParentId());
        }

        if (itemList.isEmpty()) {
            path = documentField.scriptContext.newArray(documentField.scope, 0);
        } else {
            path = documentField.scriptContext.newArray(documentField.scope, itemList.size());

            for (ListItem itm : itemList) {
                int index = itemList.indexOf(itm);
                // Mirrors the index. With itemList [C, B, A] (leaf C, root A), index 0 takes get(3
                // - 0 - 1) = A and index 2 takes get(0) = C, so the path is [A, B, C].
                ListItem itemToAdd = itemList.get(itemList.size() - index - 1);
                ListItemScriptable scriptable = new ListItemScriptable(documentField, itemToAdd);
                path.put(index, path, scriptable);
            }
        }

        return path;
    }

    /**
     * Makes one array slot per document; a null document leaves its slot unset, so the script
     * reads undefined there. Each SubmissionScriptable gets both whole lists and its index, so the
     * relation at i must describe the document at i, which getTypedValue ensures by filling both
     * lists together.
     */
    static Object buildRelationArray(DocumentField documentField, List documents, List sMRelations) {
        Scriptable relationArray = documentField.scriptContext.newArray(documentField.scope, documents.size());
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i) != null) {
                SubmissionScriptable sub = new SubmissionScriptable(documentField, documents, i, sMRelations);
                relationArray.put(i, relationArray, sub);
            }
        }
        return relationArray;
    }

    /**
     * Builds one single-key object per stored line of the document, in the order the DAO returns
     * them. The key is the field name and the value is the line's typed value, giving for example
     * [{name: "x"}, {qty: 3}].
     */
    static Object buildLineArray(DocumentField documentField, Document document) {
        final List<Line> lines = LineDAO.getInstance().findByDocumentId(document.getId());

        Scriptable relationArray = documentField.scriptContext.newArray(documentField.scope, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            StructureField sField = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
            Object typedValue = line.getTypedValue(sField, documentField.scriptContext, documentField.scope, false);
            Scriptable subScriptable = documentField.scriptContext.newObject(documentField.scope);
            subScriptable.put(sField.getName(), subScriptable, typedValue);

            relationArray.put(i, relationArray, subScriptable);
        }
        return relationArray;
    }

    /**
     * Mark the wrapper field view as validated
     *
     * @return
     */
    boolean markFieldValidated() {
        return sfWrapper.markValidateFieldView();
    }

    void resetBackground() {
        sfWrapper.resetBackgroundColor();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getId() {
        return line.getId();
    }

    public Line getLine() {
        return line;
    }

    public StructureFieldWrapper getSfWrapper() {
        return sfWrapper;
    }

    public StructureField getStructureField() {
        return sfWrapper.getStructureField();
    }

    /**
     * Get the value of this field wrapped in the most appropriate Java type
     * <p>
     * The scriptContext and scope variables are always updated
     *
     * @return
     * @param typedOnly
     */
    public Object getTypedValue(Context scriptContext, Scriptable scope, boolean typedOnly) {
        // Number and date parsing that fails leaves this null, so unreadable input yields null
        // instead of an exception.
        Object value = null;

        // Recorded before any conversion, because the static builders and getUserValue calls below
        // read these fields.
        this.scriptContext = scriptContext;
        this.scope = scope;

        // Client value
        if (!typedOnly) {
            if (getStructureField().isBooleanType()) {
                // The raw string is looked up in DAConstants.TRI_STATE_BOOLEAN; the result of that
                // lookup is used directly as the value.
                value = DAConstants.TRI_STATE_BOOLEAN.get(getSfWrapper().getValue());
                //Try to get the numeric value
            } else if (getStructureField().isNumberType() || getStructureField().isDurationType()) {
                try {
                    // With mask "percent", "45" becomes 0.45; without the mask it stays 45.0. A
                    // null or non-numeric string is caught and the value stays null.
                    value = Double.parseDouble(getSfWrapper().getValue());
                    if ("percent".equals(getSfWrapper().getStructureField().getFormatMask())) {
                        value = (Double) value / 100;
                    }
                } catch (Exception ignore) { //Null or not a number
                }
            } else if (getStructureField().isDateTimeType() || getStructureField().isDateType()) {
                try {
                    // Integer division truncates: "1500999" gives 1500.
                    value = Long.parseLong(getSfWrapper().getValue()) / 1000L;
                } catch (NumberFormatException ignore) { //Null or not a number
                }
            } else if (getStructureField().isLocationType()) {
                try {
                    JSONObject json = new JSONObject(getSfWrapper().getValue());

                    LocationModel locationModel = LocationModel.fromJson(json);
                    // Returns at once with the location object. A JSON error or a null value falls
                    // through to the empty string below.
                    return locationModel.getScriptable();
                } catch (final JSONException e) {
                    Timber.i(e, "JSONException while putLocationScriptable");
                } catch (final NullPointerException e) {
                    Timber.i(e, "NullPointerException while putLocationScriptable");
                }

                //If not set give an empty string value
                value = "";
            } else if (getStructureField().isListMultipleType() || getStructureField().isListSingleType()) {
                // A null list value gives Undefined.instance, not an empty array.
                if (getSfWrapper().getValue() == null) return Undefined.instance;

                // The value holds comma-separated list item ids: "12,40" gives a two-slot array of
                // ListItemScriptableWithDefault objects. An entry that is not a number makes
                // Long.parseLong throw out of this method.
                String[] listItems = getSfWrapper().getValue().split(",");
                Scriptable listScriptable = scriptContext.newArray(scope, listItems.length);
                for (int i = 0; i < listItems.length; i++) {
                    Long listItmId = Long.parseLong(listItems[i]);

                    ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItmId);
                    ListItemScriptableWithDefault listItemScriptable = new ListItemScriptableWithDefault(this, listItem);
                    listScriptable.put(i, listScriptable, listItemScriptable);
                }
                value = listScriptable;
            } else if (getStructureField().isRelationship()) {
                // Relationship fields ignore the widget value and read relations from the database
                // by master document and structure relation name. Document and relation are
                // appended together, so index i of both lists refers to the same relation.
                ArrayList<Document> relationDocuments = new ArrayList<>();
                ArrayList<DocumentRelation> sMrelations = new ArrayList<>();

                List<StructureRelation> sRelations = StructureRelationDAO.getInstance().getByMasterAndName(getStructureField().getStructureId(), getStructureField().getStructureVersion(), getStructureField().getName());
                for (StructureRelation sR : sRelations) {
                    List<DocumentRelation> docRelations = DocumentRelationDAO
                            .getInstance().findByMasterAndStructureRelation(getLine().getDocumentId(), sR.getId());

                    for (DocumentRelation sdr : docRelations) {
                        relationDocuments.add(DocumentDAO.getInstance()
                                .findByPrimaryKey(sdr.getDetailDocumentId()));
                        sMrelations.add(sdr);
                    }
                }

                value = new RelationScriptable(this, relationDocuments, sMrelations);
            } else if (getStructureField().isUserType()) {
                // The raw value is handed to getFromIds as it is. Each returned user becomes a
                // getUserValue object at its position in the returned list.
                List<User> userList = userRepository.getFromIds(getSfWrapper().getValue());
                Scriptable userScriptable = scriptContext.newArray(scope, userList.size());

                for (User user : userList) {
                    int index = userList.indexOf(user);
                    ScriptableObject userValue = getUserValue(user, scriptContext, scope);
                    userScriptable.put(index, userScriptable, userValue);
                }

                value = userScriptable;
            } else {
                // All other types return the raw widget string, which may be null.
                value = getSfWrapper().getValue();
            }
            // Typed value
        } else {
            // Typed-only mode reads through the stored Line, not the widget's current value, so
            // unsaved widget edits are not seen.
            value = line.getTypedValue(getStructureField(), scriptContext, scope, true);
        }

        return value;
    }

    /**
     * Call {@link #isValid()} on {@link #sfWrapper}
     *
     * @return
     */
    public boolean isValid() {
        // Caches the outcome so that getErrorMessage reflects the most recent validation.
        boolean result = sfWrapper.isValid();
        if (result) {
            errorMessage = null;
        } else {
            errorMessage = sfWrapper.getErrorMessage();
        }
        return result;
    }

    public void setWrapperListener(StructureFieldWrapperListener wrapperListener) {
        this.wrapperListener = wrapperListener;
    }
}
