/*
 * Process-wide state of the current session: its event records, a JSON array of objects, and the
 * detector's last result.
 */
package com.megvii.meglive_sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalState
{
    public static volatile String lastResult = "";

    private static JSONArray records = new JSONArray();

    // Takes one object's JSON text; text that is not an object is dropped.
    public static synchronized void addRecord(String record)
    {
        try
        {
            records.put(new JSONObject(record));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static synchronized String getRecords()
    {
        return records.toString();
    }

    public static synchronized void clearRecords()
    {
        records = new JSONArray();
    }
}
