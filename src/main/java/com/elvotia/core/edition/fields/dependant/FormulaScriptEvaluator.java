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

/**
 * Wraps a formula body in a JavaScript function and runs it with Rhino. The function receives the
 * document's fields, metadata, relations and services.
 */
final class FormulaScriptEvaluator {
    private String script;

    FormulaScriptEvaluator(String str, Context context) {
        // The formula text becomes the function body, so it needs a return statement to produce a
        // result. These parameter names are what scripts see. The Context argument is not used.
        this.script = "function f(items, previousItems, metadata, relations, services) {\n" + str + "\n}";
    }

    /**
     * Builds one document as {id, items, relationProperties, relations} and stores it at index i
     * of scriptable.
     */
    private void putDocumentItem(Scriptable scriptable, Document document, int i, DocumentRelation documentRelation, org.mozilla.javascript.Context context, Scriptable scriptable2) {
        Scriptable newObject = context.newObject(scriptable2);
        newObject.put("id", newObject, (Object) document.getUuid());
        List<Line> findByDocumentId = LineDAO.getInstance().findByDocumentId(document.getId());
        Scriptable newObject2 = context.newObject(scriptable2);
        for (Line line : findByDocumentId) {
            StructureField findByPrimaryKey = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
            if (findByPrimaryKey.isBooleanType()) {
                newObject2.put(findByPrimaryKey.getName(), newObject2, (Object) DAConstants.TRI_STATE_BOOLEAN.get(line.getValue()));
            } else if (findByPrimaryKey.isNumberType() || findByPrimaryKey.isDurationType()) {
                // Null or unparseable numbers become 0. Percent-masked values are scaled, for
                // example a stored "25" becomes 0.25.
                double d = 0.0d;
                try {
                    double parseDouble = Double.parseDouble(line.getValue());
                    if ("percent".equals(findByPrimaryKey.getFormatMask())) {
                        parseDouble /= 100.0d;
                    }
                    d = parseDouble;
                } catch (Exception unused) {
                }
                newObject2.put(findByPrimaryKey.getName(), newObject2, (Object) Double.valueOf(d));
            } else if (findByPrimaryKey.isLocationType()) {
                // A parse failure leaves this property unset instead of dropping the whole item.
                try {
                    LocationModel fromJson = LocationModel.fromJson(new JSONObject(line.getValue()));
                    if (fromJson != null) {
                        newObject2.put(findByPrimaryKey.getName(), newObject2, fromJson.getScriptable());
                    }
                } catch (JSONException e) {
                    Timber.w(e, "JSONException while putLocationScriptable", new Object[0]);
                } catch (NullPointerException e2) {
                    Timber.w(e2, "NullPointerException while putLocationScriptable", new Object[0]);
                }
            } else if (findByPrimaryKey.isListMultipleType() || findByPrimaryKey.isListSingleType()) {
                if (line.getValue() != null) {
                    // Stored lists look like "[12,34]". "[12, 34]" gives " 34", which fails to
                    // parse and is skipped. The array length is fixed at split.length, so each
                    // skipped entry leaves an undefined slot at the end.
                    String[] split = line.getValue().replace("[", "").replace("]", "").split(",");
                    Scriptable newArray = context.newArray(newObject2, split.length);
                    int i2 = 0;
                    for (String str : split) {
                        try {
                            ListItem findByPrimaryKey2 = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(str));
                            Scriptable newObject3 = context.newObject(scriptable2);
                            newObject3.put("id", newObject3, (Object) findByPrimaryKey2.getId());
                            newObject3.put("external_id", newObject3, (Object) findByPrimaryKey2.getExternalId());
                            newObject3.put("caption", newObject3, (Object) findByPrimaryKey2.getCaption());
                            newArray.put(i2, newArray, (Object) newObject3);
                            i2++;
                        } catch (NumberFormatException e3) {
                            Timber.i(e3);
                        }
                    }
                    newObject2.put(findByPrimaryKey.getName(), newObject2, (Object) newArray);
                }
            } else {
                if (findByPrimaryKey.isDateTimeType() || findByPrimaryKey.isDateType()) {
                    long timestamp;
                    try {
                        // Stored milliseconds become seconds, for example 1500000 becomes 1500.
                        // Null or unparseable values become 0.
                        timestamp = Long.parseLong(line.getValue()) / 1000;
                    } catch (NumberFormatException unused2) {
                        timestamp = 0;
                    }
                    newObject2.put(findByPrimaryKey.getName(), newObject2, (Object) Long.valueOf(timestamp));
                } else if (findByPrimaryKey.isRelationship()) {
                    // Becomes {submissions: [...]}, with one entry per related detail document. i3
                    // advances only for documents found, so missing ones leave no gaps.
                    int i3 = 0;
                    Scriptable newObject4 = context.newObject(scriptable2);
                    Scriptable newArray2 = context.newArray(scriptable2, 0);
                    for (StructureRelation structureRelation : StructureRelationDAO.getInstance().getByMasterAndName(findByPrimaryKey.getStructureId(), findByPrimaryKey.getStructureVersion(), findByPrimaryKey.getName())) {
                        for (DocumentRelation documentRelation2 : DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(line.getDocumentId(), structureRelation.getId())) {
                            Document findByPrimaryKey3 = DocumentDAO.getInstance().findByPrimaryKey(documentRelation2.getDetailDocumentId());
                            if (findByPrimaryKey3 != null) {
                                // Each nested item gets its own RelationsScriptableObject,
                                // resolved only when read. The depth therefore follows what the
                                // script accesses.
                                putDocumentItem(newArray2, findByPrimaryKey3, i3, documentRelation2, context, scriptable2);
                                i3++;
                            }
                        }
                    }
                    newObject4.put("submissions", newObject4, (Object) newArray2);
                    newObject2.put(findByPrimaryKey.getName(), newObject2, (Object) newObject4);
                } else {
                    newObject2.put(findByPrimaryKey.getName(), newObject2, (Object) line.getValue());
                }
            }
        }
        newObject.put("items", newObject, (Object) newObject2);
        Scriptable newObject5 = context.newObject(scriptable2);
        // The count comes from the relation row passed in, not from the document.
        newObject5.put("count", newObject5, (Object) documentRelation.getCount());
        newObject.put("relationProperties", newObject, (Object) newObject5);
        newObject.put("relations", newObject, (Object) new RelationsScriptableObject(this, context, scriptable2, document));
        scriptable.put(i, scriptable, (Object) newObject);
    }

    /**
     * Adds one property per relation in which document is the detail, named after the structure
     * relation. Each submissions entry is built from the master document, paired with one of the
     * master's relation rows for that structure relation. When two relations share a name, the
     * later one overwrites the earlier.
     */
    static void putRelations(FormulaScriptEvaluator formulaScriptEvaluator, Scriptable scriptable, Document document, org.mozilla.javascript.Context context, Scriptable scriptable2) {
        Objects.requireNonNull(formulaScriptEvaluator);
        for (DocumentRelation documentRelation : DocumentRelationDAO.getInstance().findByDetail(document.getId())) {
            Document findByPrimaryKey = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getMasterDocumentId());
            StructureRelation findByPrimaryKey2 = StructureRelationDAO.getInstance().findByPrimaryKey(documentRelation.getStructureRelationId());
            List<DocumentRelation> findByMasterAndStructureRelation = DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(findByPrimaryKey.getId(), findByPrimaryKey2.getId());
            Scriptable newArray = context.newArray(scriptable2, 0);
            int i = 0;
            for (DocumentRelation documentRelation2 : findByMasterAndStructureRelation) {
                formulaScriptEvaluator.putDocumentItem(newArray, findByPrimaryKey, i, documentRelation2, context, scriptable2);
                i++;
            }
            Scriptable newObject = context.newObject(scriptable2);
            newObject.put("submissions", newObject, (Object) newArray);
            scriptable.put(findByPrimaryKey2.getName(), scriptable, (Object) newObject);
        }
    }

    /**
     * Returns "" on any exception; str is the field type used to format the result.
     */
    Object calculate(Document document, SimpleArrayMap<String, AtomicReference<DocumentField>> simpleArrayMap, String str, DAAFormulaProperties dAAFormulaProperties) {
        String str2;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        str2 = "";
        try {
            org.mozilla.javascript.Context enter = org.mozilla.javascript.Context.enter();
            // -1 selects Rhino's interpreted mode, which does not generate JVM bytecode.
            enter.setOptimizationLevel(-1);
            ScriptableObject initSafeStandardObjects = enter.initSafeStandardObjects();
            FormulaServices formulaServices = new FormulaServices(dAAFormulaProperties);
            // Both wrap the same field map. The first, untyped (false), becomes items; the second,
            // typed (true), becomes previousItems.
            DocumentFieldsScriptableObject documentFieldsScriptableObject = new DocumentFieldsScriptableObject(this, simpleArrayMap, enter, initSafeStandardObjects, false);
            DocumentFieldsScriptableObject documentFieldsScriptableObject2 = new DocumentFieldsScriptableObject(this, simpleArrayMap, enter, initSafeStandardObjects, true);
            str2 = evaluateScript(enter, initSafeStandardObjects, documentFieldsScriptableObject, documentFieldsScriptableObject2, new DocumentInfoScriptableObject(this, document.getDocumentInfo()), new RelationsScriptableObject(this, enter, initSafeStandardObjects, document), formulaServices, str);
            Timber.d("JSFormula result: " + str2 + " (in " + (SystemClock.elapsedRealtime() - elapsedRealtime) + " ms)", new Object[0]);
            return str2;
        } catch (Exception e) {
            Timber.d(e);
            return "";
        } finally {
            // enter binds a Context to the current thread, so exit must run on every path,
            // including failures.
            org.mozilla.javascript.Context.exit();
        }
    }

    private String evaluateScript(org.mozilla.javascript.Context context, Scriptable scriptable, Scriptable scriptable2, Scriptable scriptable3, Scriptable scriptable4, Scriptable scriptable5, FormulaServices formulaServices, String str) {
        // Must stay in the same order as the wrapper's parameters: items, previousItems, metadata,
        // relations, services.
        Object[] objArr = {scriptable2, scriptable3, scriptable4, scriptable5, formulaServices};
        String str2 = "";
        Timber.i("JSFormula: %s", this.script);
        try {
            Function compileFunction = context.compileFunction(scriptable, this.script, "sourcename", 1, null);
            str2 = FormulaFunctionsKt.formatJSResult(compileFunction.call(context, scriptable, scriptable, objArr), str);
            return str2;
        } catch (Exception e) {
            Timber.i(e);
            return str2;
        }
    }
}
