/*
 * Handles a value change in a structure field wrapper on the autofill screen. The new value is
 * first stored as that field's prefill value. When the source field is dependent, every structure
 * field whose dependent-field id equals the source id is located, along with each wrapper in the
 * activity that shows it. Each such wrapper is cleared and given a root list id derived from the
 * new value.
 */
package com.elvotia.core.settings;

import android.text.TextUtils;

import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperListener;

public final class DependentFieldListener implements StructureFieldWrapperListener
{
    public final AutofillActivity activity;
    public final StructureField sourceField;

    public DependentFieldListener(AutofillActivity activity, StructureField sourceField)
    {
        this.activity = activity;
        this.sourceField = sourceField;
    }

    @Override
    public void onValueChanged(StructureFieldWrapper wrapper, Object newValue)
    {
        // The cast assumes the changed value is a String or null; the prefill is updated whether
        // or not the field has dependents.
        wrapper.getStructureField().setPrefillValue((String) newValue);
        if (sourceField.isDependent())
        {
            // Reset every field depending on this one and point it at the newly selected list
            for (StructureField field : activity.structureFields)
            {
                if (field.getDependentFieldId() != null && field.getDependentFieldId().equals(sourceField.getId()))
                {
                    for (StructureFieldWrapper dependentWrapper : activity.fieldWrappers)
                    {
                        if (dependentWrapper.getStructureField().getId().equals(field.getId()))
                        {
                            // Setting -1 before the value is cleared means a null newValue leaves
                            // the dependent wrapper at -1 rather than at its old list.
                            dependentWrapper.setRootListId(-1L);
                            dependentWrapper.setValue(null);
                            if (newValue != null)
                            {
                                String value = newValue.toString();
                                // An empty selection sets the root list id to null; the continue
                                // moves on to the next wrapper.
                                if (TextUtils.isEmpty(value))
                                {
                                    dependentWrapper.setRootListId(null);
                                    continue;
                                }
                                // For a comma-separated value, the second part is the list id, so
                                // "3,42" gives 42. Non-numeric parts make parseLong throw out of
                                // this listener.
                                if (value.contains(","))
                                {
                                    dependentWrapper.setRootListId(Long.parseLong(value.split(",")[1]));
                                    continue;
                                }
                                dependentWrapper.setRootListId(Long.parseLong(value));
                            }
                        }
                    }
                }
            }
        }
    }
}
