package com.elvotia.air;

/**
 * Permission names declared by the application.
 */
public final class Manifest {

    public final static class permission {
        /**
         * The name starts with a dot and has no package prefix here.
         */
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
