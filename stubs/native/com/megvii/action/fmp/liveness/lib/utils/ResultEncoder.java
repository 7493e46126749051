/*
 * Stand-in for the native library's result encoder (the real library is the maker's closed native
 * code): Base64 of the result's UTF-8 bytes.
 */
package com.megvii.action.fmp.liveness.lib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class ResultEncoder
{
    public static String encode(String result)
    {
        return Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
