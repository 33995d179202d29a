package com.elvotia.air.testing;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Registered in META-INF/services so that Robolectric calls it after every test, of any class: ends the test's
 * "process" (LoggedInApp.endProcess) so the next test's application starts as in a new one. Provides no shadows.
 */
public final class ProcessReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        if (!classTracker.isClassLoaded("com.elvotia.core.common.application.BaseApplication")) return;
        try {
            Class.forName(LoggedInApp.class.getName(), true, Thread.currentThread().getContextClassLoader())
                    .getMethod("endProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
