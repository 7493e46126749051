/*
 * Robolectric tests for the screens the SDK opens after a local start. launch configures the SDK
 * with a config JSON and callbacks that collect file paths and images, then returns the intent of
 * the activity it started. capture builds the capture activity from that intent and drives it by
 * pushing filled preview frames through the shadow camera. The cases cover a successful capture,
 * refusal when there is no camera or a session is already running, an unknown liveness type, and
 * the agreement screen that leads to the colorful capture screen.
 */
package com.megvii.meglive_sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.megvii.meglive_sdk.R;
import com.megvii.meglive_sdk.detect.color.FmpColorfulActivity;
import com.megvii.meglive_sdk.detect.fmp.FmpLivenessActivity;
import com.megvii.meglive_sdk.detect.guide.GrantActivity;
import com.megvii.meglive_sdk.util.ErrorType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Paths delivered to detectCallbackWithFile, kept across every capture in a test.
     */
    private final List<String> files = new ArrayList<String>();

    /**
     * Filled by both the plain and the mirror image callbacks, so entries from the two callbacks
     * mix in one list.
     */
    private final List<String> images = new ArrayList<String>();

    // A local start for the type, then launchLivenessActivity; returns the screen it opened.
    private Intent launch(String config, Recorder recorder) throws Exception
    {
        // The recorder that startLocal creates is dropped; the one passed in becomes
        // detectCallback below.
        Recorder.startLocal(config);
        FaceLivenessSdk sdk = FaceLivenessSdk.getInstance();
        sdk.detectCallback = recorder;
        sdk.detectCallbackWithFile = (token, code, message, verifyToken, path) -> files.add(path);
        sdk.imageCallBack = images::add;
        sdk.mirrorImageCallBack = images::add;
        // Comes back as the "verticalCheckType" extra of the started intent.
        sdk.setVerticalCheckType(2);
        sdk.launchLivenessActivity();
        // Removes and returns the first intent the application started, or null when none was
        // started.
        return shadowOf((Application) sdk.appContext).getNextStartedActivity();
    }

    // Runs a capture screen on frames filled with the value; returns the verify token.
    private String capture(Intent intent, int value) throws Exception
    {
        Recorder recorder = new Recorder();
        FaceLivenessSdk.getInstance().detectCallback = recorder;
        // setup runs create, start and resume, which opens the camera the next lines read.
        Activity activity = Robolectric.buildActivity(FmpLivenessActivity.class, intent).setup().get();
        Field field = FmpLivenessActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity);
        // YUV 4:2:0 frame size, width × height × 3 / 2; for example, a 320×240 preview gives
        // 115200 bytes.
        byte[] frame = new byte[camera.getParameters().getPreviewSize().width * camera.getParameters().getPreviewSize().height * 3 / 2];
        // Three frames, so a screen for type 1 gets exactly the number of frames it is fed.
        for (int i = 0; i < 3; ++i)
        {
            for (int k = 0; k < frame.length; ++k)
            {
                // Truncated to a byte, so each frame differs by i and each fill value gives
                // different data; for example, with k = 300, value = 1 and i = 2, the result is
                // 302, which is stored as 46.
                frame[k] = (byte) (k * value + i);
            }

            shadowOf(camera).invokePreviewCallback(frame);
        }

        // After the third frame, the screen must have finished itself and reported exactly one
        // detect result.
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("detect " + ErrorType.LIVENESS_FINISH.code), recorder.events);
        return recorder.verifyToken;
    }

    @Test
    public void captureScreenReportsItsResult() throws Exception
    {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera at id 0 so the capture screen can open one.
        ShadowCamera.addCameraInfo(0, front);
        // liveness_type 1 selects FmpLivenessActivity, and encrypt_liveness_video_key comes back
        // as the "videoKey" extra.
        Intent intent = launch("{\"liveness_config\":{\"liveness_type\":1,\"encrypt_liveness_video_key\":\"vk\"}}", new Recorder());
        assertEquals(FmpLivenessActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("verticalCheckType", 0));
        assertEquals("vk", intent.getStringExtra("videoKey"));

        String token = capture(intent, 1);
        // The first read returns the verify token and the second returns an empty string, so
        // reading the last result clears it.
        assertEquals(token, FaceLivenessSdk.getLastResult());
        assertEquals("", FaceLivenessSdk.getLastResult());
        assertTrue(new File(files.get(0)).length() > 0);
        // Counted after the first capture only: one image from each of the two image callbacks.
        assertEquals(2, images.size());
        assertNotEquals(images.get(0), images.get(1));
        // Reuses the same intent with fill value 7, so different frames must give a different
        // token.
        assertNotEquals(token, capture(intent, 7));
    }

    @Test
    public void captureScreenRefusesASecondOneAndAMissingCamera() throws Exception
    {
        // Removes all cameras, so the first screen reports MOBILE_PHONE_NOT_SUPPORT and finishes.
        ShadowCamera.clearCameraInfo();
        Recorder recorder = new Recorder();
        Intent intent = launch("{\"liveness_config\":{\"liveness_type\":1}}", recorder);
        Activity first = Robolectric.buildActivity(FmpLivenessActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("detect " + ErrorType.MOBILE_PHONE_NOT_SUPPORT.code), recorder.events);
        assertTrue(first.isFinishing());

        // Marks a session as running and points detectCallback at the recorder again, so the
        // second screen's refusal is recorded as REQUEST_FREQUENTLY.
        FaceLivenessSdk.isDetecting = true;
        FaceLivenessSdk.getInstance().detectCallback = recorder;
        assertTrue(Robolectric.buildActivity(FmpLivenessActivity.class, intent).setup().get().isFinishing());
        assertEquals(ErrorType.REQUEST_FREQUENTLY.code, recorder.code);
    }

    @Test
    public void unknownTypeEndsTheSession() throws Exception
    {
        Recorder recorder = new Recorder();
        // Type 7 matches no screen, so the session ends with ILLEGAL_PARAMETER formatted with
        // "livenesstype".
        launch("{\"liveness_config\":{\"liveness_type\":7}}", recorder);
        assertEquals(String.format(ErrorType.ILLEGAL_PARAMETER.message, "livenesstype"), recorder.message);
    }

    @Test
    public void agreementScreenOpensTheCaptureScreenOnAgree() throws Exception
    {
        // An agreement URL opens GrantActivity first, and liveness_type 3 selects
        // FmpColorfulActivity once the user agrees.
        Intent intent = launch("{\"sdk_agreement_url\":\"https://example.com/agreement\",\"sls_config\":{},\"liveness_config\":{\"liveness_type\":3}}", new Recorder());
        assertEquals(GrantActivity.class.getName(), intent.getComponent().getClassName());

        Activity grant = Robolectric.buildActivity(GrantActivity.class, intent).setup().get();
        assertEquals("https://example.com/agreement", shadowOf((WebView) grant.findViewById(R.id.grant_agreement)).getLastLoadedUrl());
        // performClick returns true only when the view has a click listener.
        assertTrue(grant.findViewById(R.id.grant_agree).performClick());
        Intent next = shadowOf(grant).getNextStartedActivity();
        assertEquals(FmpColorfulActivity.class.getName(), next.getComponent().getClassName());
        // protocol_status tells the capture screen that the agreement was accepted.
        assertTrue(next.getBooleanExtra("protocol_status", false));
    }
}
