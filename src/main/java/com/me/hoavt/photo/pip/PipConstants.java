/*
 * Compile-time constants giving the package name and marking a non-debug release build.
 */
package com.me.hoavt.photo.pip;

public final class PipConstants {

    public static final String packageName = "com.me.hoavt.photo.pip";
    public static final boolean isDebug = false;
    public static final String buildType = "release";
}
