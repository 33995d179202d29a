/*
 * Checks under Robolectric that the application built for the test run has done its startup work:
 * it is the DAApplication singleton, reports its account type, has created the update channel, has
 * opened the user database and has registered runtime receivers, and SWITCH_TO_HOME then starts
 * the home activity.
 */
package com.elvotia.air;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.customisation.DCHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application starts its services: account type, update channel, user database, home route and the runtime receivers. */
@RunWith(RobolectricTestRunner.class)
public class DAApplicationTest {

    @Test
    public void applicationBootstrapsItsServices() {
        // Robolectric builds the application the manifest declares; the cast fails at once if that
        // is not a BaseApplication.
        BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
        assertTrue(application instanceof DAApplication);
        assertSame(application, BaseApplication.getInstance());
        assertEquals("elvotia.com.daxiumair", BaseApplication.getAccountType());
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("update_channel_id"));
        assertTrue(application.getUserDb().isOpen());
        // Receivers registered in code are found by the broadcast they match, so an empty list
        // means none was registered.
        assertFalse(shadowOf(application).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertFalse(shadowOf(application).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());

        CustomActions.SWITCH_TO_HOME.perform(application, true);
        // The shadow records the started activity instead of launching it, so the next one is the
        // intent perform sent.
        Intent home = shadowOf(application).getNextStartedActivity();
        assertEquals(DCHomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
