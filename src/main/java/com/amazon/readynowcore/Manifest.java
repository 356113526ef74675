/*
 * Holds the two permission name strings as constants, grouped under a nested permission class so
 * code can refer to them.
 */
package com.amazon.readynowcore;

public final class Manifest {
    public static final class permission {
        public static final String READYNOW="com.amazon.readynowcore.permission.READYNOW";
        public static final String READYNOW_CLIENT_STATUS_UPDATE="com.amazon.readynowcore.permission.READYNOW_CLIENT_STATUS_UPDATE";
    }
}
