/*
 * Stand-in for the native library's liveness detector (the real one is the maker's closed native
 * code): it finds no face; it counts the frames it is fed and is done after 3 frames for type 1
 * and 5 for the others, with a result built from the frames: their count, size and a CRC-32 each.
 */
package com.megvii.action.fmp.liveness.lib;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class LivenessDetector
{
    private final int livenessType;

    private final JSONArray checksums = new JSONArray();

    private int width;

    private int height;

    public LivenessDetector(int livenessType)
    {
        this.livenessType = livenessType;
    }

    // Returns true once enough frames were fed.
    public boolean feed(byte[] frame, int width, int height)
    {
        CRC32 crc = new CRC32();
        crc.update(frame);
        checksums.put(Long.toHexString(crc.getValue()));
        this.width = width;
        this.height = height;
        return checksums.length() >= (livenessType == 1 ? 3 : 5);
    }

    public String getResult()
    {
        try
        {
            return new JSONObject().put("liveness_type", livenessType).put("frames", checksums.length())
                    .put("width", width).put("height", height).put("checksums", checksums).toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
