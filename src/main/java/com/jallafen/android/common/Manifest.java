/*
 * Holds this app's custom permission name as a string constant.
 */
package com.jallafen.android.common;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.beastathletics.training.store.permission.C2D_MESSAGE";
    }
}
