/*
 * Checks one run of the data migrations against three seeded rows. A SYNCED document with a zero
 * sent time becomes SAVED and loses its saved-on-server flag. A SYNCED document with a real sent
 * time keeps its status. A structure field typed "undefined" is deleted. The settings singleton
 * gets a device id, vertical and connected user before any DAO call, and every check rereads rows
 * through the DAOs after the run.
 */
package com.elvotia.core.services;

import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.air.api.models.DAAVerticalSettings;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UTCDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Data migrations run at every start: never-sent SYNCED submissions go back to SAVED, "undefined" fields are dropped. */
@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

    @Test
    public void recoversUnsentSubmissionsAndDropsUndefinedFields() {
        // Settings are filled before the first DAO call, and the test keeps that order.
        Settings settings = Settings.getInstance();
        settings.setDeviceId("device-test");
        settings.setVerticalMetier(new DAAVertical("Field Services", "", "field", true, new DAAVerticalSettings("", "", "", "")));
        settings.setConnectedUser(1L);

        Document unsent = new Document();
        unsent.setStructureId(10L);
        unsent.setStructureVersion(3);
        unsent.setStatus(Document.DocumentStatusEnum.SYNCED);
        // A sent time of zero is what marks this SYNCED document as never sent, so the migration
        // must move it back.
        unsent.setSentAt(new UTCDate(0L));
        // Setting the flag to true means the later assertFalse proves the migration cleared it,
        // rather than seeing a default false.
        unsent.setSavedOnServer(true);
        DocumentDAO.getInstance().create(unsent);
        Document sent = new Document();
        sent.setStructureId(10L);
        sent.setStructureVersion(3);
        sent.setStatus(Document.DocumentStatusEnum.SYNCED);
        // A nonzero sent time makes this the control document, which must stay SYNCED.
        sent.setSentAt(new UTCDate(1700000000000L));
        DocumentDAO.getInstance().create(sent);
        StructureField undefined = new StructureField();
        undefined.setStructureId(10L);
        undefined.setName("gone");
        // Only the type matters to the migration here; the name just makes the row easy to find.
        undefined.setType("undefined");
        StructureFieldDAO.getInstance().create(undefined);

        // Runs the migrations directly and synchronously, so the checks below can read the results
        // at once.
        Migrations.INSTANCE.run();

        // Reloads by uuid so the status and flag come from the DAO after the run, not from the
        // object built above.
        Document recovered = DocumentDAO.getInstance().findByUuid(unsent.getUuid());
        assertEquals(Document.DocumentStatusEnum.SAVED, recovered.getStatus());
        assertFalse(recovered.isSavedOnServer());
        assertEquals(Document.DocumentStatusEnum.SYNCED, DocumentDAO.getInstance().findByUuid(sent.getUuid()).getStatus());
        // An empty result means every field of type "undefined" is gone, not just this one.
        assertTrue(StructureFieldDAO.getInstance().findAllByField("type", "undefined", "").isEmpty());
    }
}
