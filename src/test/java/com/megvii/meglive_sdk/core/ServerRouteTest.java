/*
 * Tests the server route of startLiveness against a LicenseServer on a free loopback port, which
 * answers licence requests with 403. Before each test a fresh server starts and the device state
 * is reset; after it the server stops. start blocks until the pre stage ends. The checks cover the
 * refusal code and message, the biz_token sent, the local record, the records of a failed start
 * travelling with the next request, an unreachable port and an empty host.
 */
package com.megvii.meglive_sdk.core;

import android.app.Application;
import android.util.Base64;

import com.megvii.meglive_sdk.util.ErrorType;
import com.megvii.meglive_sdk.util.RecordStore;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.LicenseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerRouteTest
{
    private LicenseServer server;

    private Application app;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 makes the OS pick a free port, which getPort reports.
        server = new LicenseServer(0);
        app = Recorder.device();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private Recorder start(String host) throws Exception
    {
        Recorder recorder = new Recorder();
        FaceLivenessSdk.getInstance().startLiveness(app, Recorder.TOKEN, "en", host, null, recorder);
        recorder.await();
        // Gives the SDK 200 ms after onPreFinish before the test reads records or starts again.
        Thread.sleep(200);
        return recorder;
    }

    @Test
    public void serverRefusalEndsThePreStageOnceAndRecordsGoWithTheNextRequest() throws Exception
    {
        Recorder recorder = start("http://127.0.0.1:" + server.getPort());

        // The refusal ends the pre stage with exactly one finish event, carrying the server's
        // error text as the message.
        assertEquals(Arrays.asList("start", "finish " + ErrorType.LIVENESS_UNKNOWN_ERROR.code), recorder.events);
        assertTrue(recorder.message.startsWith("LICENSE_REFUSED"));
        Map<String, String> request = server.requests.get(0);
        assertEquals(Recorder.TOKEN, request.get("biz_token"));
        assertTrue(RecordStore.getRecords(app).contains("start_get_license_and_config"));

        // Second start against the same server; its request is index 1 in the server's list.
        start("http://127.0.0.1:" + server.getPort());
        // The "data" form field is Base64 JSON holding biz_token and a nested Base64 "data" whose
        // upload_data carries the failure record from the first start.
        JSONObject data = new JSONObject(new String(Base64.decode(server.requests.get(1).get("data"), Base64.DEFAULT)));
        JSONObject encoded = new JSONObject(new String(Base64.decode(data.getString("data"), Base64.DEFAULT)));
        assertEquals(Recorder.TOKEN, data.getString("biz_token"));
        assertTrue(encoded.getString("upload_data").contains("get_license_and_config_failed"));
    }

    @Test
    public void noAnswerIsANetworkError() throws Exception
    {
        int port;
        // Binds port 0, reads the port and closes the socket, leaving a port with no listener, so
        // the connection fails with NETWORK_ERROR.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        Recorder recorder = start("http://127.0.0.1:" + port);
        assertEquals(Arrays.asList("start", "finish " + ErrorType.NETWORK_ERROR.code), recorder.events);
        // An empty host gives ILLEGAL_PARAMETER with "host" substituted for its %s.
        assertEquals(ErrorType.ILLEGAL_PARAMETER.message.replace("%s", "host"), start("").message);
    }
}
