/*
 * Adapts a Kotlin no-argument callback so that calling it runs the openAppSettings extension on
 * the held custom screen activity and returns Unit.
 */
package com.elvotia.core.customisation;

import com.elvotia.core.common.extensions.ActivityKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenAppSettingsCallback implements Function0<Unit> {

    public final CustomScreenActivity activity;

    public OpenAppSettingsCallback(CustomScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        ActivityKt.openAppSettings(activity);
        return Unit.INSTANCE;
    }
}
