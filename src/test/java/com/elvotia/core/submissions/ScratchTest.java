package com.elvotia.core.submissions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.air.api.models.DAACustomAppData;
import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.air.start.FirstScreen;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.login.DCLoginStateViewModel;
import com.elvotia.core.login.DCLoginViewModel;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.sync.SyncViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    StubServer server;

    @After public void stop() { if (server != null) server.stop(); }

    public static void login(String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiDataRepository.INSTANCE.setPlatformUrl(url);
        DCLoginStateViewModel.DCLoginState.setUsername("user@example.com");
        DCLoginStateViewModel.DCLoginState.setPassword("password");
        DCLoginStateViewModel.DCLoginState.setHasPassCode(false);
        List<DAAVertical> verticals = ElvotiaApi.INSTANCE.setCredentials("user@example.com", "password").getVerticals().blockingGet();
        DCLoginViewModel vm = new DCLoginViewModel(app);
        vm.selectVertical(verticals.get(0));
        List<DAACustomAppData> apps = ElvotiaApi.INSTANCE.getCustomApps(verticals.get(0).getShortName()).blockingGet().getApps();
        vm.selectCustomApp(apps.get(0));
        vm.registerUser();
        SyncViewModel sync = new SyncViewModel(app);
        AtomicReference<Object> done = new AtomicReference<>();
        sync.sync("", () -> { done.set("ok"); return kotlin.Unit.INSTANCE; }, e -> { done.set(e); return kotlin.Unit.INSTANCE; }, a -> { done.set(a); return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 400 && done.get() == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        if (done.get() instanceof Throwable) throw new RuntimeException((Throwable) done.get());
        System.out.println("SYNC: " + done.get());
    }

    @Test public void explore() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        login(server.url());
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.database.Cursor c = com.elvotia.core.data.PictbaseDB.getInstance().getDB().rawQuery("select d._id, d.uuid, d.status, d.isLocal, d.structure_id, d.structure_version, d.task_id, d.type, s.version, s.top_level, s.start_task_field, s.end_task_field from documents d left join structures s on s._id = d.structure_id", null);
        while (c.moveToNext()) { StringBuilder b = new StringBuilder("DOC"); for (int i = 0; i < c.getColumnCount(); i++) b.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i)); System.out.println(b); }
        c = com.elvotia.core.data.PictbaseDB.getInstance().getDB().rawQuery("select * from tasks", null);
        while (c.moveToNext()) { StringBuilder b = new StringBuilder("TASK"); for (int i = 0; i < c.getColumnCount(); i++) b.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i)); System.out.println(b); }
        c = com.elvotia.core.data.dao.DocumentDAO.getInstance().findTopLevelSubmissionsCursor(null, "isLocal = 1"); System.out.println("TOPLEVEL " + c.getCount());
        System.out.println("PREFS " + Settings.getInstance().getStatusFilterPref() + " " + Settings.getInstance().getStructureFilterPref());
        Activity a = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        System.out.println("TEXTS:\n" + FirstScreen.texts(a.getWindow().getDecorView(), new StringBuilder()));
    }
}
