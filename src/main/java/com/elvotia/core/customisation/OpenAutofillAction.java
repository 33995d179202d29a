/*
 * Starts AutofillActivity from the given context with a plain intent. The parameters array is
 * ignored and no result is requested back.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.settings.AutofillActivity;

public final class OpenAutofillAction implements IAction {
    public static final OpenAutofillAction instance = new OpenAutofillAction();

    private OpenAutofillAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        Intent i = new Intent(context, AutofillActivity.class);
        context.startActivity(i);
    }
}
