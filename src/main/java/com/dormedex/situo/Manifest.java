package com.dormedex.situo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name built from this package for C2D push messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.dormedex.situo.permission.C2D_MESSAGE";
        /**
         * Held only by this app: the broadcasts that make EnvioTramas report need it.
         */
        public static final String REPORTES="com.dormedex.situo.permission.REPORTES";
    }
}
