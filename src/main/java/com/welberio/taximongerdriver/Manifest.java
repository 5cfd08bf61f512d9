/*
 * String constants naming the app's own permissions for cloud-to-device messages and map data.
 */
package com.welberio.taximongerdriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welberio.taximongerdriver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.welberio.taximongerdriver.permission.MAPS_RECEIVE";
    }
}
