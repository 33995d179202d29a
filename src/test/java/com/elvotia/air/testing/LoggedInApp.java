package com.elvotia.air.testing;

import android.app.Application;

import com.elvotia.air.api.models.DAACustomAppData;
import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.core.data.AppDataRepository;
import com.elvotia.core.login.DCLoginStateViewModel;
import com.elvotia.core.login.DCLoginViewModel;
import com.elvotia.core.sync.SyncViewModel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import stubserver.StubServer;

/**
 * Shared fixture: starts the stub server, adds it as a region (the login screen's "advanced" region), logs the
 * seed user in and runs the initial full sync through the login screen's own view models, so a test starts
 * from a logged-in, synced app (DCHomeActivity reachable, DB filled). Call start() in @Before, stop() in @After.
 */
public final class LoggedInApp {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "password";

    private final StubServer server;

    private LoggedInApp(StubServer server) {
        this.server = server;
    }

    public StubServer server() {
        return server;
    }

    public void stop() {
        server.stop();
    }

    /** Starts the server, logs the seed user in (no pass code) and runs the initial sync; throws if a step fails. */
    public static LoggedInApp start() throws Exception {
        StubServer server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        Application app = RuntimeEnvironment.getApplication();
        AppDataRepository.INSTANCE.createRegion("Stub server", server.url(), () -> Unit.INSTANCE);
        AppDataRepository.INSTANCE.selectRegion(server.url(), () -> Unit.INSTANCE);

        DCLoginStateViewModel state = new DCLoginStateViewModel();
        state.setCredentials(EMAIL, PASSWORD);
        state.setHasPassCode(false);
        DCLoginViewModel login = new DCLoginViewModel(app);
        login.setLoginStateViewModel(state);

        AtomicReference<Object> result = new AtomicReference<>();
        login.initLogin(verticals -> { result.set(verticals); return Unit.INSTANCE; },
                error -> { result.set(error); return Unit.INSTANCE; });
        DAAVertical vertical = ((List<DAAVertical>) await(result, "verticals")).get(0);
        login.onLoginSuccess();

        login.selectVertical(vertical);
        login.getApps(vertical, apps -> { result.set(apps); return Unit.INSTANCE; },
                error -> { result.set(error); return Unit.INSTANCE; });
        DAACustomAppData customApp = ((List<DAACustomAppData>) await(result, "custom apps")).get(0);
        login.selectCustomApp(customApp);
        login.registerUser();

        SyncViewModel sync = new SyncViewModel(app);
        sync.sync("", () -> { result.set("home"); return Unit.INSTANCE; },
                error -> { result.set(error); return Unit.INSTANCE; },
                apps -> { result.set(new IllegalStateException("asked for an app: " + apps)); return Unit.INSTANCE; });
        await(result, "initial sync");
        state.reset();
        return new LoggedInApp(server);
    }

    /** Idles the main looper until the condition holds, up to 20 s. */
    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static Object await(AtomicReference<Object> result, String what) throws Exception {
        waitFor(() -> result.get() != null, what);
        Object value = result.getAndSet(null);
        if (value instanceof Throwable) throw new AssertionError(what + " failed", (Throwable) value);
        return value;
    }
}
