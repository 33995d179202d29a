/*
 * Runs a user formula as JavaScript through Rhino and turns its return value into a field string.
 * The formula body is wrapped as function f taking items, previousItems, metadata, relations and
 * services. calculate builds those five arguments from the form fields, document info, a relations
 * object and formula services, and evaluateScript compiles and calls f. putDocumentItem turns
 * related documents into plain script objects and recurses into relationship fields, while
 * putRelations fills the parents view used by RelationsScriptableObject.
 */
package com.elvotia.core.edition.fields.dependant;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.util.SimpleArrayMap;

import com.elvotia.air.api.models.DAAFormulaProperties;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.common.DAConstants;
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
import com.elvotia.core.edition.document.DocumentField;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import timber.log.Timber;

final class FormulaScriptEvaluator {
    /**
     * Full script text. The formula runs as the body of f, so it must use return to produce a
     * result.
     */
    private String script;

    FormulaScriptEvaluator(String formula, Context context) {
        this.script = "function f(items, previousItems, metadata, relations, services) {\n" + formula + "\n}";
    }

    /**
     * Builds one document as {id, items, relationProperties, relations} and stores it at position index
     * of array.
     */
    private void putDocumentItem(Scriptable array, Document document, int index, DocumentRelation documentRelation, org.mozilla.javascript.Context context, Scriptable scope) {
        // The id property holds the document's UUID, not its database id.
        Scriptable item = context.newObject(scope);
        item.put("id", item, document.getUuid());
        List<Line> lines = LineDAO.getInstance().findByDocumentId(document.getId());
        Scriptable items = context.newObject(scope);
        // Each line becomes one property of items, keyed by its structure field name and converted
        // according to the field type below.
        for (Line line : lines) {
            StructureField structureField = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
            if (structureField.isBooleanType()) {
                // Booleans go through the TRI_STATE_BOOLEAN lookup on the raw stored value.
                items.put(structureField.getName(), items, DAConstants.TRI_STATE_BOOLEAN.get(line.getValue()));
            } else if (structureField.isNumberType() || structureField.isDurationType()) {
                // Unparsable or null values become 0.0. With the percent format mask, a stored 25
                // becomes 0.25.
                double number = 0.0d;
                try {
                    double parsed = Double.parseDouble(line.getValue());
                    if ("percent".equals(structureField.getFormatMask())) {
                        parsed /= 100.0d;
                    }
                    number = parsed;
                } catch (Exception unused) {
                }
                items.put(structureField.getName(), items, Double.valueOf(number));
            } else if (structureField.isLocationType()) {
                try {
                    // Parse errors and null errors are logged and the field is left out of items.
                    // A null LocationModel also leaves it out.
                    LocationModel location = LocationModel.fromJson(new JSONObject(line.getValue()));
                    if (location != null) {
                        items.put(structureField.getName(), items, location.getScriptable());
                    }
                } catch (JSONException e) {
                    Timber.w(e, "JSONException while putLocationScriptable");
                } catch (NullPointerException e) {
                    Timber.w(e, "NullPointerException while putLocationScriptable");
                }
            } else if (structureField.isListMultipleType() || structureField.isListSingleType()) {
                if (line.getValue() != null) {
                    // Stored lists look like "[12,34]". "[12, 34]" gives " 34", which fails to
                    // parse and is skipped. The array length is fixed at listItemIds.length, so each
                    // skipped entry leaves an undefined slot at the end.
                    String[] listItemIds = line.getValue().replace("[", "").replace("]", "").split(",");
                    Scriptable listItems = context.newArray(items, listItemIds.length);
                    int listItemIndex = 0;
                    for (String id : listItemIds) {
                        try {
                            ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(id));
                            Scriptable listItemObject = context.newObject(scope);
                            listItemObject.put("id", listItemObject, listItem.getId());
                            listItemObject.put("external_id", listItemObject, listItem.getExternalId());
                            listItemObject.put("caption", listItemObject, listItem.getCaption());
                            listItems.put(listItemIndex, listItems, listItemObject);
                            listItemIndex++;
                        } catch (NumberFormatException e) {
                            Timber.i(e);
                        }
                    }
                    items.put(structureField.getName(), items, listItems);
                }
            } else {
                if (structureField.isDateTimeType() || structureField.isDateType()) {
                    long timestamp;
                    try {
                        // The stored value is divided by 1000 with integer division, so 1234567
                        // becomes 1234. A value that does not parse becomes 0.
                        timestamp = Long.parseLong(line.getValue()) / 1000;
                    } catch (NumberFormatException unused) {
                        timestamp = 0;
                    }
                    items.put(structureField.getName(), items, Long.valueOf(timestamp));
                } else if (structureField.isRelationship()) {
                    // Becomes {submissions: [...]}, with one entry per related detail document. submissionIndex
                    // advances only for documents found, so missing ones leave no gaps.
                    int submissionIndex = 0;
                    Scriptable relationObject = context.newObject(scope);
                    Scriptable submissions = context.newArray(scope, 0);
                    // Every structure relation matching this field's structure, version and name
                    // adds its detail documents to one submissions array, and each detail is built
                    // by a recursive putDocumentItem call.
                    for (StructureRelation structureRelation : StructureRelationDAO.getInstance().getByMasterAndName(structureField.getStructureId(), structureField.getStructureVersion(), structureField.getName())) {
                        for (DocumentRelation detailRelation : DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(line.getDocumentId(), structureRelation.getId())) {
                            Document detailDocument = DocumentDAO.getInstance().findByPrimaryKey(detailRelation.getDetailDocumentId());
                            if (detailDocument != null) {
                                putDocumentItem(submissions, detailDocument, submissionIndex, detailRelation, context, scope);
                                submissionIndex++;
                            }
                        }
                    }
                    relationObject.put("submissions", relationObject, submissions);
                    items.put(structureField.getName(), items, relationObject);
                } else {
                    // Any other field type passes the raw stored string through unchanged.
                    items.put(structureField.getName(), items, line.getValue());
                }
            }
        }
        item.put("items", item, items);
        Scriptable relationProperties = context.newObject(scope);
        // count comes from the relation that led to this document, so the same document reached
        // through different relations can show different counts.
        relationProperties.put("count", relationProperties, documentRelation.getCount());
        item.put("relationProperties", item, relationProperties);
        // Each document gets its own relations object, which builds parents and children only when
        // a script reads them.
        item.put("relations", item, new RelationsScriptableObject(this, context, scope, document));
        array.put(index, array, item);
    }

    /**
     * Fills relations with one property per relation in which document is the detail, named after
     * the structure relation. Each property holds {submissions: [...]}, with the master document
     * repeated once per master relation of that structure relation and each copy carrying that
     * relation's count. A later relation with the same structure relation name replaces an earlier
     * one.
     */
    static void putRelations(FormulaScriptEvaluator evaluator, Scriptable relations, Document document, org.mozilla.javascript.Context context, Scriptable scope) {
        Objects.requireNonNull(evaluator);
        for (DocumentRelation documentRelation : DocumentRelationDAO.getInstance().findByDetail(document.getId())) {
            Document masterDocument = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getMasterDocumentId());
            StructureRelation structureRelation = StructureRelationDAO.getInstance().findByPrimaryKey(documentRelation.getStructureRelationId());
            // Lists every relation from this master under the same structure relation, including
            // the one being visited, so a master with three such details appears three times.
            List<DocumentRelation> masterRelations = DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(masterDocument.getId(), structureRelation.getId());
            Scriptable submissions = context.newArray(scope, 0);
            int index = 0;
            for (DocumentRelation masterRelation : masterRelations) {
                evaluator.putDocumentItem(submissions, masterDocument, index, masterRelation, context, scope);
                index++;
            }
            Scriptable relation = context.newObject(scope);
            relation.put("submissions", relation, submissions);
            relations.put(structureRelation.getName(), relations, relation);
        }
    }

    /**
     * Returns "" on any exception; fieldType is the field type used to format the result.
     */
    Object calculate(Document document, SimpleArrayMap<String, AtomicReference<DocumentField>> fields, String fieldType, DAAFormulaProperties formulaProperties) {
        String result;
        // Elapsed time is measured only for the debug log.
        long startTime = SystemClock.elapsedRealtime();
        result = "";
        try {
            // enter binds a Rhino context to the current thread, and the exit in the finally block
            // pairs with it even when evaluation throws.
            org.mozilla.javascript.Context jsContext = org.mozilla.javascript.Context.enter();
            // Level -1 runs Rhino in interpreted mode, which Android needs because it cannot load
            // generated JVM bytecode.
            jsContext.setOptimizationLevel(-1);
            // A new scope is created on each call, so no script state carries over between
            // calculations.
            ScriptableObject scope = jsContext.initSafeStandardObjects();
            FormulaServices formulaServices = new FormulaServices(formulaProperties);
            DocumentFieldsScriptableObject items = new DocumentFieldsScriptableObject(this, fields, jsContext, scope, false);
            DocumentFieldsScriptableObject previousItems = new DocumentFieldsScriptableObject(this, fields, jsContext, scope, true);
            // The argument order here must match the parameter list of f in the script text.
            result = evaluateScript(jsContext, scope, items, previousItems, new DocumentInfoScriptableObject(this, document.getDocumentInfo()), new RelationsScriptableObject(this, jsContext, scope, document), formulaServices, fieldType);
            Timber.d("JSFormula result: " + result + " (in " + (SystemClock.elapsedRealtime() - startTime) + " ms)");
            return result;
        } catch (Exception e) {
            Timber.d(e);
            // Any failure, including one while building the arguments, yields an empty string.
            return "";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private String evaluateScript(org.mozilla.javascript.Context context, Scriptable scope, Scriptable items, Scriptable previousItems, Scriptable metadata, Scriptable relations, FormulaServices formulaServices, String fieldType) {
        Object[] args = {items, previousItems, metadata, relations, formulaServices};
        String result = "";
        Timber.i("JSFormula: %s", this.script);
        try {
            Function function = context.compileFunction(scope, this.script, "sourcename", 1, null);
            // f is called with the scope as both its scope and its this, and formatJSResult shapes
            // the raw return value for fieldType.
            result = FormulaFunctionsKt.formatJSResult(function.call(context, scope, scope, args), fieldType);
            return result;
        } catch (Exception e) {
            // Compile or runtime errors in the formula are logged and give an empty string.
            Timber.i(e);
            return result;
        }
    }
}
