/*
 * Stand-in for the native library's device check (the real library is the maker's closed native
 * code): a device is supported once the library is loaded and it runs one of the Android ABIs.
 */
package com.megvii.action.fmp.liveness.lib.device;

import android.os.Build;

import com.megvii.action.fmp.liveness.lib.utils.LibraryLoader;

import java.util.Arrays;

public class DeviceSupport
{
    public static boolean isSupported()
    {
        if (!LibraryLoader.loaded)
        {
            return false;
        }

        for (String abi : Build.SUPPORTED_ABIS)
        {
            if (Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64").contains(abi))
            {
                return true;
            }
        }

        return false;
    }
}
