/*
 * Checks that the grid buttons and enter-adds-new-line checkboxes keep the stored setting equal to
 * the checked state. Each checkbox's row is clicked twice, and the shown state is compared with
 * what Settings reads back.
 */
package com.elvotia.core.settings;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The "Grid buttons" and "Enter key adds a new line" checkboxes store what they show, click after click. */
@RunWith(RobolectricTestRunner.class)
public class InvertSettingClickListenerTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Clicks the row with the matching title twice, so both a change and a change back go through
     * the listener. Returns the preference for the comparison. Throws when no title matches, and
     * the cast fails if the row is not a checkbox.
     */
    private static CheckBoxPreference clickTwice(SettingsActivity activity, int title) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && activity.getString(title).equals(((Preference) item).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                shadowOf(list).performItemClick(i);
                return (CheckBoxPreference) item;
            }
        }
        throw new AssertionError("no preference " + activity.getString(title));
    }

    @Test
    public void checkboxesStoreWhatTheyShow() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        Settings settings = Settings.getInstance();
        CheckBoxPreference gridButtons = clickTwice(activity, R.string.settingsGridButtonsTitle);
        // The test compares shown against stored, not against a fixed value, so it holds whatever
        // the start value was.
        assertEquals(gridButtons.isChecked(), settings.areGridModeAddRemoveButtonsEnabled());
        CheckBoxPreference enterNewLine = clickTwice(activity, R.string.settingsEnterIsNewLine);
        assertEquals(enterNewLine.isChecked(), settings.isEnterNewLine());
    }
}
