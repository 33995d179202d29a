/*
 * Base for menu counters: it keeps the Context passed in so each subclass can compute its own
 * count.
 */
package elvotia.com.core.menu;

import android.content.Context;

public abstract class AbstractCounterUpdater implements ICounterUpdater {

    protected final Context context;

    public AbstractCounterUpdater(Context context) {
        this.context = context;
    }

    public abstract int getValue(Object... args);

}
