/*
 * Starts NFCAdminActivity with a plain intent; the parameters array is ignored and no result is
 * requested.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.settings.nfc.NFCAdminActivity;

public final class OpenNfcAdminAction implements IAction {
    public static final OpenNfcAdminAction instance = new OpenNfcAdminAction();

    private OpenNfcAdminAction() {
    }

    /**
     * Open NFC tag edition activity.
     */
    @Override
    public void perform(Context context, Object[] parameters) {
        Intent i = new Intent(context, NFCAdminActivity.class);
        context.startActivity(i);
    }
}
