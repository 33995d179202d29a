/*
 * An action run with a context and positional arguments that each implementation interprets.
 */
package com.elvotia.core.customisation;

import android.content.Context;

public interface IAction {
    public void perform(Context context, Object... args);
}
