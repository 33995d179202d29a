/*
 * Runs the API client against a StubServer seeded from stubs/server/seed.json, started before each
 * test on a free port and stopped after it. The main test goes through the token life cycle in
 * order. A wrong password is mapped to invalid_grant. Correct credentials give verticals and a
 * stored refresh token. A submission written through ElvotiaV3WS is read back through ElvotiaApi.
 * A re-init with the stored token then still reads the user. The other two tests check that
 * submission dates convert between Date milliseconds and JSON seconds.
 */
package com.elvotia.air.api;

import com.elvotia.air.api.models.DAAError;
import com.elvotia.air.api.models.DAAOAuthErrorValue;
import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.core.api.ElvotiaV3WS;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.settings.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** API token: invalid_grant on a wrong password; password grant on the first 401, reads and writes with it, refresh at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ElvotiaApiTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.url() reports the chosen one, so the
        // platform URL can only be set after start.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        ApiDataRepository.INSTANCE.setPlatformUrl(server.url());
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so data written by one test is gone for the next.
        server.stop();
    }

    @Test
    public void passwordGrantThenReadWriteThenRefreshAtNextStart() throws Exception {
        // A connected local user, so the app's onTokenRefresh has somewhere to keep the refresh token
        LocalUser user = new LocalUser();
        user.setEmail("user@example.com");
        // create returns the stored user; its id is used both to mark the connected user and to
        // read the refresh token back later.
        user = LocalUserDAO.getInstance().create(user);
        Settings.getInstance().setConnectedUser(user.getId());

        // A mistyped password: the grant's invalid_grant is the error the app maps
        ElvotiaApi.INSTANCE.clean().setCredentials("user@example.com", "wrong");
        try {
            ElvotiaApi.INSTANCE.getVerticals().blockingGet();
            fail("a wrong password must not give verticals");
        } catch (RuntimeException e) {
            DAAError error = ElvotiaApi.INSTANCE.fromThrowableToError(e);
            assertEquals(DAAOAuthErrorValue.INVALID_GRANT, error.getMessageCode());
            assertEquals("Invalid username and password combination", error.getMessage());
        }

        // Login: no token, credentials set, the first call's 401 runs the password grant
        ElvotiaApi.INSTANCE.clean().setCredentials("user@example.com", "password");
        List<DAAVertical> verticals = ElvotiaApi.INSTANCE.getVerticals().blockingGet();
        assertEquals("field", verticals.get(0).getShortName());
        assertEquals("Field App", ElvotiaApi.INSTANCE.getCustomApps("field").blockingGet().getApps().get(0).getName());
        // Read from the DAO, not from memory: a non-empty value shows the token reached the local
        // user's stored record.
        String refresh = LocalUserDAO.getInstance().findByPrimaryKey(user.getId()).getRefreshToken();
        assertNotEquals("", refresh);

        // Write through the legacy client (same OkHttp client and token), read back through Retrofit;
        // the structure comes with "triggers": null, as for a form without triggers
        structureOnServer(10L).put("triggers", null);
        ElvotiaV3WS ws = new ElvotiaV3WS();
        RemoteStructure structure = ws.getStructure("field", 10L, 3);
        Submission submission = new Submission();
        submission.setId(UUID.randomUUID().toString());
        submission.setStructureId(10L);
        submission.setStructureVersion(3);
        Date now = new Date();
        submission.setCreatedAt(now);
        submission.setUpdatedAt(now);
        submission.setDataCreatedAt(now);
        submission.setDataUpdatedAt(now);
        submission.setItems(Collections.singletonMap("site_name", "Depot South"));
        // The upload's result only has to be non-null; the stored content is checked by reading it
        // back below.
        assertNotNull(ws.uploadSubmission("field", submission, structure, true));
        // Reads by the id set on the submission before upload, through the Retrofit client rather
        // than the legacy one.
        DAASubmission stored = ElvotiaApi.INSTANCE.getSubmission("field", submission.getId()).blockingGet();
        assertEquals("Depot South", stored.getItems().getMap().get("site_name"));

        // Next start: the app inits with the stored refresh token in both slots; the 401 runs the refresh grant
        ElvotiaApi.INSTANCE.clean().init(BaseApplication.getInstance(), server.url(), DAConstants.USER_AGENT,
                ApiDataRepository.INSTANCE.getToken(), false, true);
        // getMe returning the seed user's first name shows the re-initialised client can still
        // authenticate.
        assertEquals("Alex", ElvotiaApi.INSTANCE.getMe().blockingGet().getUser().getFirstName());
    }

    @Test
    public void syncUpSendsRecordAndDataDatesUnderTheirOwnKeys() {
        // Dates are set in milliseconds and toJson writes seconds: 1000000000 ms becomes 1000000
        // and 4000000000 ms becomes 4000000.
        Submission submission = new Submission();
        submission.setCreatedAt(new Date(1000000000L));
        submission.setUpdatedAt(new Date(2000000000L));
        // The L suffix is needed here because 3000000000 and 4000000000 exceed the int range.
        submission.setDataCreatedAt(new Date(3000000000L));
        submission.setDataUpdatedAt(new Date(4000000000L));
        JSONObject json = submission.toJson(new RemoteStructure());
        assertEquals(1000000L, json.optLong("created_at"));
        // 4000000 can only come from dataUpdatedAt; updatedAt would give 2000000, so this checks
        // that the keys are not swapped.
        assertEquals(4000000L, json.optLong("data_updated_at"));
    }

    @Test
    public void submissionFromApiModelReadsSeconds() throws Exception {
        DAASubmission daaSubmission = DAAConstants.INSTANCE.getMoshi().adapter(DAASubmission.class)
                .fromJson("{\"id\":\"3f1c2a10\",\"structure_id\":10,\"structure_version\":3,\"submission_number\":1,\"created_at\":1700000000}");
        // Reading the other way, 1700000000 seconds times 1000 gives 1700000000000 ms.
        assertEquals(1700000000000L, new Submission(daaSubmission).getCreatedAt().getTime());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> structureOnServer(long id) throws Exception {
        // Reaches the server's private api field and its structures list by reflection, so this
        // breaks if either field is renamed.
        Field apiField = server.getClass().getDeclaredField("api");
        apiField.setAccessible(true);
        Object api = apiField.get(server);
        Field field = api.getClass().getDeclaredField("structures");
        field.setAccessible(true);
        for (Map<String, Object> structure : (List<Map<String, Object>>) field.get(api)) {
            // The id is compared through Number.longValue, since the seed's JSON number may be
            // decoded as any Number type.
            if (((Number) structure.get("id")).longValue() == id) return structure;
        }
        // An AssertionError fails the test when the seed has no structure with that id.
        throw new AssertionError("no structure " + id);
    }
}
