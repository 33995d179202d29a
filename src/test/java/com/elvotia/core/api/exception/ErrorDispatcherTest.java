/*
 * Checks that an error dispatched from a background thread shows on the activity in front and is
 * not shown again after that activity is recreated. Settings are filled before the activity is
 * built, the error is sent on a separate thread that is joined, and the main looper is idled so
 * posted UI work runs before the view texts are read.
 */
package com.elvotia.core.api.exception;

import android.app.Activity;

import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.air.api.models.DAAVerticalSettings;
import com.elvotia.air.start.FirstScreen;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.DocsToCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.standalone.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A background task's error reaches the screen in front as a snackbar, once: a recreated screen does not show it again. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDispatcherTest {

    /**
     * Collects the text of the whole view tree under the activity's decor view through
     * FirstScreen.texts.
     */
    private static String texts(Activity activity) {
        return FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    @Test
    public void errorShownOnceOnTheActivityInFront() throws Exception {
        Settings settings = Settings.getInstance();
        settings.setDeviceId("device-test");
        settings.setVerticalMetier(new DAAVertical("Field Services", "", "field", true, new DAAVerticalSettings("", "", "", "")));
        settings.setConnectedUser(1L);
        ActivityController<DocsToCheckActivity> controller = Robolectric.buildActivity(DocsToCheckActivity.class).setup();

        // The error is dispatched off the main thread through the ErrorDispatcher that Koin
        // provides; join makes sure it was sent before the looper is idled.
        Thread task = new Thread(() -> KoinJavaComponent.get(ErrorDispatcher.class).dispatchError("The file is too big to upload."));
        task.start();
        task.join();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(controller.get()), texts(controller.get()).contains("The file is too big to upload."));

        // After recreation the new activity instance must not show the same message again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(texts(controller.get()).contains("The file is too big to upload."));
    }
}
