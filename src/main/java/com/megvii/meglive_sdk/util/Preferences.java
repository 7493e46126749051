/*
 * The SDK's values in the app's SharedPreferences; get returns the stored value of the default's
 * type.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{
    /**
     * Every value lives in the one private file named megvii_liveness.
     */
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("megvii_liveness", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value)
    {
        // apply writes in the background; a get right after already sees the new value in memory.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value)
    {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The default's runtime type picks the getter: Integer, Long and Boolean use their own getters
     * and anything else is cast to String, so get(ctx, k, 0L) returns a Long; a value stored under
     * k with another type makes the getter throw ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultValue)
    {
        SharedPreferences prefs = prefs(context);
        if (defaultValue instanceof Integer)
        {
            return prefs.getInt(key, (Integer) defaultValue);
        }

        if (defaultValue instanceof Long)
        {
            return prefs.getLong(key, (Long) defaultValue);
        }

        if (defaultValue instanceof Boolean)
        {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        }

        return prefs.getString(key, (String) defaultValue);
    }
}
