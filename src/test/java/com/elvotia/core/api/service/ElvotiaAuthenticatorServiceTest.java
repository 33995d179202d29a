/*
 * Checks that the package manager resolves exactly one authenticator service in the app's own
 * package, that the service binds, and that getAccount builds accounts of the expected type.
 */
package com.elvotia.core.api.service;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The system finds the app's account authenticator service, which binds the authenticator of the app's accounts. */
@RunWith(RobolectricTestRunner.class)
public class ElvotiaAuthenticatorServiceTest {

    @Test
    public void authenticatorServiceIsRegisteredAndBinds() {
        // The intent is limited to the app's own package, so services from other packages cannot
        // count.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, services.size());
        assertEquals(ElvotiaAuthenticatorService.class.getName(), services.get(0).serviceInfo.name);

        // A non-null binder from onBind shows the service hands out its authenticator.
        assertNotNull(Robolectric.setupService(ElvotiaAuthenticatorService.class).onBind(intent));
        assertEquals("elvotia.com.daxiumair", ElvotiaAuthenticatorService.getAccount("user@example.com").type);
    }
}
