/*
 * Declares a custom permission name as a compile-time string constant.
 */
package com.neusoft.agiledroid;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.neusoft.maf.permission.JPUSH_MESSAGE";
    }
}
