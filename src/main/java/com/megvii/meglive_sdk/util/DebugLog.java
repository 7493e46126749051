/*
 * The SDK's debug log.
 */
package com.megvii.meglive_sdk.util;

import android.util.Log;

public class DebugLog
{
    public static void log(String tag, String message)
    {
        Log.d(tag, message);
    }
}
