/*
 * Sends each message both to a java.util.logging logger and to the Android log, and lets a caller
 * raise the logger level for a while. setLevel with Level.ALL posts a task on the main thread that
 * restores WARNING after a delay. Each later setLevel call first cancels that pending task.
 */
package elvotia.com.core.ws;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class ElvotiaLogger {

    private static Logger logger = Logger.getLogger(ElvotiaLogger.class.getName());

    /**
     * Created on the main looper by the first setLevel call and reused after that.
     */
    private static Handler handler;

    /**
     * The pending restore task, kept so that the next setLevel call can cancel it.
     */
    private static Runnable resetTask;

    private ElvotiaLogger() {
        // this prevents even the native class from
        // calling this ctor as well :
        throw new AssertionError();
    }

    public static void initElvotiaLogger() {
        //Level.SEVERE (highest value) -> Level.ALL (lowest value)
        logger.setLevel(Level.WARNING);
        LogManager.getLogManager().addLogger(logger);
    }

    /**
     * autoClear is in seconds, e.g. 30 posts the restore after 30000 ms. Levels other than ALL
     * start no timer.
     */
    public static void setLevel(Level lvl, int autoClear) {
        try {
            logger.setLevel(lvl);
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.removeCallbacks(resetTask);
            if (lvl.equals(Level.ALL)) {
                //reset to normal level after autoClear seconds
                resetTask = new Runnable() {
                    @Override
                    public void run() {
                        setLevel(Level.WARNING, 0);
                    }
                };
                handler.postDelayed(resetTask, autoClear * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Android copy is always written at debug priority, whatever lvl is, and a null message is
     * logged as the text "null".
     */
    public static void log(Level lvl, String message, Exception ex) {
        try {
            if (message == null) {
                logger.log(lvl, "null", ex);
                Log.d("ElvotiaLogger", "null", ex);
            } else {
                logger.log(lvl, message, ex);
                Log.d("ElvotiaLogger", message, ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(Level lvl, String message) {
        try {
            if (message == null) {
                logger.log(lvl, "null");
                Log.d("ElvotiaLogger", "null");
            } else {
                logger.log(lvl, message);
                Log.d("ElvotiaLogger", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
