/*
 * Checks the app's start path under Robolectric. FirstScreen.launch follows the launch intent
 * through each activity that finishes and returns the one that stays, which must be
 * DCLoginActivity. The test then takes the fragment hosted in activity_launch_fragment and picks
 * the child it shows. That child must be the login-or-demo fragment, with "Log in" and "demo"
 * among the visible texts.
 */
package com.elvotia.air;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.core.login.DCLoginActivity;
import com.elvotia.core.login.startup.DCLoginOrDemoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher opens the login activity, which shows the login-or-demo choice. */
@RunWith(RobolectricTestRunner.class)
public class DALauncherActivityTest {

    @Test
    public void launcherLeadsToLoginOrDemo() throws Exception {
        Activity activity = FirstScreen.launch();

        assertEquals(DCLoginActivity.class, activity.getClass());
        Fragment host = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.activity_launch_fragment);
        // Uses the primary navigation fragment when one is set, otherwise the first child; get(0)
        // throws if the host has no child fragments.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment() != null
                ? host.getChildFragmentManager().getPrimaryNavigationFragment()
                : host.getChildFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof DCLoginOrDemoFragment);
        String texts = FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        // Passing the collected texts as the assertion message prints what the screen showed when
        // the check fails.
        assertTrue(texts, texts.contains("Log in") && texts.contains("demo"));
    }
}
