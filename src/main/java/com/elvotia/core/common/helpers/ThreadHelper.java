/*
 * Renames the calling thread, ignoring a null name and logging any exception from setName, such as
 * a SecurityException.
 */
package com.elvotia.core.common.helpers;

import timber.log.Timber;

public class ThreadHelper {

    public static void rename(final String threadName) {
        if (threadName != null) {
            try {
                Thread.currentThread().setName(threadName);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }
}
