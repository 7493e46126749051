/*
 * Stand-in for the native library's loader (the real library is the maker's closed native code):
 * it loads nothing and records that it was asked to.
 */
package com.megvii.action.fmp.liveness.lib.utils;

public class LibraryLoader
{
    public static volatile boolean loaded = false;

    public static void load()
    {
        loaded = true;
    }
}
