/*
 * Packs a request's id, version and records, and holds the key, fresh for each request, with
 * which the server encrypts its answer.
 */
package com.megvii.meglive_sdk.core;

import android.util.Base64;

import java.util.UUID;

import org.json.JSONObject;

public class RequestEncoder
{
    // 32 random hexadecimal characters.
    public final String key = UUID.randomUUID().toString().replace("-", "");

    public static String encode(String id, String version, String uploadData)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("version", version);
            json.put("upload_data", uploadData);
            return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
