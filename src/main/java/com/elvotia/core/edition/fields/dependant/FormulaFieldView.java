package com.elvotia.core.edition.fields.dependant;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvotia.air.api.models.DAAFormulaProperties;
import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.document.DocumentField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Specific structure field wrapper based on {@link StructureFieldWrapper}
 * used for 'FORMULA' field, that have advanced functionality specific
 * to them
 *
 */
public final class FormulaFieldView extends StructureFieldWrapper {

	/** Formula evaluator. */
	FormulaScriptEvaluator formula = null;

	String fieldType;

	DAAFormulaProperties formulaProperties;

	/** Map of fieldName <-> DocumentFields used by this formula. */
	SimpleArrayMap<String, AtomicReference<DocumentField>> paramFields = new SimpleArrayMap<>();

	private static final String JSON_VALUE = "value";

	private static final String JSON_FIELDS = "fields";

	/**
	 * Field names that the formula depends on
	 */
	private final List<String> requiredFields = new ArrayList<>();

	private boolean autoRefresh;

	private boolean oneTimeCalculation;

	private String formulaValue;

	/**
	 * Button used if oneTimeCalculation is disabled
	 */
	private IconButton calculateButton;

	/** Is a calculation currently ongoing ? */
	private boolean calculationOngoing = false;

	/**
	 * Document
	 */
	Document document;

	private StructureFieldWrapper innerWrapper;

	/**
	 * The no-argument instance serves as a factory through createStructureFieldWrapper. It has no
	 * inner wrapper.
	 */
	public FormulaFieldView() {
	}

	/**
	 * Create a new FormulaField instance so we can add it to the
	 * fields list of the form
	 *
	 * @param context
	 * 		current context
	 * @param structureField
	 * 		structure field associated to this formula
	 * @param isForDetailsSubmission
	 * 		field is display on details creation or not
	 * @param document
	 * 		parent document
	 */
	private FormulaFieldView(final Context context, StructureField structureField,
		final ViewGroup container, final boolean isForDetailsSubmission, Document document) {
		super(context, structureField, container, isForDetailsSubmission);
		// Only a non-empty formula value is parsed and evaluated below. innerWrapper, which getValue,
		// setValue and getLayoutId dereference, is built for an empty one too.
		this.document = document;
		if (!TextUtils.isEmpty(structureField.getFormulaValue())) {
			this.autoRefresh = structureField.isAutoRefresh();
			this.oneTimeCalculation = structureField.isOneTimeCalculation();
			this.formulaValue = null;
			// The stored formula is either JSON with optional "value" and "fields" keys or the raw
			// script text.
			try {
				// is the formula stored as JSON
				JSONObject json = new JSONObject(structureField.getFormulaValue());

				// isNull is true for both a missing key and JSON null, so either leaves
				// formulaValue null.
				if (!json.isNull(JSON_VALUE)) {
					this.formulaValue = json.getString(JSON_VALUE);
				}
				// load fields list
				if (!json.isNull(JSON_FIELDS)) {
					final JSONArray fields = json.getJSONArray(JSON_FIELDS);
					for (int i = 0; i < fields.length(); i++) {
						this.requiredFields.add(fields.getString(i));
					}
				}
			}
			catch (JSONException e) {
				// not JSON, simply use content
				this.formulaValue = structureField.getFormulaValue();
				// A failure after parsing also ends up here, such as "fields" not being an array.
				// The whole raw text then replaces any "value" already read, and fields added so
				// far stay in requiredFields.
				Timber.d(e);
			}
			// createFormula does nothing for null, so formula stays null when the JSON has no
			// "value".
			createFormula(this.formulaValue);
		}
		StructureField tempStructureField = new StructureField();
		tempStructureField.copyFormulaValues(structureField);
		// The computed value is shown as a string field when no formula field type is set.
		String type = "string";
		if (structureField.getFormulaFieldType() != null) {
			type = structureField.getFormulaFieldType();
		}
		tempStructureField.setType(type);
		this.fieldType = type;

		this.formulaProperties = structureField.getFormulaProperties();
		// A separate wrapper of the result type renders the value. Value, label and layout are
		// delegated to it.
		this.innerWrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(this.context, tempStructureField, null, false, false, this.document, this.line);
		this.view = this.innerWrapper.getView();
		this.innerWrapper.setLine(getLine());
		// Forced read-only and disabled, so the computed value cannot be edited by hand.
		this.innerWrapper.setForceReadOnly(true);
		this.innerWrapper.enableDisableView(view, false);
		// The stored line value, or null when no line exists.
		String initialValue = this.line != null ? this.line.getValue() : null;
		this.innerWrapper.setValue(initialValue);
		ViewGroup fieldContent = (ViewGroup)innerWrapper.getView().findViewById(R.id.field_content);
		// The calculate button is added only when the inner layout has a field_content
		// container and there is a formula that is not one-time.
		if (fieldContent != null && !oneTimeCalculation && formula != null) {
			final LayoutInflater inflater = LayoutInflater.from(this.context);
			final LinearLayout button = (LinearLayout)inflater.inflate(R.layout.list_item_formula_button,
				fieldContent, false);
			calculateButton = (IconButton)button.findViewById(R.id.list_item_formula_calculate);
			calculateButton.setOnClickListener(new FormulaRecalcClickListener(this));
			fieldContent.addView(button);
		}
	}

	public boolean isCalculationOngoing() {
		return this.calculationOngoing;
	}

	@Override
	public String getOldValue() {
		// A formula field never reports a previous value.
		return null;
	}

	@Override
	public String getValue() {
		return this.innerWrapper.getValue();
	}

	@Override
	public void setValue(Object value) {
		this.innerWrapper.setValue(value);
	}

	@Override
	public String getLabel() {
		// The label is the computed value itself.
		return this.getValue();
	}

	@Override
	public void notifyValueChanged() {
		super.notifyValueChanged();
	}

	@Override
	public int getLayoutId(boolean isForDetailsSubmission) {
		return this.innerWrapper.getLayoutId(isForDetailsSubmission);
	}

	@Override
	protected int getHeaderLayoutId() {
		return R.layout.grid_header_formula;
	}

	/**
	 * Add a parameter and the corresponding DocumentField that must be used to pass the value to the formulaValue.
	 *
	 * @param field
	 * 		the {@link AtomicReference} containing the parameter field as a {@link DocumentField}.
	 * @param name
	 * 		the name of the parameter to pass to the formulaValue.
	 */
	public void addParamField(AtomicReference<DocumentField> field, final String name) {
		// A later call with the same name replaces the field stored earlier.
		this.paramFields.put(name, field);
	}

	/**
	 * Create the formula evaluator for this field
	 */
	private void createFormula(String script) {
		// create formula
		if (script != null) {
			// create formula future object
			this.formula = new FormulaScriptEvaluator(script, this.context);
		}
	}

	public List<String> getRequiredFields() {
		return this.requiredFields;
	}

	@Override
	public void beforePersist() {
		// Recalculation is started before persisting, under the same conditions as
		// updateFormulaValue.
		this.updateFormulaValue();
	}

	/**
	 * Update FormulaField value when auto refresh is enabled
	 */
	public void updateFormulaValue() {
		// launch recalculation if needed
		// if oneTimeCalculation and we already have a value do nothing
		if (this.autoRefresh && (!this.oneTimeCalculation || (this.getValue() == null || this.getValue().isEmpty()))) {
			// Reached only with autoRefresh on. A one-time calculation is rerun only while the
			// current value is null or empty.
			new FormulaRecalcTask(this).execute();
		}
	}

	/**
	 * Set calculation ongoing state
	 *
	 * @param calculationOngoing
	 * 		calculation ongoing
	 */
	static void setCalculationOngoing(FormulaFieldView view, boolean calculationOngoing) {
		view.calculationOngoing = calculationOngoing;
		if (null != view.calculateButton) {
			// The button is disabled while a calculation runs, so it cannot start a second one.
			view.calculateButton.setEnabled(!calculationOngoing);
		}
	}

	@Override
	public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
		ViewGroup container, boolean forForm, boolean forCreate, Document document, Line line) {
		FormulaFieldView wrapper = new FormulaFieldView(context, structureField, container, forForm, document);
		wrapper.line = line;
		if (wrapper.innerWrapper != null) {
			wrapper.innerWrapper.setLine(line);
			wrapper.innerWrapper.setValue(line != null ? line.getValue() : null);
		}
		return wrapper;
	}

	@Override
	public void enableDisableView(View view, boolean enable) {
		super.enableDisableView(view, enable);
		if (calculateButton != null) {
			// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
			// shift.
			calculateButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
