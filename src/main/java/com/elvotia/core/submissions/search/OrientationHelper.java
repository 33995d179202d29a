package com.elvotia.core.submissions.search;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps an activity in its current orientation while a long task runs, so it is not recreated
 * meanwhile; the caller restores the sensor orientation afterwards.
 */
final class OrientationHelper {

    private OrientationHelper() {
    }

    static void lockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
