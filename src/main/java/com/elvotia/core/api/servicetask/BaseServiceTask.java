package com.elvotia.core.api.servicetask;

import android.content.Context;

import com.elvotia.core.api.exception.ServiceException;

/**
 * Base service call action, providing the skeleton to many concrete implementations action to synchronize data from webservices
 */
public abstract class BaseServiceTask {

    /**
     * Stays null when the no-argument constructor is used. Tasks that call getContext() need the
     * Context constructor.
     */
    protected Context context;

    public BaseServiceTask() {
    }

    public Context getContext() {
        return context;
    }

    public BaseServiceTask(Context context) {
        this.context = context;
    }

    /**
     * Executes the operation.
     * @throws com.elvotia.core.api.exception.ServiceException
     */
    public abstract boolean perform() throws ServiceException;

}
