/*
 * Checks the persistence layer against data served by a local server started from a seed file.
 * setUp points the data repository and the API singleton at that server, then sets the device id,
 * vertical and connected user that a logged-in session needs. Each test fetches remote objects,
 * stores them through the DAO singletons or the Koin-provided UserDao, and queries them back. In
 * the structure test the order matters: structures are stored before tasks, whose documents refer
 * to structure 10. tearDown stops the server, and setUp starts a new one for every test.
 */
package com.elvotia.core.data.dao;

import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.air.api.models.DAATask;
import com.elvotia.air.api.models.DAAUser;
import com.elvotia.core.api.ElvotiaV3WS;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.data.model.User;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.standalone.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The DAOs the app rests on: server data stored through them in the device and session databases, then queried back. */
@RunWith(RobolectricTestRunner.class)
public class BaseDAOTest {
    private StubServer server;
    /**
     * A new client comes with each test instance; it is used only for structures and lists.
     */
    private final ElvotiaV3WS ws = new ElvotiaV3WS();

    @Before
    public void setUp() throws Exception {
        // Port 0 together with the URL read back from server.url() keeps the test from depending
        // on a fixed port.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        ApiDataRepository.INSTANCE.setPlatformUrl(server.url());
        // The API singleton is cleared and given credentials before getVertical below goes through
        // it.
        ElvotiaApi.INSTANCE.clean().setCredentials("user@example.com", "password");
        // Logged in: a device id, a vertical and a connected user open the device database
        Settings settings = Settings.getInstance();
        settings.setDeviceId("device-test");
        // blockingGet waits for the reply, so the settings are complete before any test body runs.
        settings.setVerticalMetier(ElvotiaApi.INSTANCE.getVertical("field").blockingGet());
        settings.setConnectedUser(1L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void structuresListsDocumentsAndTasks() throws Exception {
        // The same remote structure is stored twice: first forced to version 2, then as served.
        // The top-level query must return a single entry at version 3, while
        // findByIdAndVersion(10, 2) still finds the older row. So both versions are kept, and the
        // top-level list holds only the latest.
        RemoteStructure remote = ws.getStructure("field", 10L, 3);
        Structure older = new Structure(remote);
        older.setVersion(2);
        StructureDAO.getInstance().createOrUpdate(older);
        StructureDAO.getInstance().createOrUpdate(new Structure(remote));
        List<Structure> topLevel = StructureDAO.getInstance().findTopLevelStructures();
        assertEquals(1, topLevel.size());
        assertEquals(3, topLevel.get(0).getVersion());
        assertEquals("Inspection", StructureDAO.getInstance().findByIdAndVersion(10L, 2).getName());

        // The return value is dropped and ListItemDAO is read next, so this relies on getList
        // storing the items of list 100 itself.
        ws.getList("field", 100L, null);
        List<String> captions = new ArrayList<>();
        for (ListItem item : ListItemDAO.getInstance().getDirectChildren(100L)) captions.add(item.getCaption());
        // The children come back in the order the server lists them.
        assertEquals(Arrays.asList("OK", "To check", "Broken"), captions);

        // A task from the server brings its submission (or a copy of its model) as the task's document
        long now = System.currentTimeMillis() / 1000;
        // The window runs from 7 × 86400 = 604800 seconds before now to the same after, in epoch
        // seconds, with offset 0.
        List<DAATask> daaTasks = ElvotiaApi.INSTANCE.getTasks("field", now - 7 * 86400, now + 7 * 86400, 0).blockingGet().getTasks();
        for (DAATask daaTask : daaTasks) {
            Task task = TaskDAO.getInstance().create(new Task(daaTask));
            // Creating a task also creates its document, which is found by task id and must point
            // at structure 10.
            assertEquals(Long.valueOf(10L), DocumentDAO.getInstance().findByTaskId(task.getId()).getStructureId());
        }
        assertEquals(daaTasks.size(), TaskDAO.getInstance().getAllTasks().size());
        // Every seeded task counts as not completed.
        assertEquals(daaTasks.size(), TaskDAO.getInstance().countNonCompletedTasks());
        Document assigned = DocumentDAO.getInstance().findByUuid("3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01");
        // The seeded assigned submission keeps the structure version it was sent with, 3.
        assertEquals(3, assigned.getStructureVersion());

        // A full broadcast resync first clears the broadcast submissions on the device, and only those
        Document broadcast = new Document();
        broadcast.setStructureId(10L);
        broadcast.setStructureVersion(3);
        broadcast.setStatus(Document.DocumentStatusEnum.BROADCAST);
        // Created directly as a BROADCAST document, next to the assigned one stored above.
        DocumentDAO.getInstance().create(broadcast);
        DocumentDAO.getInstance().deleteAllBroadcastSubmissions();
        assertNull(DocumentDAO.getInstance().findByPrimaryKey(broadcast.getId()));
        // The assigned document survives the purge, found again by its uuid with the same id.
        assertEquals(assigned.getId(), DocumentDAO.getInstance().findByUuid(assigned.getUuid()).getId());
    }

    @Test
    public void sessionUsers() {
        // Users live in the session database, reached through the Koin-provided UserDao rather
        // than a getInstance singleton.
        UserDao userDao = KoinJavaComponent.get(UserDao.class);
        for (DAAUser daaUser : ElvotiaApi.INSTANCE.getUsers("field", 0).blockingGet().getUsers()) {
            userDao.insertOrUpdate(new User(daaUser));
        }
        // The seed serves three users.
        assertEquals(3, userDao.loadAll().size());
        assertEquals("Petit", userDao.getFromIds("3").get(0).getLastName());
        // A user field holding several users stores their ids comma-separated
        List<String> picked = new ArrayList<>();
        for (User user : userDao.getFromIds("3,2")) picked.add(user.getLastName());
        // The ids "3,2" give Bernard before Petit. Bernard is id 2 (see getFromId), so the result
        // does not follow the order of the id string.
        assertEquals(Arrays.asList("Bernard", "Petit"), picked);
        assertEquals("Bernard", userDao.getFromId(2L).getLastName());
        // An unknown id gives null rather than an exception.
        assertNull(userDao.getFromId(99L));
    }
}
