package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.text.TextUtils;

import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.document.DocumentField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperListener;
import com.elvotia.core.edition.fields.dependant.FormulaFieldView;

import java.util.List;

/**
 * Reacts to a value change in a grid row's structure field. It recomputes every formula field and
 * pushes the new value into the list item values. It then resets the fields that depend on the
 * changed field, and reruns all conditions when the field is conditional. The three lists hold the
 * row's formula, structure and dependent document fields; they are untyped and cast when used.
 */
class StructureValueChangeListener implements StructureFieldWrapperListener {

	final GridDocumentAdapter adapter;
	final List formulaFields;
	final List structureFields;
	final List dependentFields;

	StructureValueChangeListener(GridDocumentAdapter adapter, List formulaFields, List structureFields, List dependentFields) {
		this.adapter = adapter;
		this.formulaFields = formulaFields;
		this.structureFields = structureFields;
		this.dependentFields = dependentFields;
	}

	@Override
	public void onValueChanged(StructureFieldWrapper sfWrapper, Object value) {
		final StructureField structureField = sfWrapper.getStructureField();

		final List<DocumentField> fields = (List<DocumentField>) formulaFields;

		// update formula fields
		for (DocumentField documentField : fields) {
			// Each formula field's wrapper must be a FormulaFieldView, or the cast throws.
			final FormulaFieldView formulaFieldWrapper = (FormulaFieldView) documentField.getSfWrapper();
			formulaFieldWrapper.updateFormulaValue();
		}


		adapter.updateListItemValues((List<DocumentField>) structureFields, sfWrapper, value);
		if (structureField.isDependent()) {
			final List<DocumentField> dependentDocField = (List<DocumentField>) dependentFields;
			for (DocumentField documentField : dependentDocField) {

				if (documentField.getSfWrapper().getStructureField().getDependentFieldId() != null &&
						documentField.getSfWrapper().getStructureField().getDependentFieldId().equals(structureField.getId())) {

					// Each matching dependent field is cleared first, together with its line and
					// its list item value. Its own dependents are then cleared through the
					// adapter.
					documentField.getSfWrapper().setRootListId(-1L);
					documentField.getSfWrapper().setValue(null);
					documentField.getLine().setValue(null);
					adapter.updateListItemValues((List<DocumentField>) structureFields, documentField.getSfWrapper(), null);
					adapter.clearDependentFields(documentField.getSfWrapper(), (List<DocumentField>) dependentFields);

					// The root list id then follows the new value. A null value keeps -1, and an
					// empty string sets null. "12,34" takes the second comma-separated part, 34,
					// and "7" becomes 7. Text that cannot be parsed throws NumberFormatException.
					if (value != null) {
						String stringValue = value.toString();
						if (TextUtils.isEmpty(stringValue)) {
							documentField.getSfWrapper().setRootListId(null);
						} else if(stringValue.contains(",")){
							documentField.getSfWrapper().setRootListId(Long.parseLong(stringValue.split(",")[1]));
						}
						else {
							documentField.getSfWrapper().setRootListId(Long.parseLong(stringValue));
						}
					}

				}

			}
		}
		if (structureField.isConditional()) {
			GridDocumentAdapter.runAllConditions(adapter);
		}
	}
}
