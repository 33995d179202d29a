/*
 * Checks that launching the first screen while a user is still logged in lands directly on
 * DCHomeActivity.
 */
package com.elvotia.core.login.startup;

import android.app.Activity;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.customisation.DCHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** With a user still connected, the launcher's login screen goes straight to home. */
@RunWith(RobolectricTestRunner.class)
public class DCLoginOrDemoFragmentTest {

    @Test
    public void loggedInUserGoesStraightToHome() throws Exception {
        LoggedInApp app = LoggedInApp.start();
        Activity activity = FirstScreen.launch();
        assertEquals(DCHomeActivity.class, activity.getClass());
        // There is no tearDown in this class, so the stub server is stopped at the end of the
        // test.
        app.server().stop();
    }
}
