/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.tutk.P2PCamLive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tutk.P2PCamLive.permission.C2D_MESSAGE";
    }
}
