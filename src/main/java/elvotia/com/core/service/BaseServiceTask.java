package elvotia.com.core.service;

import android.content.Context;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.service.exception.ServiceException;

/**
 * Base of the background operations. Subclasses implement perform and may read cancelAsked to stop
 * early.
 */
public abstract class BaseServiceTask {

  protected Context context;

  /**
   * Set only through setCancelAsked. Nothing in this class reads it.
   */
  boolean cancelAsked = false;

  boolean done = false;

  public BaseServiceTask(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

    protected PictBaseApplication getApp() {
    // The application object must be a PictBaseApplication, or this cast fails.
    return (PictBaseApplication) context.getApplicationContext();
  }

  /**
   * Try to cancel the task execution (if running). It depends on the implementation, some tasks might not support cancel.
   *
   * @param cancelAsked
   *
   */
  public void setCancelAsked(boolean cancelAsked) {
    this.cancelAsked = cancelAsked;
  }
  
  public abstract boolean perform() throws ServiceException;

  /**
   * @return Returns true if the main action of the task is executed
   */
  public boolean isDone() {
    return done;
  }

}
