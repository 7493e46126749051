/*
 * Reads raw resources and streams whole.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader
{
    // null when the resource can't be read.
    public static byte[] readBytes(Context context, int rawId)
    {
        // The raw stream is closed by try-with-resources; an unknown id throws and ends in the
        // catch with null.
        try (InputStream in = context.getResources().openRawResource(rawId))
        {
            return readAll(in);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and does not close the stream; an empty stream gives a
     * zero-length array.
     */
    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }

        return out.toByteArray();
    }
}
