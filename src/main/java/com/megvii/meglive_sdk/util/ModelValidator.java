/*
 * Checks the face model, given by URI (a content or file URI, or a plain path) or as bytes, and
 * reads the stored licence time.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;

public class ModelValidator
{
    // A model is accepted when it can be read and is not empty; a given URI is read first.
    public static boolean validate(Context context, String uri, byte[] bytes)
    {
        if (uri != null)
        {
            Uri parsed = Uri.parse(uri);
            try (InputStream in = parsed.getScheme() == null ? new FileInputStream(uri) : context.getContentResolver().openInputStream(parsed))
            {
                bytes = AssetReader.readAll(in);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return bytes != null && bytes.length > 0;
    }

    // 0 when no licence time is stored.
    public static long getLicenseTime(Context context)
    {
        return (Long) Preferences.get(context, "megvii_liveness_license_time", 0L);
    }
}
