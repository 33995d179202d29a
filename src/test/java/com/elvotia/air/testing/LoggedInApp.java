package com.elvotia.air.testing;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import com.elvotia.air.api.models.DAACustomAppData;
import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.core.data.AppDataRepository;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.login.DCLoginStateViewModel;
import com.elvotia.core.login.DCLoginViewModel;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.sync.SyncViewModel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import timber.log.Timber;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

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
        endProcess();
    }

    /**
     * Robolectric keeps static state from one test to the next (in one JVM), where Android would start a new process.
     * Runs after every test (ProcessReset; stop() runs it too): drops the log trees planted by this test's application,
     * closes and deletes its databases, forgets the settings and the view model factory (both keep this test's
     * application), and points the DAO singletons (which keep the
     * application that first used them) at whichever application is current, so the next test starts empty.
     */
    public static void endProcess() {
        if (BaseApplication.getInstance() == null || BaseApplication.getInstance() == ended) return;
        ended = BaseApplication.getInstance();
        // Lets this test's late background work (image downloads, callbacks) end first.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Timber.uprootAll();
        PictbaseDB.getInstance().close();
        try {
            for (String name : new String[] {"userDb", "userHelper"}) {
                Field field = PictbaseDB.class.getDeclaredField(name);
                field.setAccessible(true);
                Object handle = field.get(PictbaseDB.getInstance());
                if (handle != null) handle.getClass().getMethod("close").invoke(handle);
                field.set(PictbaseDB.getInstance(), null);
            }
            Field settings = Settings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
            Field viewModelFactory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            viewModelFactory.setAccessible(true);
            viewModelFactory.set(null, null);

            Field application = BaseDAO.class.getDeclaredField("application");
            application.setAccessible(true);
            Path classes = Paths.get("target/classes");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(classes.resolve("com/elvotia"))) {
                files = walk.filter(f -> f.toString().endsWith("DAO.class")).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = classes.relativize(file).toString().replace('/', '.').replace(".class", "");
                Class<?> type = Class.forName(name, true, LoggedInApp.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && BaseDAO.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        Object dao = field.get(null);
                        if (dao != null) application.set(dao, CURRENT_APPLICATION);
                    }
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        if (ended != null) {
            for (String database : ended.databaseList()) ended.deleteDatabase(database);
        }
    }

    /** The application of the test that ended: its late background work finds no database (as its process is gone). */
    private static BaseApplication ended;

    /** What the DAOs ask their application for, answered by the current test's application. */
    private static final BaseApplication CURRENT_APPLICATION = new BaseApplication() {
        @Override
        public SQLiteDatabase getDb() {
            return BaseApplication.getInstance() == ended ? null : BaseApplication.getInstance().getDb();
        }

        @Override
        public SQLiteDatabase getUserDb() {
            return BaseApplication.getInstance() == ended ? null : BaseApplication.getInstance().getUserDb();
        }
    };

    /** Starts the server, logs the seed user in (no pass code) and runs the initial sync; throws if a step fails. */
    public static LoggedInApp start() throws Exception {
        return start("");
    }

    /** As start(), the user being stored as secured by the given pass code ("keep me signed in") unless it is empty. */
    public static LoggedInApp start(String passCode) throws Exception {
        return start(passCode, Paths.get("stubs/server/seed.json"));
    }

    /** As start(passCode), the server seeded from the given file (the first vertical and custom app are picked). */
    public static LoggedInApp start(String passCode, Path seed) throws Exception {
        StubServer server = StubServer.start(0, seed);
        Application app = RuntimeEnvironment.getApplication();
        AppDataRepository.INSTANCE.createRegion("Stub server", server.url(), () -> Unit.INSTANCE);
        AppDataRepository.INSTANCE.selectRegion(server.url(), () -> Unit.INSTANCE);

        DCLoginStateViewModel state = new DCLoginStateViewModel();
        state.setCredentials(EMAIL, PASSWORD);
        state.setHasPassCode(!passCode.isEmpty());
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
        sync.sync(passCode, () -> { result.set("home"); return Unit.INSTANCE; },
                error -> { result.set(error); return Unit.INSTANCE; },
                apps -> { result.set(new IllegalStateException("asked for an app: " + apps)); return Unit.INSTANCE; });
        await(result, "initial sync");
        state.reset();
        return new LoggedInApp(server);
    }

    /**
     * The host's part for queued work: a validated network (WorkManager's CONNECTED constraint asks for one) and a
     * WorkManager of this test's application (WorkManager.initialize keeps the first test's instance).
     */
    public static void onlineWithWorkManager() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build()));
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
