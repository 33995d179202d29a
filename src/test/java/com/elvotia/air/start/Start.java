package com.elvotia.air.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app the way Android would, under Robolectric (the host): `mvn -q test-compile exec:exec`.
 * Runs {@link FirstScreen} through JUnit, since Robolectric's sandbox is entered through its test runner.
 */
public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(FirstScreen.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
