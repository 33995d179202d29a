/*
 * Writes each message both to a java.util.logging Logger and to Android's Log at debug level.
 * Android's Log gets every message whatever its level, while the Logger drops messages below
 * WARNING once initElvotiaLogger has run.
 */
package com.elvotia.core.common;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import timber.log.Timber;

public class ElvotiaLogger {

    /**
     * Shared by both log overloads; configured only by initElvotiaLogger.
     */
    static private Logger logger = Logger.getLogger(ElvotiaLogger.class.getName());

    private ElvotiaLogger() {
        throw new AssertionError();
    }

    /**
     * Sets the WARNING threshold and registers the logger with the global LogManager; before this
     * call the logger's level is left unset.
     */
    public static void initElvotiaLogger() {
        logger.setLevel(Level.WARNING);
        LogManager.getLogManager().addLogger(logger);
    }

    /**
     * A null message is logged as the text "null". Any exception thrown while logging is caught
     * and passed to Timber.
     */
    public static void log(Level level, String message, Exception e) {
        try {
            if (message == null) {
                logger.log(level, "null", e);
                Log.d("ElvotiaLogger", "null", e);
            } else {
                logger.log(level, message, e);
                Log.d("ElvotiaLogger", message, e);
            }
        } catch (Exception logFailure) {
            Timber.i(logFailure);
        }
    }

    /**
     * Same null handling and failure catch as the overload above, without an exception.
     */
    public static void log(Level level, String message) {
        try {
            if (message == null) {
                logger.log(level, "null");
                Log.d("ElvotiaLogger", "null");
            } else {
                logger.log(level, message);
                Log.d("ElvotiaLogger", message);
            }
        } catch (Exception logFailure) {
            Timber.i(logFailure);
        }
    }
}
