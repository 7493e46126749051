/*
 * Test helper that implements both SDK callback interfaces and prepares the Robolectric
 * application and the SDK singleton for a session. Each callback appends a short event string and
 * overwrites the last code and message, so a test can assert both the order and the final outcome.
 * The static helpers build on each other: device resets the environment, local adds a local-route
 * config encrypted with the key the SDK derives from TOKEN, and startLocal also starts a session.
 * Only onPreFinish releases the latch, so await waits for the pre stage alone.
 */
package com.megvii.meglive_sdk.core;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

// Records what the SDK reports to the app, and prepares the device and the SDK for a session.
class Recorder implements PreCallback, DetectCallback
{
    /**
     * Biz token passed to every start and fed to transformKey, so the config encryption and the
     * session must use this same value or the SDK cannot decrypt the config.
     */
    static final String TOKEN = "0123456789abcdefghijklmnopqrstuvwxyzABCD";

    /**
     * Callback events in call order, for example "start" then "finish <code>"; a copy-on-write
     * list lets callbacks add entries while the test thread reads the list.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();

    /**
     * Count of one, counted down only in onPreFinish, so await returns once the pre stage ends and
     * not on a detect result.
     */
    final CountDownLatch finished = new CountDownLatch(1);

    /**
     * Last code reported by either finish callback; each later callback overwrites it, and message
     * is handled the same way.
     */
    int code;

    String message;

    /**
     * Set only by onDetectFinish, so it stays null after a pre-stage-only run.
     */
    String verifyToken;

    /**
     * Marks a front camera as present and clears the SDK's static isRequesting and isDetecting
     * flags, so a start is not refused because of state an earlier session left behind.
     */
    static Application device()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        FaceLivenessSdk.isRequesting = false;
        FaceLivenessSdk.isDetecting = false;
        FaceLivenessSdk.getInstance().configType = 0;
        return app;
    }

    // configData as the issuer makes it for TOKEN: AES/ECB with the key the SDK derives.
    static String configData(String json) throws Exception
    {
        // The method is invoked with a null target, so it must be static; the reflection breaks if
        // it is renamed or its signature changes.
        Method transformKey = FaceLivenessSdk.class.getDeclaredMethod("transformKey", String.class);
        transformKey.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The derived key string is used as UTF-8 bytes, and AES accepts only 16, 24 or 32 of
        // them, so init throws for any other length.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((String) transformKey.invoke(null, TOKEN)).getBytes("UTF-8"), "AES"));
        // Base64.DEFAULT wraps its output with line breaks.
        return Base64.encodeToString(cipher.doFinal(json.getBytes("UTF-8")), Base64.DEFAULT);
    }

    // Sets the SDK up for the local route with the config, made for TOKEN.
    static Application local(String json) throws Exception
    {
        Application app = device();
        FaceLivenessSdk sdk = FaceLivenessSdk.getInstance();
        // configType 1 selects the local route, and the two hosts point at loopback ports 1 and 2.
        sdk.configType = 1;
        sdk.host1 = "http://127.0.0.1:1";
        sdk.host2 = "http://127.0.0.1:2";
        sdk.configData = configData(json);
        return app;
    }

    static Recorder startLocal(String json) throws Exception
    {
        Application app = local(json);
        Recorder recorder = new Recorder();
        // Passes an empty host and a null argument; the recorder acts as the pre-stage callback,
        // and the method returns without waiting.
        FaceLivenessSdk.getInstance().startLiveness(app, TOKEN, "en", "", null, recorder);
        return recorder;
    }

    void await() throws InterruptedException
    {
        // The boolean result is ignored, so a 20-second timeout does not fail here; the test's
        // later assertions on events do.
        finished.await(20, TimeUnit.SECONDS);
    }

    @Override
    public void onPreStart()
    {
        events.add("start");
    }

    @Override
    public void onPreFinish(String token, int code, String message)
    {
        events.add("finish " + code);
        this.code = code;
        this.message = message;
        // Count down last, after code and message are stored, so a thread returning from await
        // sees both values.
        finished.countDown();
    }

    @Override
    public void onDetectFinish(String token, int code, String message, String verifyToken)
    {
        events.add("detect " + code);
        this.code = code;
        this.message = message;
        this.verifyToken = verifyToken;
    }
}
