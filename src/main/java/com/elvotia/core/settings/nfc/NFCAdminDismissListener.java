/*
 * Clears the owning activity's waitingForTag flag whenever the dialog this listener is attached to
 * is dismissed, however it was closed.
 */
package com.elvotia.core.settings.nfc;

import android.content.DialogInterface;

class NFCAdminDismissListener implements DialogInterface.OnDismissListener {

            final NFCAdminActivity activity;

            NFCAdminDismissListener(NFCAdminActivity activity) {
                this.activity = activity;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.waitingForTag = false;
            }
        }
