/*
 * Shows the result of a JavaScript formula as a read-only field and recomputes it on demand. The
 * constructor reads the field's formula definition, which is a JSON object with the script under
 * "value" and parameter names under "fields"; if the text is not JSON, the raw text is used as the
 * script. Other fields are attached through addParamField. updateValue, triggered by the calculate
 * button or by beforePersist, runs a background task that turns those fields into two JSON
 * objects, one of current values and one of line default values. It passes both to FormulaJS, then
 * writes the result back on the UI thread through setValue, which notifies listeners.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.R;
import elvotia.com.core.conditionjs.FormulaJS;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.ui.document.DocumentField;
import elvotia.com.core.util.GeoLocHelper;
import elvotia.com.core.ws.model.LocationModel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A formula field is output only: isInputField returns false and getOldValue returns null.
 */
public final class FormulaFieldView extends StructureFieldWrapper {

    /**
     * Parameter names read from the "fields" array of the formula JSON, kept in their order. The
     * list stays empty when the formula is not JSON or has no such array, and getRequiredFields
     * hands out this same list.
     */
    private final List<String> requiredFields = new ArrayList<>();

    /**
     * Fields whose values feed the formula. Each reference is read only when parameters are built,
     * so it must hold a field by the time updateValue runs; otherwise the calculation fails and
     * ends with an empty result.
     */
    private final List<AtomicReference<DocumentField>> paramFields = new ArrayList<>();

    /**
     * Stays null when the formula is empty, or when it is JSON without a "value" entry.
     */
    private FormulaJS formulaJs;
    private IconButton calculateButton;
    private TextView resultView;

    /**
     * Creates an instance with no view, from which createStructureFieldWrapper can still build
     * fully set up views.
     */
    FormulaFieldView() {
    }

    FormulaFieldView(final Context context, final StructureField field, final ViewGroup list, boolean isHeader) {
        super(context, field, list, isHeader);
        resultView = (TextView) getView().findViewById(R.id.list_item_formula_textview);
        // Without a formula nothing below runs, so calculateButton and formulaJs stay null;
        // enableDisableView checks the button for null before touching it.
        if (TextUtils.isEmpty(field.getFormulaValue())) {
            return;
        }

        String jsCode = null;

        try {
            // A formula such as {"value":"<script>","fields":["a","b"]} yields the script and two
            // required field names. Either key may be absent or null.
            final JSONObject json = new JSONObject(field.getFormulaValue());
            if (!json.isNull("value")) {
                jsCode = json.getString("value");
            }

            if (!json.isNull("fields")) {
                final JSONArray fieldNames = json.getJSONArray("fields");
                for (int i = 0; i < fieldNames.length(); i++) {
                    requiredFields.add(fieldNames.getString(i));
                }
            }
        } catch (final JSONException e) {
            //la formule n'est pas en json : on la prend telle quelle
            jsCode = field.getFormulaValue();
            // The parse error is still reported, even though the raw text is then used as the
            // script.
            DCExceptionManager.exception(e);
        }

        // The button is wired even when no script was found, so a tap still starts a calculation,
        // which then ends with an empty result.
        calculateButton = (IconButton) getView().findViewById(R.id.list_item_formula_calculate);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                updateValue();
            }
        });

        if (jsCode != null) {
            Timber.i(jsCode);
            formulaJs = new FormulaJS(jsCode);
        }
    }

    /**
     * Ajout d'un champs servant de parametre a la formule
     */
    public void addParamField(final AtomicReference<DocumentField> field) {
        // Fields are kept in call order and duplicates are not filtered. A later field with the
        // same name overwrites the earlier entry in the parameter JSON, since JSONObject.put
        // replaces existing keys.
        paramFields.add(field);
    }

    @Override
    public String getLabel() {
        return getValue();
    }

    @Override
    public String getValue() {
        // Reads the text last written by setValue, so it is empty until a calculation completes or
        // a value is set.
        return resultView.getText().toString();
    }

    @Override
    public String getOldValue() {
        return null;
    }

    @Override
    public void setValue(Object obj) {
        // Only a non-null value notifies listeners, while null just clears the text. A failed
        // calculation passes the empty string, which is not null, so it still notifies.
        if (obj != null) {
            if (isReadonly()) {
                // For a read-only field this passes false, which hides the calculate button.
                enableDisableView(getView(), !isReadonly());
            }
            notifyValueChanged();
            notifyFieldValueChanged();
        }
        String value = (obj != null ? String.valueOf(obj) : "");
        resultView.setText(value);
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        super.enableDisableView(view, enable);
        if (calculateButton != null) {
            if (enable) {
                calculateButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                calculateButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Retourne les champs servant de paranetre a la formule
     */
    public List<String> getRequiredFields() {
        return requiredFields;
    }

    /**
     * Met a jour la valeur du champs formule
     */
    public void updateValue() {
        // Fields built without a formula have no button and do not calculate.
        if (calculateButton == null) {
            return;
        }
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread. The DAO lookups and the script therefore run off the UI thread while the button
        // is disabled.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                calculateButton.setEnabled(false);
            }

            @Override
            protected String doInBackground(final Void[] params) {
                // Any exception, whether from a DAO lookup, a number that does not parse, or the
                // script itself, is reported and leaves this empty string as the result.
                String result = "";

                try {
                    final long t = SystemClock.elapsedRealtime();
                    // Current values go first and default values second.
                    result = formulaJs.getResult(buildSubmissionParams(), buildDefaultParams());
                    Timber.d("JSFormula result: " + result + " (in " + (SystemClock.elapsedRealtime() - t) + " ms)");
                } catch (final Exception e) {
                    DCExceptionManager.exception(e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(final String result) {
                setValue(result);
                calculateButton.setEnabled(true);
            }

        }.execute();
    }


    @Override
    protected int getLayoutId(boolean largeDisplay) {
        return R.layout.list_item_formula;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_formula;
    }

    @Override
    public boolean isInputField() {
        return false;
    }

    @Override
    public void beforePersist() {
        // The calculation is asynchronous, so the new result reaches the view and listeners after
        // this method returns, not before.
        updateValue();
    }

    /**
     * Builds the parameter object from each field's line default value. Empty defaults, the
     * literal text "null" and other formula fields are skipped. Types map much as in
     * buildSubmissionParams, with the differences noted below.
     */
    private JSONObject buildDefaultParams() throws DAOException, JSONException {
        final JSONObject params = new JSONObject();
        for (int i = 0; i < paramFields.size(); i++) {
            final AtomicReference<DocumentField> fieldRef = paramFields.get(i);
            final DocumentField docField = fieldRef.get();

            if (!TextUtils.isEmpty(docField.getLine().getDefaultValue()) && !"null".equals(docField.getLine().getDefaultValue()) && !docField.getStructureField().isFormulaType()) {
                if (docField.getStructureField().isListSingleType()) {
                    String id = docField.getLine().getDefaultValue();
                    // A stored default such as "[12]" becomes "12" before the lookup, and only a
                    // single id is handled.
                    id = id.replace("[", "").replace("]", "");
                    ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(id));

                    JSONObject obj = new JSONObject();
                    obj.put("id", item.getId());
                    obj.put("external_id", item.getExternalId());
                    final JSONArray arr = new JSONArray();
                    arr.put(obj);
                    params.put(docField.getSfWrapper().getStructureField().getName(), arr);
                } else if (docField.getStructureField().isNumberType() || docField.getStructureField().isDurationType()) {
                    // Mask "0.00" gives a double, "percent" gives a fraction, and any other mask
                    // gives an int. With another mask, "2.5" throws and the calculation ends
                    // empty.
                    if ("0.00".equals(docField.getSfWrapper().getStructureField().getFormatMask())) {
                        params.put(docField.getSfWrapper().getStructureField().getName(), Double.parseDouble(docField.getLine().getDefaultValue()));
                    } else if ("percent".equals(docField.getSfWrapper().getStructureField().getFormatMask())) {
                        double d = 0D;
                        try {
                            d = Double.parseDouble(docField.getLine().getDefaultValue());
                        } catch (NumberFormatException e) {
                            // On laisse 0
                        }
                        BigDecimal n = BigDecimal.valueOf(d);
                        BigDecimal div = BigDecimal.valueOf(100.0);
                        // A stored 15 becomes 15 / 100 = 0.15, rounded to the 7 significant digits
                        // of DECIMAL32. Text that does not parse counts as 0.
                        n = n.divide(div, MathContext.DECIMAL32);
                        params.put(docField.getSfWrapper().getStructureField().getName(), n);
                    } else {
                        params.put(docField.getSfWrapper().getStructureField().getName(), Integer.parseInt(docField.getLine().getDefaultValue()));
                    }
                } else if (docField.getStructureField().isBooleanType()) {
                    if (docField.getLine().getDefaultValue() != null) {
                        // Defaults mark a checked box with the text "true", while current values
                        // use "1".
                        boolean caseCoche = "true".equals(docField.getLine().getDefaultValue());
                        params.put(docField.getSfWrapper().getStructureField().getName(), caseCoche);
                    }
                } else if (docField.getStructureField().isDateTimeType() || docField.getStructureField().isDateType()) {
                    // Default dates are passed as stored, without the division by 1000 applied to
                    // current values.
                    params.put(docField.getSfWrapper().getStructureField().getName(), Long.parseLong(docField.getLine().getDefaultValue()));
                } else {
                    params.put(docField.getSfWrapper().getStructureField().getName(), docField.getLine().getDefaultValue());
                }
            }
        }
        return params;
    }

    /**
     * Builds the parameter object from the current value shown by each field's wrapper, keyed by
     * structure field name.
     */
    private JSONObject buildSubmissionParams() throws DAOException, JSONException {
        final JSONObject params = new JSONObject();
        for (int i = 0; i < paramFields.size(); i++) {
            final AtomicReference<DocumentField> fieldRef = paramFields.get(i);
            final DocumentField docField = fieldRef.get();

            // These types are skipped whether or not they hold a value.
            if (docField.getStructureField().isLogoType() || docField.getStructureField().isAttachedFile() || docField.getStructureField().isLabelType()
                    || docField.getStructureField().isImageType() || docField.getStructureField().isSignatureType()) {
                //parametre non supporte
                continue;
            }

            if (!TextUtils.isEmpty(docField.getSfWrapper().getValue())) {
                if (docField.getStructureField().isListMultipleType()) {
                    // A value such as "3,7" yields two items, each looked up by id and sent as an
                    // object with id, external_id and caption.
                    final String[] ids = docField.getSfWrapper().getValue().split(",");

                    final JSONArray arr = new JSONArray();
                    for (final String id : ids) {
                        ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(id));

                        JSONObject obj = new JSONObject();
                        obj.put("id", item.getId());
                        obj.put("external_id", item.getExternalId());
                        obj.put("caption", item.getCaption());
                        arr.put(obj);
                    }
                    params.put(docField.getSfWrapper().getStructureField().getName(), arr);
                } else if (docField.getStructureField().isListSingleType()) {
                    // A single choice is still wrapped in a one-element array, matching the
                    // multiple-choice shape.
                    final ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(docField.getSfWrapper().getValue()));
                    JSONObject obj = new JSONObject();
                    obj.put("id", item.getId());
                    obj.put("external_id", item.getExternalId());
                    obj.put("caption", item.getCaption());
                    final JSONArray arr = new JSONArray();
                    arr.put(obj);
                    params.put(docField.getSfWrapper().getStructureField().getName(), arr);
                } else if (docField.getStructureField().isNumberType() || docField.getStructureField().isDurationType()) {
                    if ("0.00".equals(docField.getSfWrapper().getStructureField().getFormatMask())) {
                        params.put(docField.getSfWrapper().getStructureField().getName(), Double.parseDouble(docField.getSfWrapper().getValue()));
                    } else if ("percent".equals(docField.getSfWrapper().getStructureField().getFormatMask())) {
                        double d = 0D;
                        try {
                            d = Double.parseDouble(docField.getSfWrapper().getValue());
                        } catch (NumberFormatException e) {
                            // On laisse 0
                        }
                        BigDecimal n = BigDecimal.valueOf(d);
                        BigDecimal div = BigDecimal.valueOf(100.0);
                        n = n.divide(div, MathContext.DECIMAL32);
                        params.put(docField.getSfWrapper().getStructureField().getName(), n);
                    } else {
                        params.put(docField.getSfWrapper().getStructureField().getName(), Integer.parseInt(docField.getSfWrapper().getValue()));
                    }
                } else if (docField.getStructureField().isBooleanType()) {
                    if (docField.getSfWrapper().getValue() != null) {
                        // Here a checked box is the text "1", and any other value, such as "0",
                        // gives false.
                        boolean caseCoche = "1".equals(docField.getSfWrapper().getValue());
                        params.put(docField.getSfWrapper().getStructureField().getName(), caseCoche);
                    }
                } else if (docField.getStructureField().isLocationType()) {
                    String gpsData = docField.getSfWrapper().getValue();
                    // If the text cannot be turned into a location, the parameter is left out
                    // entirely.
                    final LocationModel locationModel = GeoLocHelper.getLocationModel(context, gpsData);
                    if (locationModel != null) {
                        params.put(docField.getSfWrapper().getStructureField().getName(), locationModel.getJson());
                    }
                } else if (docField.getStructureField().isDateTimeType() || docField.getStructureField().isDateType()) {
                    //millisecondes converties en secondes
                    params.put(docField.getSfWrapper().getStructureField().getName(), Long.parseLong(docField.getSfWrapper().getValue()) / 1000);
                } else {
                    params.put(docField.getSfWrapper().getStructureField().getName(), docField.getSfWrapper().getValue());
                }
            } else if (docField.getStructureField().isRelationship()) {
                // Reached only when the field's own value is empty. Related submissions are
                // collected for every structure relation that matches this field's name in the
                // field's structure and version.
                final JSONArray submissionsArray = new JSONArray();
                for (StructureRelation structureRelation : StructureRelationDAO.getInstance().getByMasterAndName(docField.getStructureField().getStructureId(), docField.getStructureField().getStructureVersion(), docField.getStructureField().getName())) {
                    // Relations are looked up by the document that owns this field's line.
                    for (DocumentRelation documentRelation : DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(docField.getLine().getDocumentId(), structureRelation.getId())) {
                        // Each submission is sent as its UUID, its lines converted by
                        // convertLineValue and keyed by field name, and the relation count.
                        JSONObject submissionJson = new JSONObject();
                        Document submission = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());
                        submissionJson.put("id", submission.getUuid());

                        JSONObject jsonItems = new JSONObject();
                        for (Line line : LineDAO.getInstance().findByDocumentId(submission.getId())) {
                            StructureField field = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
                            Object value = convertLineValue(field, line);
                            jsonItems.put(field.getName(), value);
                        }
                        submissionJson.put("items", jsonItems);

                        JSONObject relationProperties = new JSONObject();
                        relationProperties.put("count", documentRelation.getCount());
                        submissionJson.put("relationProperties", relationProperties);

                        submissionsArray.put(submissionJson);
                    }
                }
                JSONObject relationJson = new JSONObject();
                // A relationship with no related documents still yields {"submissions":[]}.
                relationJson.put("submissions", submissionsArray);
                params.put(docField.getSfWrapper().getStructureField().getName(), relationJson);
            }
        }
        return params;
    }

    /**
     * Converts one line of a related submission. Unlike the other builders, a missing number or
     * date becomes 0 instead of being skipped, and dates stay in milliseconds. Only the plain date
     * type is converted, so date-time lines pass as text.
     */
    private Object convertLineValue(StructureField field, Line line) throws JSONException {
        Object value = null;

        if (field.isBooleanType()) {
            // Any text other than "1", including null, gives false.
            value = "1".equals(line.getValue());
        } else if (field.isNumberType() || field.isDurationType()) {
            if ("0.00".equals(field.getFormatMask())) {
                value = line.getValue() != null ? Double.parseDouble(line.getValue()) : 0;
            } else if ("percent".equals(field.getFormatMask())) {
                double d = 0D;
                try {
                    if (line.getValue() != null) {
                        d = Double.parseDouble(line.getValue());
                    }
                } catch (NumberFormatException e) {
                    // On laisse 0
                }
                BigDecimal n = BigDecimal.valueOf(d);
                BigDecimal div = BigDecimal.valueOf(100.0);
                n = n.divide(div, MathContext.DECIMAL32);
                value = n;
            } else {
                value = line.getValue() != null ? Integer.parseInt(line.getValue()) : 0;
            }
        } else if (field.isDateType()) {
            value = line.getValue() != null ? Long.parseLong(line.getValue()) : 0;
        } else if (field.isListSingleType()) {
            // The line value is parsed as a single item id and wrapped in a one-element array with
            // id, external_id and caption.
            final ListItem item = ListItemDAO.getInstance().findByPrimaryKey(Long.parseLong(line.getValue()));
            JSONObject obj = new JSONObject();
            obj.put("id", item.getId());
            obj.put("external_id", item.getExternalId());
            obj.put("caption", item.getCaption());

            final JSONArray arr = new JSONArray();
            arr.put(obj);

            value = arr;
        } else {
            value = line.getValue();
        }

        return value;
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField field, final ViewGroup list, final boolean isHeader, boolean isMainListField, Document document, Line line) {
        // Builds a new view from the context, field, list and header flag. The document, line and
        // main-list flag are not used here.
        return new FormulaFieldView(context, field, list, isHeader);
    }

}
