/*
 * Exposes the C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.tortato.eyemails;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.eyeschool.gcm.permission.C2D_MESSAGE";
    }
}
