/*
 * Posts form fields over HTTP on a background thread and hands the answer's status and body to
 * the callback there.
 */
package com.megvii.meglive_sdk.network;

import android.content.Context;

import com.megvii.meglive_sdk.manager.ManagerCallback;
import com.megvii.meglive_sdk.util.AssetReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetworkClient
{
    private static final NetworkClient instance = new NetworkClient();

    public static NetworkClient getInstance()
    {
        return instance;
    }

    // Returns at once; the callback gets status -1 when no answer came.
    public void post(Context context, final String url, final Map<String, String> params, final Map<String, String> headers, final ManagerCallback callback)
    {
        // A new thread per call, with no limit on concurrent requests; the callback runs on this
        // thread, not the main one.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays -1 unless the whole answer is read.
                int status = -1;
                String body = null;
                try
                {
                    // Builds key=value pairs joined by &, each URL-encoded as UTF-8; a value "a b"
                    // under data gives data=a+b, and a null value throws into the catch.
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet())
                    {
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A server that accepts but never answers ends as status -1 once the 10-second
                    // read timeout passes.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Set after Content-Type, so a header of that name replaces it.
                    for (Map.Entry<String, String> entry : headers.entrySet())
                    {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(form.toString().getBytes("UTF-8"));
                    }

                    // Codes below 400 read the normal stream, others the error stream, so a 4xx or
                    // 5xx still yields its body and real status; a null error stream gives an
                    // empty body.
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : new String(AssetReader.readAll(in), "UTF-8");
                    // Set only after the body is read, so a failure while reading reports -1
                    // rather than the code.
                    status = code;
                }
                catch (Exception e)
                {
                    status = -1;
                }

                // Called once per post, outside the try, so an exception thrown by the callback is
                // not caught here.
                callback.onResponse(status, body);
            }
        }).start();
    }
}
