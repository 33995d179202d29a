/*
 * Runs one re-sync through its error branches and then checks the changes it pulls in. The stub
 * server is stopped so the first attempt offers Retry. A second server is then started on the same
 * port with a seed that changes the password and some data. Retry then leads to "Log in", and
 * entering the new password lets the sync finish to home. The final assertions read the changed
 * structure version, the deleted list item and the edited submission line from the local DAOs.
 */
package com.elvotia.core.login.startup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.sync.DCSyncActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

import static com.elvotia.air.testing.LoggedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync error branches and delta sync, in one re-sync (DCSyncActivity): server down → "Retry"; the server comes back
 * with the user's password changed and some data changed → INVALID_GRANT → "Log in" → password dialog → the sync goes
 * home with the new password and picks up the changed structure, deleted list item and updated broadcast submission.
 */
@RunWith(RobolectricTestRunner.class)
public class DCSyncFragmentTest {
    /**
     * UUID of the seed submission at index 1, which is edited below and then looked up in the
     * local documents.
     */
    private static final String BROADCAST = "7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02";
    private LoggedInApp app;
    /**
     * The server holding the edited seed; it stays null if the test stops before starting it,
     * which is why tearDown checks for null.
     */
    private StubServer changed;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        if (changed != null) changed.stop();
        app.stop();
    }

    @Test
    public void errorsThenNewPasswordSyncsServerChanges() throws Exception {
        // The port is kept so that the replacement server answers at the address the app already
        // uses.
        int port = app.server().port();
        app.server().stop();

        Activity sync = Robolectric.buildActivity(DCSyncActivity.class).setup().get();
        // With the server down, the sync ends in a snackbar offering Retry.
        Button retry = snackAction(sync, "Retry");

        // Server side changes, one second after the first sync: password, structure 10 version 4, unused item 103 deleted, broadcast updated.
        Thread.sleep(1100);
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        seed.getJSONArray("users").getJSONObject(0).put("_password", "changed");
        seed.getJSONArray("structures").getJSONObject(0).put("version", 4).put("updated_at", "now");
        seed.getJSONArray("lists").getJSONObject(3).put("deleted_at", "now").put("updated_at", "now");
        JSONObject broadcast = seed.getJSONArray("submissions").getJSONObject(1).put("updated_at", "now").put("data_updated_at", "now");
        broadcast.getJSONObject("items").put("eq_name", "Main pump P-02");
        seed.getJSONObject("files").getJSONObject("layer-sites").put("path", Paths.get("stubs/server/files/sites.geojson").toAbsolutePath());
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The edited seed is served on the old port, so the app reaches it without any settings
        // change.
        changed = StubServer.start(port, file);

        // Retrying now reaches the server, which refuses the old password, so the snackbar offers
        // "Log in".
        retry.performClick();
        snackAction(sync, "Log in").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_ask_for_password_edit_text)).setText("changed");
        // The dialog's positive button resumes the sync with the new password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(sync::isFinishing, "sync to home");
        assertEquals(DCHomeActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        // The new password is written into the device account.
        assertEquals("changed", AccountManager.get(sync).getPassword(AccountManager.get(sync).getAccountsByType("elvotia.com.daxiumair")[0]));
        assertTrue(((TextView) sync.findViewById(R.id.fragment_sync_text)).getText().length() > 0);

        // Version 4 of structure 10 is the edited structure version.
        assertEquals(4, StructureDAO.getInstance().getMaxVersion(10L));
        assertTrue(ListItemDAO.getInstance().findAllForRoot(100L).stream().noneMatch(item -> item.getId() == 103L));
        Document broadcastDoc = DocumentDAO.getInstance().findByUuid(BROADCAST);
        // The edited equipment name must appear on one of the lines of the broadcast document.
        assertTrue(LineDAO.getInstance().findByDocumentId(broadcastDoc.getId()).stream().anyMatch(line -> "Main pump P-02".equals(line.getValue())));
    }

    /** Waits for the sync's snackbar with the given action. */
    private static Button snackAction(Activity activity, String action) throws InterruptedException {
        Button[] found = new Button[1];
        waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), action)) != null, "snackbar " + action);
        return found[0];
    }

    /**
     * Depth-first search for a shown Button whose text exactly equals the given text;
     * contentEquals compares the CharSequence without converting it first. It returns null when
     * nothing matches.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
