package com.elvotia.core.edition.fields.basic.duration;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Class that represents a chronometer. Can be used to count time or to be displayed statically depending on what you need.<br>
 * The displayed text can be customized or directly updated trough the CHRONOMETER API.
 */
@SuppressWarnings("unused")
@RemoteViews.RemoteView
public class Chronometer extends TextView {

   // ========================================= ATTRIBUTES ================================================

   /** The chronometer's base */
   private long                        base;
   /** Chronometer's listener */
   private Chronometer.OnChronometerTickListener tickListener;
   /** Whenever the chronometer is running or not */
   private boolean                     running;
   /** whenever the chronometer is started */
   private boolean                     started;
   /** The chronometer's visible */
   private boolean                     windowVisible;
   /** The chronometer's updater rate */
   private int                         tickRate         = 1000;
   /** The chronometer's label to be displayed */
   private String                      format;
   /** The chronometer's formatter */
   private Formatter                   formatter;
   /** Chronometer's locale */
   private Locale                      locale;
   /** Chronometer's buffer receiving the formatted text */
   private StringBuilder               formatBuilder;
   /** Reusable array for Chronometer text creation */
   private final Object[]              formatArgs = new Object[1];
   /** A buffer used to display time */
   private final StringBuilder         timeBuilder  = new StringBuilder(8);
   /** Whenever error string is already logged or not */
   private boolean                     formatErrorLogged;

   /** The handler used to update chronometer's state */
   private final Handler tickHandler = new Handler()
   {
      // Ticks are chained: each handled message posts the next one, and the chain ends once
      // running is false or message 2 is removed.
      @Override
      public void handleMessage(Message m)
      {
         if (running)
         {
            // elapsedRealtime is monotonic and keeps counting in deep sleep, so changes to the
            // wall clock do not affect the display.
            long now = SystemClock.elapsedRealtime();
            updateText(now);
            notifyTick();
            // The next tick is queued only after this one is handled, so the real period is
            // tickRate plus the handling time.
            sendMessageDelayed(Message.obtain(this, 2), tickRate);
         }
      }
   };

   /**
    * An interface used to notify Chronometer's tick.
    */
   public interface OnChronometerTickListener
   {
      /**
       * Default Chronometer's tick handler
       * @param chronometer The chronometer that received the tick
       */
      void onChronometerTick(Chronometer chronometer);
   }

   // ======================================== CONSTRUCTORS ===============================================

   /**
    * Constructor where a tick rate is given to the chronometer to be created
    * @param context The context that the chronometer will be created in
    * @param tickRate The tick rate of the chronometer
    */
   public Chronometer(Context context, int tickRate) {
      // The tick rate is applied after construction; nothing is scheduled until the chronometer is
      // started, so the default 1000 ms is never used.
      this(context, null, 0);
      this.setTickRate(tickRate);
   }

   /**
    * Constructor with only a context to create the chronometer in
    * @see TextView#TextView(Context)
    */
   public Chronometer(Context context)
   {
      this(context, null);
   }

   /**
    * Constructor where a context and attributes are given in order to create a chronometer
    * @see TextView#TextView(Context, AttributeSet)
    */
   public Chronometer(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   /**
    * Constructor where a context, attributes and a style are given in order to create a chronometer
    * @see TextView#TextView(Context, AttributeSet, int)
    */
   public Chronometer(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      // Passing a non-null format here makes sure formatBuilder exists before updateText uses it.
      this.setFormat("%s");
      // The base is the creation time, so the first text shows zero elapsed time.
      this.base = SystemClock.elapsedRealtime();
      this.updateText(this.base);
   }

   // ========================================= METHODS ===================================================

   /**
    * Method used to manage if chronometer can run or not, depending on its visibility and its attributes
    */
   private void updateRunning()
   {
      // Ticking needs both a visible window and a started state; losing either one stops it.
      boolean running = this.windowVisible && this.started;
      // Only a change of state acts, so repeated calls never queue a second message chain.
      if (running != this.running)
      {
         if (running)
         {
            // Refresh at once so the display does not wait a full tickRate after starting.
            updateText(SystemClock.elapsedRealtime());
            notifyTick();
            this.tickHandler.sendMessageDelayed(Message.obtain(this.tickHandler, 2), tickRate);
         }
         else
         {
            // Drops the pending tick; handleMessage also checks running in case a message is
            // already being handled.
            this.tickHandler.removeMessages(2);
         }

         this.running = running;
      }
   }

   /**
    * Method called to update chronometer's displayed text. (Uses DateUtils)
    * @see DateUtils
    * @param now The most recent time to display in the chronometer
    */
   private synchronized void updateText(long now)
   {
      // Integer division truncates to whole seconds, e.g. base 1000 and now 62500 give 61 s, shown
      // as "01:01". Sub-second tick rates do not add precision here.
      long seconds = (now - this.base) / 1000;
      String text  = DateUtils.formatElapsedTime(this.timeBuilder, seconds);

      if (this.format != null)
      {
         // A new Formatter is built whenever the default locale changes, so formatted output
         // follows the current locale.
         Locale loc = Locale.getDefault();
         if (this.formatter == null || !loc.equals(this.locale))
         {
            this.locale = loc;
            this.formatter = new Formatter(this.formatBuilder, loc);
         }

         // The Formatter appends to formatBuilder, so the buffer must be emptied first.
         this.formatBuilder.setLength(0);

         // Reuses one argument array so no array is allocated on each tick.
         this.formatArgs[0] = text;
         try
         {
            this.formatter.format(format, this.formatArgs);
            text = this.formatBuilder.toString();
         }
         catch (IllegalFormatException ex)
         {
            // With an illegal format the plain elapsed text is shown, and the warning is logged
            // only once per instance.
            if (!this.formatErrorLogged)
            {
               Log.w("Chronometer", "Illegal format string: " + format);
               this.formatErrorLogged = true;
            }
         }
      }

      this.setText(text);
   }

   /**
    * Notifies the tick listener, if any, that the chronometer ticked or was updated
    */
   void notifyTick()
   {
      if (this.tickListener != null)
         this.tickListener.onChronometerTick(this);
   }

   /**
    * Getter for the base of the chronometer
    * @return {@link #base}
    */
   public long getBase()
   {
      return this.base;
   }

   /**
    * Getter for the chronometer's format
    * @return {@link #format}
    */
   public String getFormat()
   {
      return this.format;
   }

   /**
    * Getter for the chronometer's tick listener
    * @return {@link #tickListener}
    */
   public Chronometer.OnChronometerTickListener getOnChronometerTickListener()
   {
      return this.tickListener;
   }

   /**
    * <b>WARNING :</b> super.onDetachedFromWindow is called in this method.<br>
    * <b>INFO :</b><br>
    * Be aware that detaching the view marks its window as not visible, which stops the chronometer.
    * @see TextView#onDetachedFromWindow()
    */
   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      // Detaching counts as hidden, so ticks stop instead of being posted to a detached view.
      this.windowVisible = false;
      this.updateRunning();
   }

   @Override
   protected void onWindowVisibilityChanged(int visibility)
   {
      super.onWindowVisibilityChanged(visibility);
      // Only VISIBLE counts; INVISIBLE and GONE both stop ticking.
      this.windowVisible = (visibility == View.VISIBLE);
      this.updateRunning();
   }

   /**
    * Setter for the chronometer's base
    * @param base The chronometer's base
    */
   public void setBase(long base)
   {
      this.base = base;
      // The listener is notified before the text is updated and already sees the new base through
      // getBase.
      this.notifyTick();
      this.updateText(SystemClock.elapsedRealtime());
   }

   /**
    * Setter for the chronometer's format
    * @param format The chronometer's new format
    */
   public void setFormat(String format)
   {
      this.format = format;
      // The builder is allocated once, sized from the first non-null format, and later formats
      // reuse it. A null format keeps the existing builder.
      if (format != null && this.formatBuilder == null)
         this.formatBuilder = new StringBuilder(format.length() * 2);
   }

   /***
    * Setter for the chronometer's listener
    * @param listener The listener that will listen to thesse chronometer ticks
    */
   public void setOnChronometerTickListener(Chronometer.OnChronometerTickListener listener)
   {
      this.tickListener = listener;
   }

   /**
    * Setter for the chronometer's started condition
    * @param started Whenever the chronometer's started or not
    */
   public void setStarted(boolean started)
   {
      this.started = started;
      this.updateRunning();
   }

   /**
    * Setter for the chronometer's tick rate
    * @param tickRate The updating rate of the chronometer, in milliseconds
    */
   public void setTickRate(int tickRate)
   {
      // Takes effect from the next scheduled tick; a message already queued keeps its old delay.
      this.tickRate = tickRate;
   }

   /**
    * Method that starts the chronometer
    */
   public void start()
   {
      this.started = true;
      this.updateRunning();
   }

   /**
    * Method that stops the chronometer
    */
   public void stop()
   {
      this.started = false;
      this.updateRunning();
   }
}
