/*
 * Finds the SDK's resources by name, under the package that setManifestPackage stored, else under
 * the app's own.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;
import android.text.TextUtils;

public class ConfigProvider
{
    private final Context context;

    private ConfigProvider(Context context)
    {
        this.context = context;
    }

    public static ConfigProvider getInstance(Context context)
    {
        return new ConfigProvider(context.getApplicationContext());
    }

    // 0 when there is no such raw resource.
    public int getRawId(String name)
    {
        String pkg = (String) Preferences.get(context, "megvii_liveness_manifest_package", "");
        return context.getResources().getIdentifier(name, "raw", TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg);
    }
}
