/*
 * Starts a formula recalculation for its field view each time the attached view is clicked,
 * creating a fresh FormulaRecalcTask per click because an AsyncTask can execute only once.
 */
package com.elvotia.core.edition.fields.dependant;

import android.view.View;

import java.util.Objects;

public final class FormulaRecalcClickListener implements View.OnClickListener {
    public final FormulaFieldView formulaView;

    public FormulaRecalcClickListener(FormulaFieldView formulaFieldView) {
        this.formulaView = formulaFieldView;
    }

    @Override
    public final void onClick(View view) {
        FormulaFieldView formulaFieldView = this.formulaView;
        Objects.requireNonNull(formulaFieldView);
        new FormulaRecalcTask(formulaFieldView).execute(new Void[0]);
    }
}
