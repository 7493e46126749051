/*
 * Starts a face liveness session in two stages and hands the result back through callbacks.
 * startLiveness validates its inputs, the face model and the camera, records device and host
 * details, and then either decrypts a local configuration or posts a license and config request to
 * the server. Either route ends by reporting through finishPreStage. Later, launchLivenessActivity
 * picks the capture screen from the stored settings, and beginDetect and finishDetect mark the
 * start and end of detection. The static flags isRequesting and isDetecting, changed under the
 * class lock, reject overlapping calls, and finishDetect resets the session fields between runs.
 */
package com.megvii.meglive_sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.megvii.action.fmp.liveness.lib.device.DeviceSupport;
import com.megvii.action.fmp.liveness.lib.utils.LibraryLoader;
import com.megvii.action.fmp.liveness.lib.utils.ResultEncoder;
import com.megvii.meglive_sdk.data.ActivityConfig;
import com.megvii.meglive_sdk.data.EventLogger;
import com.megvii.meglive_sdk.network.DeviceChecker;
import com.megvii.meglive_sdk.network.NetworkClient;
import com.megvii.meglive_sdk.detect.action.ActionLivenessActivity;
import com.megvii.meglive_sdk.detect.color.FmpColorfulActivity;
import com.megvii.meglive_sdk.detect.fmp.FmpLivenessActivity;
import com.megvii.meglive_sdk.detect.guide.GrantActivity;
import com.megvii.meglive_sdk.util.ErrorType;
import com.megvii.meglive_sdk.util.ExceptionFormatter;
import com.megvii.meglive_sdk.util.AssetReader;
import com.megvii.meglive_sdk.util.ConfigProvider;
import com.megvii.meglive_sdk.util.DebugLog;
import com.megvii.meglive_sdk.util.GlobalState;
import com.megvii.meglive_sdk.util.HostInfo;
import com.megvii.meglive_sdk.util.ModelValidator;
import com.megvii.meglive_sdk.util.Preferences;
import com.megvii.meglive_sdk.util.RecordStore;
import com.megvii.meglive_sdk.util.SdkSettings;
import com.megvii.meglive_sdk.util.SessionId;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.DetectCallbackWithFile;
import com.megvii.meglive_sdk.listener.ImageCallBack;
import com.megvii.meglive_sdk.listener.MirrorImageCallBack;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.LivenessManager;
import com.megvii.meglive_sdk.manager.ManagerCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceLivenessSdk
{
	/**
	 * Accepted values are 0 to 2 (see setVerticalCheckType); it is passed unchanged to every
	 * capture activity.
	 */
	public int verticalCheckType = 0;
    
    public String advancedOption = "";
    
    public String logoFileName = "";
    
    
    /**
     * Consumed once: finishDetect calls it and then sets it to null, so it must be set again
     * before each session.
     */
    public DetectCallback detectCallback;
    
    public DetectCallbackWithFile detectCallbackWithFile;
    
    public Context appContext;
    
    public String bizToken;
    
    public String language;
    
    
    public long startTime;
    
    private PreCallback preCallback;
    
    
    /**
     * Read only when configType is 1, where both host1 and host2 must be non-empty.
     */
    public String host1 = "";
    
    public String host2 = "";
    
    /**
     * A value of 1 selects the local configData path in startLiveness, which resets it to 0 once
     * it has used it; any other value uses the server request.
     */
    public int configType = 0;
    
    public String configData = "";
    
    public ImageCallBack imageCallBack = null;
    
    
    public MirrorImageCallBack mirrorImageCallBack = null;

    
    /**
     * Static, so one detection runs at a time across the process; set in beginDetect and cleared
     * in finishDetect.
     */
    public static volatile boolean isDetecting = false;
    
    /**
     * Set under the class lock in startLiveness and cleared by finishPreStage or finishDetect,
     * except when the reason is REQUEST_FREQUENTLY.
     */
    public static volatile boolean isRequesting = false;
    
    
    private FaceLivenessSdk()
    {
    }
    
    
    public static FaceLivenessSdk getInstance()
    {
        return SingletonHolder.instance;
    }
    
    
    /**
     * The holder class is loaded on the first getInstance call, so the JVM's class initialisation
     * creates the single instance lazily and thread-safely without explicit locking.
     */
    static final class SingletonHolder
    {
        private static final FaceLivenessSdk instance = new FaceLivenessSdk();
    }
    
    
    public static String getSdkVersion()
    {
        return "MegLiveStill 3.5.6A";
    }
    
    
    public static String getBuildInfo()
    {
        return "501697156e34009570bacc8da4bdd43273267ec7,119,20211028221539";
    }
    
    
    public final void startLiveness(Context context, String token, String lang, String host, String modelUri, final PreCallback callback)
    {
        // Clears any stale detecting flag, so a new start is never blocked by a previous detection
        // that did not finish.
        isDetecting = false;
        try
        {
            // A start while a request is in flight is refused here, to this caller alone, before
            // the running request's callback, token and records are touched.
            if (isRequesting)
            {
                if (callback != null)
                {
                    callback.onPreStart();
                    callback.onPreFinish(token, ErrorType.REQUEST_FREQUENTLY.code, ErrorType.REQUEST_FREQUENTLY.message);
                }
                return;
            }
            
        	// Drops records from earlier runs so the host-info record added below is the first
        	// entry for this session.
        	GlobalState.clearRecords();
            GlobalState.lastResult = "";
            
            this.preCallback = callback;
            bizToken = token;
            language = lang;
            
            if (callback != null)
            {
                // onPreStart is invoked before any validation, so a caller gets onPreStart
                // followed by onPreFinish even when the arguments are rejected at once.
                callback.onPreStart();
            }
            
            if (context == null)
            {
                finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "context"));
                return;
            }
            
            if (token == null || "".equals(token))
            {
                finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "token"));
                return;
            }
            
            appContext = context.getApplicationContext();
            
            // A caller-supplied model URI is validated and stored; otherwise the bundled raw
            // resource is read and validated, and an empty modelPath tells later code to use that
            // bundled model.
            if (!TextUtils.isEmpty(modelUri))
            {
                if (!ModelValidator.validate(appContext, modelUri, null))
                {
                    finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "modelPath"));
                    return;
                }

                Preferences.putString(appContext, "modelPath", modelUri);
            }
            else 
            {
            	byte[] modelBytes = AssetReader.readBytes(appContext, ConfigProvider.getInstance(context).getRawId("faceidmodel"));

                if (!ModelValidator.validate(appContext, null, modelBytes))
                {
                    finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "faceidmodel"));
                    return;
                }
                
                Preferences.putString(appContext, "modelPath", "");
            }
            
            
            PackageManager packageManager = appContext.getPackageManager();
            
            boolean hasFeature;
            // The device needs a back or front camera and API level 18 or higher; for example, a
            // camera device on API 17 still fails with MOBILE_PHONE_NOT_SUPPORT.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) 
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                	hasFeature = false;
                }
                else
                {
                    hasFeature = true;
                }
            }
            else
            {
            	hasFeature = false;
            }

            if (!hasFeature)
            {
                notifyError(ErrorType.MOBILE_PHONE_NOT_SUPPORT);
                return;
            }
            
            if (lang != null)
            {
                Preferences.putString(appContext, "megvii_liveness_language", lang);
            }

            // The local config path needs host1, host2 and configData. The server path needs only
            // the host argument.
            if (configType == 1) 
            {
                if (TextUtils.isEmpty(host1))
                {
                    finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "host1"));
                    return;
                }
                
                if (TextUtils.isEmpty(host2))
                {
                    finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "host2"));
                    return;
                }
                
                if (TextUtils.isEmpty(configData))
                {
                    finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "configData"));
                    return;
                }
            }
            else if (TextUtils.isEmpty(host)) 
            {
                finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "host"));
                return;
            }
            
            // Checking and setting the flag under the class lock makes a second concurrent start
            // fail with REQUEST_FREQUENTLY instead of sending a second request; finishPreStage
            // leaves the flag set for that code, so the first request keeps ownership.
            synchronized (FaceLivenessSdk.class)
            {
                if (isRequesting)
                {
                    notifyError(ErrorType.REQUEST_FREQUENTLY);
                    return;
                }
                
                isRequesting = true;
            }
            
            Preferences.putString(appContext, "megvii_liveness_host", host);
            HostInfo hostInfo = new HostInfo(appContext);
            EventLogger.setTag("liveness-sdk");
            
            Map<String, Object> map = new HashMap<String, Object>();
            // The install id is created once and kept in preferences. A 36-character UUID string
            // encodes to 48 Base64 characters, and DEFAULT mode appends a line break, which the
            // replaceAll below strips before it is sent.
            String value = (String) Preferences.get(hostInfo.context, "megvii_liveness_uuid", "");
            if ("".equals(value))
            {
                value = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.DEFAULT);
                Preferences.putString(hostInfo.context, "megvii_liveness_uuid", value);
            }
            map.put("zid", value.replaceAll("\r|\n| ", ""));
            map.put("user_brand", Build.BRAND);
            map.put("user_model", Build.MODEL);
            map.put("user_os", "Android_" + Build.VERSION.RELEASE);
            map.put("sdk_version", "MegLiveStill 3.5.6A");
            map.put("sdk_name", "MegLiveStill 3.5.6A");
            map.put("sdk_type", "MegLiveStill 3.5.6A");
            map.put("log_id", 1);
            map.put("sdk_language", SdkSettings.getLanguage(hostInfo.context));
            // Agreement mode 1 maps to one platform name and every other mode to the other; mode
            // is set by the local config path below.
            map.put("platform", SdkSettings.getAgreementMode(hostInfo.context) == 1 ? "faceid" : "midas");
            map.put("host_app", hostInfo.getHostApp());
            map.put("host_app_version", hostInfo.getHostAppVersion());
            map.put("biz_token", bizToken);
            GlobalState.addRecord(EventLogger.toJsonString(map));
            
            String encrypt_liveness_video_key = "";
            
            // configType is reset first, so even a failed decrypt does not make the next call
            // reuse this path by accident.
            if (configType == 1) 
            {
                configType = 0;
                
                try
                {
                	byte[] encrypted = Base64.decode(configData, Base64.DEFAULT);
                	
                	// The key comes from the token, so configData decrypts only with the biz token
                	// it was issued for; a token shorter than 32 characters throws in transformKey
                	// and lands in the catch below.
                	String key = transformKey(bizToken);
                	
                	byte[] data = new ConfigDecryptor().decrypt(key, encrypted);
                	
                	JSONObject jsonObject = new JSONObject(new String(data));
                	
                	if (jsonObject.has("option_code"))
                	{
                        SdkSettings.setOptionCode(appContext, jsonObject.optInt("option_code", 0));
                    }
                	else 
                	{
                        SdkSettings.setOptionCode(appContext, 0);
                    }
                	
                	if (!jsonObject.has("liveness_config"))
                	{
                		finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "missing_liveness_config"));
                        return;
                	}
                	
                    JSONObject livenessConfig = jsonObject.getJSONObject("liveness_config");
                    // The video key is removed from the object before the config is saved to
                    // preferences, so it is kept only in this local variable, which is passed to
                    // startWithLocalConfig.
                    encrypt_liveness_video_key = livenessConfig.optString("encrypt_liveness_video_key", "");
                    livenessConfig.remove("encrypt_liveness_video_key");
                    Preferences.putString(appContext, "megvii_liveness_config", livenessConfig.toString());

                    // A present agreement URL switches to agreement mode 2, which makes
                    // launchLivenessActivity show GrantActivity first; in that mode sls_config is
                    // required.
                    if (jsonObject.has("sdk_agreement_url")) 
                    {
                    	String sdkAgreementUrl = jsonObject.optString("sdk_agreement_url", "");
                        Preferences.putString(appContext, "megvii_liveness_agreeUrl", sdkAgreementUrl);
                        SdkSettings.setAgreementMode(appContext, 2);
                        
                        if (!jsonObject.has("sls_config")) 
                        {
                            finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "missing_sls_config"));
                            return;
                        }

                        JSONObject slsConfigJsonObject = jsonObject.getJSONObject("sls_config");
                        DebugLog.log("slsConfig", slsConfigJsonObject.toString());
                        Preferences.putString(appContext, "megvii_sls_config", slsConfigJsonObject.toString());
                    }
                    else
                    {
                    	SdkSettings.setAgreementMode(appContext, 1);
                    }

                    Preferences.putString(appContext, "megvii_liveness_bizToken", bizToken);
                }
                catch (Throwable throwable)
                {
                    finishPreStage(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "configData"));
                    throwable.printStackTrace();
                    return;
                }
                
                LivenessManager.getInstance(appContext).startWithLocalConfig(token, host1, host2, advancedOption, encrypt_liveness_video_key);
                return;
            }
            
            // Request license and configuration from the server.
            LivenessManager manager = LivenessManager.getInstance(appContext);
            EventLogger.setTag("liveness-sdk");
            GlobalState.addRecord(EventLogger.buildEvent("start_get_license_and_config", token, -1));
            // A fresh session id, request encoder and decryptor are put on the shared manager
            // before every request, so ManagerCallback works with objects from this request only.
            manager.sessionId = SessionId.create();
            manager.requestEncoder = new RequestEncoder();
            manager.decryptor = new ConfigDecryptor();
            
            // The connectivity check is skipped from API 30 onward; there a missing network shows
            // up only as a failed post.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !DeviceChecker.isNetworkAvailable(manager.context))
            {
                LivenessManager.notifyPreError(ErrorType.NETWORK_ERROR);
                return;
            }
            
            // The native library is loaded before DeviceSupport is queried.
            LibraryLoader.load();
            if (!DeviceSupport.isSupported())
            {
                LivenessManager.notifyPreError(ErrorType.MOBILE_PHONE_NOT_SUPPORT);
                return;
            }
            
            // Request type 0 is used when a license time greater than zero is already stored, and
            // type 1 when none is stored.
            int requestType = 1;
            if (ModelValidator.getLicenseTime(manager.context) > 0L)
            {
                requestType = 0;
            }
            
            String requestData = manager.buildRequestData(requestType,
                    RequestEncoder.encode(UUID.randomUUID().toString(), "MegLiveStill 3.0.0A", RecordStore.getUploadData(manager.context)),
                    token, advancedOption);
            if (requestData != null)
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("biz_token", token);
                params.put("data", requestData);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", new HostInfo(manager.context).getUserAgent());
                // The response is handled asynchronously by ManagerCallback, which gets the
                // manager and token; this method returns at once and isRequesting stays set until
                // a finish call clears it.
                NetworkClient.getInstance().post(manager.context, host + "/faceid/v3/sdk/internal/get_license_and_config", params, headers, new ManagerCallback(manager, token));
                return;
            }
            
            LivenessManager.notifyPreFinish(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "request_data_is_null"));
        }
        catch (Throwable throwable)
        {
            finishPreStage(ErrorType.LIVENESS_UNKNOWN_ERROR.code, ExceptionFormatter.format(throwable));
        }
    }
    
    
    // Derives the config decryption key by mapping the first 32 characters of the token.
    private static String transformKey(String str)
    {
        // Only the first 32 characters are mapped, and each is replaced on its own; substring
        // throws if the token is shorter.
        int n = 32;
        int n1 = 1;
        String strCodes = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNWPQRSTUVWXYZ";
        int codes_len = strCodes.length();
        String header = str.substring(0, 32);
        StringBuilder stringBuilder = new StringBuilder(header);
        
        for (int i = 0; i < n; ++i)
        {
            char indexChar = stringBuilder.charAt(i);
            // The char code is XORed with 1 and reduced modulo the 62-character table length; for
            // example '0' (48) becomes 49, which selects index 49 of the table, 'N'.
            char xorChar = strCodes.charAt((indexChar ^ n1) % codes_len);
            stringBuilder.setCharAt(i, xorChar);
        }
        
        return stringBuilder.toString();
    }
    
    
    public final void startLivenessWithOptions(Context context, String token, String lang, String host, String path, HashMap<String, Object> optionMap, PreCallback preCallback)
    {
        isDetecting = false;
        try
        {
        	// Options apply only for a non-empty map and when no request is in flight, whose
        	// options they would replace; each value is cast to the type shown, and a wrong type
        	// throws and is reported below as an unknown error.
        	if (!isRequesting && optionMap != null && optionMap.size() > 0) 
        	{
                if (optionMap.containsKey("advanced_option")) 
                {
                	// Stored both in the field, which startLiveness sends in its request, and in
                	// preferences.
                	advancedOption = String.valueOf(optionMap.get("advanced_option"));
                	Preferences.putString(context, "advanced_option", advancedOption);
                }
                
                if (optionMap.containsKey("logo_file_name"))
                {
                	logoFileName = String.valueOf(optionMap.get("logo_file_name"));
                }
                
                if (optionMap.containsKey("alert_style"))
                {
                    Preferences.putInt(context, "dialog_style", (Integer) optionMap.get("alert_style"));
                }
                
                if (optionMap.containsKey("auto_adjust_volume"))
                {
                    Preferences.putBoolean(context, "auto_adjust_volume", (Boolean) optionMap.get("auto_adjust_volume"));
                }
                
                if (optionMap.containsKey("suggest_min_volume"))
                {
                    Preferences.putInt(context, "suggest_volume", (Integer) optionMap.get("suggest_min_volume"));
                }
            }
            // The options above are applied before startLiveness runs, so its request and launch
            // use them.
            startLiveness(context, token, lang, host, path, preCallback);
        }
        catch (Throwable throwable)
        {
            this.preCallback = preCallback;
            finishPreStage(ErrorType.LIVENESS_UNKNOWN_ERROR.code, ExceptionFormatter.format(throwable));
        }
    }
    
    
    public final void setVerticalCheckType(int type)
    {
        // Any other value falls back to 0; for example 5 gives 0, while 2 is kept.
        if (type != 0 && type != 1 && type != 2)
        {
        	verticalCheckType = 0;
            return;
        }

        verticalCheckType = type;
    }
    
    
    public static void setManifestPackage(Context context, String manifestPackage)
    {
        if (!TextUtils.isEmpty(manifestPackage))
        {
            Preferences.putString(context, "megvii_liveness_manifest_package", manifestPackage);
        }
    }
    
    
    public final void launchLivenessActivity()
    {
        // Mode 2 comes from a local config that had an agreement URL. Then GrantActivity is opened
        // whatever the liveness type; otherwise the type picks FMP (1), action (2) or colorful
        // (3).
        int mode = SdkSettings.getAgreementMode(appContext);
        ActivityConfig config = SdkSettings.getActivityConfig(appContext);
        // Protocol status is reset before each launch, and every intent also passes false.
        SdkSettings.setProtocolStatus(appContext, false);
        if (mode == 2) 
        {
            Intent intent = new Intent(appContext, GrantActivity.class);
            intent.putExtra("liveness_type", config.livenessType);
            intent.putExtra("protocol_status", false);
            intent.putExtra("verticalCheckType", verticalCheckType);
            intent.putExtra("logoFileName", logoFileName);
            intent.putExtra("language", language);
            intent.putExtra("videoKey", LivenessManager.getInstance(appContext).videoKey);
            // This flag value is FLAG_ACTIVITY_NEW_TASK, which is required because the activity is
            // started from the application context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return;
        }
        
        if (config.livenessType == 1) 
        {
            Intent intent = new Intent(appContext, FmpLivenessActivity.class);
            intent.putExtra("liveness_type", config.livenessType);
            intent.putExtra("protocol_status", false);
            intent.putExtra("verticalCheckType", verticalCheckType);
            intent.putExtra("logoFileName", logoFileName);
            intent.putExtra("language", language);
            intent.putExtra("videoKey", LivenessManager.getInstance(appContext).videoKey);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return;
        }
        
        if (config.livenessType == 2)
        {
            Intent intent = new Intent(appContext, ActionLivenessActivity.class);
            intent.putExtra("liveness_type", config.livenessType);
            intent.putExtra("protocol_status", false);
            intent.putExtra("verticalCheckType", verticalCheckType);
            intent.putExtra("logoFileName", logoFileName);
            intent.putExtra("language", language);
            intent.putExtra("videoKey", LivenessManager.getInstance(appContext).videoKey);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return;
        }
        
        if (config.livenessType == 3)
        {
            Intent intent = new Intent(appContext, FmpColorfulActivity.class);
            intent.putExtra("liveness_type", config.livenessType);
            intent.putExtra("protocol_status", false);
            intent.putExtra("verticalCheckType", verticalCheckType);
            intent.putExtra("logoFileName", logoFileName);
            intent.putExtra("language", language);
            intent.putExtra("videoKey", LivenessManager.getInstance(appContext).videoKey);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return;
        }
        
        // An unknown liveness type ends the session through finishDetect, which also clears the
        // flags.
        finishDetect(ErrorType.ILLEGAL_PARAMETER.code, String.format(ErrorType.ILLEGAL_PARAMETER.message, "livenesstype"), null);
    }
    
    
    /**
     * Reads the last result once: the stored value is encoded, then cleared, so a second call
     * returns an empty string.
     */
    public static String getLastResult()
    {
        if (TextUtils.isEmpty(GlobalState.lastResult)) 
        {
            return "";
        }

        String result = ResultEncoder.encode(GlobalState.lastResult);
        GlobalState.lastResult = "";
        return result;
    }
    
    
    /**
     * Returns true when a detection is already running; in that case REQUEST_FREQUENTLY has been
     * reported and the caller should not continue. Returns false after claiming the slot.
     */
    public final boolean beginDetect()
    {
        boolean result = false;
        synchronized (FaceLivenessSdk.class)
        {
            if (isDetecting)
            {
                notifyDetectFinish(ErrorType.REQUEST_FREQUENTLY, null, null);
                result = true;
            }
            else
            {
                isDetecting = true;
            }
        }
        
        return result;
    }
    
    
    public final void notifyError(ErrorType errorType)
    {
        finishPreStage(errorType.code, errorType.message);
    }
    
    
    /**
     * Codes other than LIVENESS_FINISH first merge the session records into stored ones.
     * REQUEST_FREQUENTLY keeps isRequesting and preCallback, so the request that is still running
     * can report its own result later.
     */
    public final void finishPreStage(int errorCode, String message)
    {
        if (errorCode != ErrorType.LIVENESS_FINISH.code)
        {
            mergeCachedRecords();
        }
        
        if (preCallback != null)
        {
            preCallback.onPreFinish(bizToken, errorCode, message);
        }
        
        if (errorCode != ErrorType.REQUEST_FREQUENTLY.code)
        {
            isRequesting = false;
        }
        
        if (errorCode != ErrorType.REQUEST_FREQUENTLY.code)
        {
            preCallback = null;
        }
    }
    
    
    public final void notifyDetectFinish(ErrorType errorType, String verifyToken, String verifyBizStr)
    {
        // The file variant gets the extra string only on success with a non-empty verifyBizStr;
        // setting it to null afterwards keeps finishDetect from calling it a second time with an
        // empty string.
        if (detectCallbackWithFile != null 
        		&& !TextUtils.isEmpty(verifyBizStr)
        		&& errorType == ErrorType.LIVENESS_FINISH)
        {
            detectCallbackWithFile.onDetectFinish(bizToken, errorType.code, errorType.message, "".equals(verifyToken) ? null : verifyToken, verifyBizStr);
            detectCallbackWithFile = null;
        }

        finishDetect(errorType.code, errorType.message, verifyToken);
    }
    
    
    /**
     * Callbacks are always consumed here, but for REQUEST_FREQUENTLY the method returns before it
     * resets the flags and session fields, so the detection that is still running keeps its state.
     */
    public final void finishDetect(int errorCode, String message, String verifyToken)
    {
        mergeCachedRecords();
        
        if (detectCallback != null)
        {
            // An empty verifyToken is passed as null, so callers see null rather than an empty
            // string.
            detectCallback.onDetectFinish(bizToken, errorCode, message, "".equals(verifyToken) ? null : verifyToken);
            detectCallback = null;
        }
        
        if (detectCallbackWithFile != null)
        {
            detectCallbackWithFile.onDetectFinish(bizToken, errorCode, message, "".equals(verifyToken) ? null : verifyToken, "");
            detectCallbackWithFile = null;
        }
        
        if (errorCode == ErrorType.REQUEST_FREQUENTLY.code)
        {
            return;
        }
        
        isDetecting = false;
        isRequesting = false;
        language = "";
        advancedOption = "";
        logoFileName = "";
        DebugLog.log("onDetectFinish", "failedType=" + message + ",delta is " + ((verifyToken == null || "".equals(verifyToken)) ? "null" : "not null"));
        bizToken = "";
        
        // Records and the stored biz token are cleared only after the merge above has saved them.
        GlobalState.clearRecords();
        Preferences.putString(appContext, "megvii_liveness_bizToken", "");
    }
    
    
    public final void notifyImageCallback(String image)
    {
        if (imageCallBack != null)
        {
            imageCallBack.onImageCallBack(image);
        }
    }
    
    
    public final void notifyMirrorImage(String image)
    {
        if (mirrorImageCallBack != null)
        {
            mirrorImageCallBack.onMirrorImageCallBack(image);
        }
    }
    
    
    // Appends previously stored records to the current ones and saves the result.
    private void mergeCachedRecords()
    {
        try
        {
            String cachedRecords = GlobalState.getRecords();
            if (!TextUtils.isEmpty(cachedRecords)) 
            {
                JSONArray records = new JSONArray(cachedRecords);
                String storedRecords = RecordStore.getRecords(appContext);
                if (records.length() > 0)
                {
                    if (!TextUtils.isEmpty(storedRecords)) 
                    {
                        JSONArray storedRecordArray = new JSONArray(storedRecords);
                        
                        for (int i = 0; i < storedRecordArray.length(); ++i)
                        {
                            records.put((JSONObject) storedRecordArray.get(i));
                        }
                        
                        cachedRecords = records.toString();
                    }
                    
                    RecordStore.saveRecords(appContext, cachedRecords);
                }
            }
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }
}
