/*
 * Details of the host app and the device that go into records and request headers.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;
import android.os.Build;

import com.megvii.meglive_sdk.core.FaceLivenessSdk;

public class HostInfo
{
    public Context context;

    /**
     * Keeps the context exactly as given, not its application context.
     */
    public HostInfo(Context context)
    {
        this.context = context;
    }

    public String getHostApp()
    {
        return context.getPackageName();
    }

    /**
     * A package the manager cannot find gives an empty string; versionName itself may still be
     * null.
     */
    public String getHostAppVersion()
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String getUserAgent()
    {
        // Gives text of the form "SDKVER (Android RELEASE; MANUFACTURER MODEL)", built from
        // FaceLivenessSdk and the device's Build fields.
        return FaceLivenessSdk.getSdkVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
