/*
 * Adapts a Kotlin no-argument callback so that calling it runs the storage permission check on the
 * held custom screen activity and returns Unit.
 */
package com.elvotia.core.customisation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CustomScreenCallback implements Function0<Unit> {

    public final CustomScreenActivity activity;

    public CustomScreenCallback(CustomScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        StoragePermissionHelper.checkStoragePermission(activity);
        return Unit.INSTANCE;
    }
}
