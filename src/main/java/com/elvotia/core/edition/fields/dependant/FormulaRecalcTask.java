/*
 * Recalculates a formula field off the UI thread and writes any new result back to the view and
 * its stored line. onPreExecute marks the view as calculating, and doInBackground evaluates the
 * formula with the view's document, parameter fields, type and properties. onPostExecute then
 * applies a changed result, saves the line and clears the flag.
 */
package com.elvotia.core.edition.fields.dependant;

import android.os.AsyncTask;

import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Line;

class FormulaRecalcTask extends AsyncTask<Void, Void, Object> {
    final FormulaFieldView formulaView;

    FormulaRecalcTask(FormulaFieldView formulaFieldView) {
        super();
        this.formulaView = formulaFieldView;
    }

    @Override
    protected Object doInBackground(Void[] params) {
        Object result = this.formulaView.formula.calculate(this.formulaView.document, this.formulaView.paramFields, this.formulaView.fieldType, this.formulaView.formulaProperties);
        if (!result.equals(this.formulaView.getValue())) {
            this.formulaView.notifyFieldValueChanged();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!result.equals(this.formulaView.getValue())) {
            this.formulaView.setValue(result);
            this.formulaView.notifyValueChanged();
            FormulaFieldView formulaFieldView = this.formulaView;
            Line line = formulaFieldView.getLine();
            if (line != null) {
                line.setValue(formulaFieldView.getValue());
            }
            LineDAO.getInstance().update(line);
        }
        // Cleared whether or not the value changed, so an unchanged result still ends the
        // calculating state.
        FormulaFieldView.setCalculationOngoing(this.formulaView, false);
    }

    @Override
    protected void onPreExecute() {
        FormulaFieldView.setCalculationOngoing(this.formulaView, true);
    }
}
