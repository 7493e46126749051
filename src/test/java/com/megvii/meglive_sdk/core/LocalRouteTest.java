/*
 * Checks, under Robolectric, how FaceLivenessSdk's start calls end the pre-stage: on the local
 * config route, on rejected arguments, on config data for another token, with stored options, with
 * the model looked up by package, and when a second start arrives during a request. Recorder's
 * static helpers prepare the application and Recorder instances collect the events, code and
 * message each start reports. recorderOf keeps the newest Recorder in last so reject and later
 * checks can read what a start reported. Some tests change the shared FaceLivenessSdk singleton
 * and stored preferences, and do not reset them.
 */
package com.megvii.meglive_sdk.core;

import android.app.Application;

import com.megvii.meglive_sdk.manager.LivenessManager;
import com.megvii.meglive_sdk.util.ErrorType;
import com.megvii.meglive_sdk.util.Preferences;
import com.megvii.meglive_sdk.util.RecordStore;
import com.megvii.meglive_sdk.util.SdkSettings;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalRouteTest
{
    /**
     * Carries liveness type 2 and video key vk; the tests expect the type read back through
     * SdkSettings and the key moved onto LivenessManager.
     */
    private static final String CONFIG = "{\"option_code\":3,\"liveness_config\":{\"liveness_type\":2,\"encrypt_liveness_video_key\":\"vk\"}}";

    @Test
    public void localConfigFinishesThePreStage() throws Exception
    {
        Recorder recorder = Recorder.startLocal(CONFIG);
        Application app = Recorder.device();

        // Expects exactly one start followed by one LIVENESS_FINISH finish; a second finish or a
        // missing start breaks the list equality.
        assertEquals(Arrays.asList("start", "finish " + ErrorType.LIVENESS_FINISH.code), recorder.events);
        assertEquals(2, SdkSettings.getActivityConfig(app).livenessType);
        assertEquals("vk", LivenessManager.getInstance(app).videoKey);
        // The local route is expected to set agreement mode 1, as ManagerCallback does for a
        // server answer.
        assertEquals(1, SdkSettings.getAgreementMode(app));
    }

    @Test
    public void badArgumentsNameTheField() throws Exception
    {
        FaceLivenessSdk sdk = FaceLivenessSdk.getInstance();
        Application app = Recorder.device();
        // Each call breaks one argument, so each rejection names one field.
        assertEquals("token", reject(() -> sdk.startLiveness(app, "", "en", "h", null, recorderOf())));
        assertEquals("context", reject(() -> sdk.startLiveness(null, Recorder.TOKEN, "en", "h", null, recorderOf())));
        assertEquals("modelPath", reject(() -> sdk.startLiveness(app, Recorder.TOKEN, "en", "h", "/no/such/model", recorderOf())));
        // configType and host1 stay set on the singleton after this test.
        sdk.configType = 1;
        sdk.host1 = "";
        assertEquals("host1", reject(() -> sdk.startLiveness(app, Recorder.TOKEN, "en", "h", null, recorderOf())));
        // The message has the form ILLEGAL_PARAMETER:field, so index 1 after splitting at the
        // colon is the field; here the missing config parts are named this way.
        assertEquals("missing_liveness_config", Recorder.startLocal("{}").message.split(":")[1]);
        assertEquals("missing_sls_config", Recorder.startLocal("{\"sdk_agreement_url\":\"u\",\"liveness_config\":{}}").message.split(":")[1]);
    }

    @Test
    public void configDataForAnotherTokenFailsOnceAndKeepsTheRecords() throws Exception
    {
        FaceLivenessSdk sdk = FaceLivenessSdk.getInstance();
        Application app = Recorder.local(CONFIG);
        LivenessManager.getInstance(app).videoKey = "kept";
        Recorder recorder = recorderOf();
        // The zz prefix makes the stored config data belong to another token, so the start is
        // expected to fail naming configData.
        sdk.startLiveness(app, "zz" + Recorder.TOKEN, "en", "", null, recorder);

        assertEquals(Arrays.asList("start", "finish " + ErrorType.ILLEGAL_PARAMETER.code), recorder.events);
        assertEquals(String.format(ErrorType.ILLEGAL_PARAMETER.message, "configData"), recorder.message);
        // The failed start's records are kept in RecordStore under the prefixed token.
        assertTrue(RecordStore.getRecords(app).contains("\"biz_token\":\"zz" + Recorder.TOKEN));
        // The failed start leaves the video key set earlier untouched.
        assertEquals("kept", LivenessManager.getInstance(app).videoKey);
    }

    @Test
    public void optionsAreStoredBeforeTheStart() throws Exception
    {
        FaceLivenessSdk sdk = FaceLivenessSdk.getInstance();
        Application app = Recorder.local(CONFIG);
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("advanced_option", "a1");
        options.put("alert_style", 2);
        options.put("auto_adjust_volume", true);
        options.put("suggest_min_volume", 4);
        Recorder recorder = recorderOf();
        sdk.startLivenessWithOptions(app, Recorder.TOKEN, "en", "", null, options, recorder);

        assertEquals(ErrorType.LIVENESS_FINISH.code, recorder.code);
        // Options are expected under renamed keys: alert_style as dialog_style, suggest_min_volume
        // as suggest_volume.
        assertEquals("a1", Preferences.get(app, "advanced_option", ""));
        assertEquals(2, Preferences.get(app, "dialog_style", 0));
        assertEquals(true, Preferences.get(app, "auto_adjust_volume", false));
        assertEquals(4, Preferences.get(app, "suggest_volume", 0));

        // A String where an int is expected should end with LIVENESS_UNKNOWN_ERROR, read through
        // last because that Recorder is not kept in a local.
        options.put("alert_style", "2");
        sdk.startLivenessWithOptions(app, Recorder.TOKEN, "en", "", null, options, recorderOf());
        assertEquals(ErrorType.LIVENESS_UNKNOWN_ERROR.code, last.code);
    }

    @Test
    public void modelIsLookedUpUnderTheManifestPackage()
    {
        Application app = Recorder.device();
        // Under another package no faceidmodel raw resource is found, since ConfigProvider looks
        // under the stored package.
        FaceLivenessSdk.setManifestPackage(app, "com.example.other");
        assertEquals("faceidmodel", reject(() -> FaceLivenessSdk.getInstance().startLiveness(app, Recorder.TOKEN, "en", "h", null, recorderOf())));
        FaceLivenessSdk.setManifestPackage(app, app.getPackageName());
        // With the app's own package the model is found, so the empty host is the next field
        // rejected.
        assertEquals("host", reject(() -> FaceLivenessSdk.getInstance().startLiveness(app, Recorder.TOKEN, "en", "", null, recorderOf())));
    }

    @Test
    public void secondStartWhileRequestingIsRefusedAndTheFirstKeepsItsResult() throws Exception
    {
        Application app = Recorder.device();
        Recorder first = new Recorder();
        FaceLivenessSdk.getInstance().logoFileName = "first.png";
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("logo_file_name", "second.png");
        // Port 0 picks a free port; the socket never answers, so the first request holds the
        // requesting state until its 10-second read timeout.
        try (ServerSocket silent = new ServerSocket(0))
        {
            FaceLivenessSdk.getInstance().startLiveness(app, Recorder.TOKEN, "en", "http://127.0.0.1:" + silent.getLocalPort(), null, first);
            Recorder recorder = recorderOf();
            // A second start, with another token, host and logo option, is expected to be refused
            // with REQUEST_FREQUENTLY while isRequesting stays true.
            FaceLivenessSdk.getInstance().startLivenessWithOptions(app, "other" + Recorder.TOKEN, "en", "http://127.0.0.1:1", null, options, recorder);

            assertEquals(Arrays.asList("start", "finish " + ErrorType.REQUEST_FREQUENTLY.code), recorder.events);
            assertTrue(FaceLivenessSdk.isRequesting);
        }

        // After the read timeout the first start should end with NETWORK_ERROR, the result of
        // status -1.
        first.await();
        assertEquals(Arrays.asList("start", "finish " + ErrorType.NETWORK_ERROR.code), first.events);
        // The refused call must not have replaced the logo file name.
        assertEquals("first.png", FaceLivenessSdk.getInstance().logoFileName);
        assertTrue(RecordStore.getRecords(app).contains("start_get_license_and_config"));
    }

    /**
     * The newest Recorder from recorderOf, read by reject and by the last check of the options
     * test.
     */
    private static Recorder last;

    private static Recorder recorderOf()
    {
        last = new Recorder();
        return last;
    }

    // The field that an ILLEGAL_PARAMETER finish names.
    private static String reject(Runnable start)
    {
        // Runs the start synchronously, so the rejection must already be recorded on return; a
        // message without a colon throws on the index.
        start.run();
        assertEquals(ErrorType.ILLEGAL_PARAMETER.code, last.code);
        return last.message.split(":")[1];
    }
}
