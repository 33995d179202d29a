/*
 * Lets callers turn verbose logging on for a number of seconds, or off.
 */
package com.elvotia.core.common.application;

public interface DCApplicationCallback {
    void setLogLevelToVerbose(int seconds);
    void unsetLogLevelToVerbose();
}
