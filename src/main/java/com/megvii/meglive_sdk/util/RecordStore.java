/*
 * Records of earlier sessions, kept in Preferences until the next server request sends them.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

public class RecordStore
{
    private static final String KEY = "megvii_liveness_records";

    public static String getRecords(Context context)
    {
        return (String) Preferences.get(context, KEY, "");
    }

    public static void saveRecords(Context context, String records)
    {
        Preferences.putString(context, KEY, records);
    }

    // The stored records to send; they are taken out of the store.
    public static synchronized String getUploadData(Context context)
    {
        String records = getRecords(context);
        saveRecords(context, "");
        return records;
    }
}
