/*
 * The capture screen: it claims the detection slot, shows the front camera's preview and the
 * app's logo, feeds each preview frame to the native library's detector, and reports the result
 * through FaceLivenessSdk. The action and colorful screens are this screen for their type.
 */
package com.megvii.meglive_sdk.detect.fmp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.megvii.action.fmp.liveness.lib.LivenessDetector;
import com.megvii.action.fmp.liveness.lib.utils.ResultEncoder;
import com.megvii.meglive_sdk.R;
import com.megvii.meglive_sdk.core.FaceLivenessSdk;
import com.megvii.meglive_sdk.util.DebugLog;
import com.megvii.meglive_sdk.util.ErrorType;
import com.megvii.meglive_sdk.util.GlobalState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Serves as both preview-frame sink and surface listener: onCreate opens the camera and registers
 * both, surfaceCreated starts the preview, and onPreviewFrame runs until the detector reports a
 * result.
 */
public class FmpLivenessActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback
{
    private Camera camera;

    private Camera.Size size;

    private LivenessDetector detector;

    /**
     * Set once a result has been handled or the camera failed, so that frames arriving afterwards
     * cannot report a second result.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A true return closes the screen at once, before any camera or detector is made, and this
        // screen reports nothing itself.
        if (FaceLivenessSdk.getInstance().beginDetect())
        {
            finish();
            return;
        }

        setContentView(R.layout.megvii_liveness_activity);
        String logoFileName = getIntent().getStringExtra("logoFileName");
        if (!TextUtils.isEmpty(logoFileName))
        {
            try (InputStream in = getAssets().open(logoFileName))
            {
                ((ImageView) findViewById(R.id.liveness_logo)).setImageBitmap(BitmapFactory.decodeStream(in));
            }
            catch (Exception e)
            {
                DebugLog.log("logo", "no asset " + logoFileName);
            }
        }

        // The type defaults to 1 when the intent has no liveness_type extra; GrantActivity
        // forwards the same extra.
        detector = new LivenessDetector(getIntent().getIntExtra("liveness_type", 1));
        // Without a front camera, camera stays null and the call below throws into the catch.
        try
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop condition checks camera == null, so it stops at the first front camera
            // found.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; ++id)
            {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    camera = Camera.open(id);
                }
            }

            // Read once; every frame is fed and converted with this size.
            size = camera.getParameters().getPreviewSize();
            // Registered before the surface exists; frames only start once surfaceCreated has
            // started the preview.
            camera.setPreviewCallback(this);
            ((SurfaceView) findViewById(R.id.liveness_preview)).getHolder().addCallback(this);
        }
        catch (Exception e)
        {
            // Marks the screen finished before reporting, so no frame can report afterwards; the
            // failure goes out as MOBILE_PHONE_NOT_SUPPORT with no result and no file.
            done = true;
            FaceLivenessSdk.getInstance().notifyDetectFinish(ErrorType.MOBILE_PHONE_NOT_SUPPORT, null, null);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // If onCreate failed, camera can be null here, and the resulting exception is only
            // logged.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (Exception e)
        {
            DebugLog.log("preview", e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // While done is false the frame goes to the detector; a false return keeps the preview
        // running, and a true return reports the result once.
        if (done || !detector.feed(data, size.width, size.height))
        {
            return;
        }

        done = true;
        // Cleared at once so no further frames arrive while the JPEGs are built on this thread.
        camera.setPreviewCallback(null);
        String result = detector.getResult();
        // Stored process-wide before any callback runs.
        GlobalState.lastResult = result;
        FaceLivenessSdk sdk = FaceLivenessSdk.getInstance();
        try
        {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ByteArrayOutputStream mirrored = new ByteArrayOutputStream();
            // The same NV21 frame is converted twice, plain and mirrored, each compressed as JPEG
            // at quality 90.
            toBitmap(data, size.width, size.height, false).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            toBitmap(data, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 90, mirrored);
            // The image callback gets the plain JPEG and the mirror callback the mirrored one,
            // both Base64 without line breaks.
            sdk.notifyImageCallback(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            sdk.notifyMirrorImage(Base64.encodeToString(mirrored.toByteArray(), Base64.NO_WRAP));
            // Only the plain JPEG is written to this cache file; the millisecond timestamp gives
            // each result its own name, and the path goes to notifyDetectFinish.
            File file = new File(getCacheDir(), "megvii_liveness_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                jpeg.writeTo(out);
            }

            // Success reports the encoded detector result together with the file path.
            sdk.notifyDetectFinish(ErrorType.LIVENESS_FINISH, ResultEncoder.encode(result), file.getAbsolutePath());
        }
        catch (Exception e)
        {
            // Any failure while encoding, notifying or writing is reported with the exception's
            // text instead; by then the image callbacks may already have run.
            sdk.finishDetect(ErrorType.LIVENESS_UNKNOWN_ERROR.code, e.toString(), null);
        }

        // Both outcomes close the screen; onDestroy then releases the camera.
        finish();
    }

    // An NV21 preview frame as a bitmap, mirrored left to right when asked.
    private static Bitmap toBitmap(byte[] nv21, int width, int height, boolean mirror)
    {
        // NV21 holds width*height luma bytes, then interleaved V,U pairs at half resolution in
        // both directions; in a 4x2 frame luma fills bytes 0 to 7 and chroma starts at 8.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; ++y)
        {
            for (int x = 0; x < width; ++x)
            {
                int luma = nv21[y * width + x] & 0xff;
                // Each 2x2 block shares one V,U pair: pixel x=3, y=1 of a 4x2 frame reads uv = 8 +
                // 0*4 + 2 = 10.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                // V comes first in NV21, then U, both centred on zero by subtracting 128.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Each channel is clamped to 0..255; luma 250 with v 20 gives 250 + 28 = 278,
                // clamped to 255.
                int r = Math.max(0, Math.min(255, luma + (int) (1.402f * v)));
                int g = Math.max(0, Math.min(255, luma - (int) (0.344f * u + 0.714f * v)));
                int b = Math.max(0, Math.min(255, luma + (int) (1.772f * u)));
                // Mirroring writes pixel x into column width-1-x of the same row; alpha is forced
                // opaque.
                pixels[y * width + (mirror ? width - 1 - x : x)] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // camera is null when no front camera was opened; for an opened camera the preview
        // callback is cleared first, then the preview stopped and the camera released.
        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
