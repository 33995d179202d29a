// Stand-in for the Icicle library (com.segunfamisa.icicle): finds the generated <Class>$$Icicle
// delegate of the target (or of its nearest superclass that has one) and lets it save or restore
// the target's fields.
package com.segunfamisa.icicle;

import android.os.Bundle;

public final class Icicle {

    private Icicle() {
    }

    public static <T> void freeze(T target, Bundle outState) {
        IIcicleDelegate<T> delegate = findDelegate(target);
        if (delegate != null && outState != null) {
            delegate.freeze(target, outState);
        }
    }

    public static <T> void thaw(T target, Bundle savedInstanceState) {
        IIcicleDelegate<T> delegate = findDelegate(target);
        if (delegate != null && savedInstanceState != null) {
            delegate.thaw(target, savedInstanceState);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> IIcicleDelegate<T> findDelegate(T target) {
        for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            try {
                return (IIcicleDelegate<T>) Class.forName(cls.getName() + "$$Icicle").newInstance();
            } catch (ClassNotFoundException e) {
                // No delegate for this class, try its superclass
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create " + cls.getName() + "$$Icicle", e);
            }
        }
        return null;
    }
}
