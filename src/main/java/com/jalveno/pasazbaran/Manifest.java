/*
 * Holds the app's own permission name for cloud-to-device messages.
 */
package com.jalveno.pasazbaran;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalveno.pasazbaran.permission.C2D_MESSAGE";
    }
}
