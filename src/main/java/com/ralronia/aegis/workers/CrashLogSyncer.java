/*
 * Uploads stored crash reports as one JSON array. doWork reads the crash logs from the offline
 * store and builds one object per log. Each object combines fields from that log with device,
 * build, installer and feature-flag details, plus one UTC upload timestamp shared by the whole
 * batch. postCrashLogs POSTs the array and reports whether the server answered 200; only then does
 * doWork clear as many logs as it read.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.metadata.StreamInfo;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.request.SdkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker {
    /**
     * Returns true only on HTTP 200; an IOException still propagates to the caller after the
     * finally block disconnects.
     */
    public static boolean postCrashLogs(JSONArray postData) throws IOException {
        URL url = new URL("https://stats.example/api/crash/log");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The connection is let go however the upload ends.
        try {
            /* required to enable writing */
            conn.setDoOutput(true);
            /* mandatory parameters */
            conn.setRequestMethod("POST"); // GET for retrieval
            // put appropriate headers as seen fit
            /* optional parameters */
            conn.setRequestProperty("Content-Type", "application/json");
            /* writing post data */
            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            osw.write(postData.toString());
            osw.flush();
            osw.close();
            /* connecting */
            conn.connect();
            // Reading the status completes the request after the body stream has been closed.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                Log.i(CrashLogSyncer.class.getCanonicalName(), "response: " + stringBuilder.toString());
                return true;
            } else {
                Log.e(CrashLogSyncer.class.getCanonicalName(), "error response code = " + responseCode);
                return false;
            }
        } finally {
            conn.disconnect();
        }
    }

    public CrashLogSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        OfflineStore errorReporter = OfflineStore.getInstance(context);
        List<StreamInfo> crashLogs = errorReporter.getCrashLogs();
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();
        JSONArray postData = new JSONArray();

        //get date in utc and string format
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // An ISO-style UTC timestamp with a literal Z; Locale.US keeps the digits in ASCII
        // whatever the device locale is.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(timeZone);
        // Computed once, so every entry in the batch carries the same upload_time.
        String utc_date = formatter.format(new Date());
        JSONObject toolkitData = null;
        try {
            toolkitData = FeatureFlags.INSTANCE.toJson();
        } catch (JSONException e) {
            Log.e(CrashLogSyncer.class.getCanonicalName(), Log.getStackTraceString(e));
        }

        for (StreamInfo crashLog : crashLogs) {
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("device_id", androidId);
                requestParams.put("package_name", packageName);
                // Fields come from StreamInfo getters as the store fills them: getLanguage becomes
                // sdk_version, and further down getCodec, getMimeType, getLabel and isSelected
                // become stack_trace, crash_time, crash_data and is_handled.
                requestParams.put("sdk_version", crashLog.getLanguage());
                // DeviceInfo values have already replaced null or empty build fields with
                // placeholders.
                requestParams.put("dev", DeviceInfo.device);
                requestParams.put("man", DeviceInfo.manufacturer);
                requestParams.put("model", DeviceInfo.model);
                requestParams.put("brand", DeviceInfo.brand);
                requestParams.put("prod", DeviceInfo.product);
                UiModeManager manager =
                        (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                String deviceType =
                        (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                                ? "television"
                                : "mobile";
                requestParams.put("type", deviceType);

                //get primary abis if not null
                String primaryAbi =null;
                try {
                    // An empty ABI array throws here, and the ignored exception leaves null, which
                    // is sent as "NULLSTR"; the secondary lookup below does the same on a device
                    // with a single ABI.
                    primaryAbi = Build.SUPPORTED_ABIS[0];
                } catch (Exception e) {/*ignore*/}
                // Caps the value at 20 characters, so "arm64-v8a" (9) is sent whole and longer
                // names are cut.
                String newPrimaryAbi =    primaryAbi != null ?
                        primaryAbi.substring(0, Math.min(primaryAbi.length(), 20))
                        : "NULLSTR";
                requestParams.put("primary_abi", newPrimaryAbi);
                //get secondary abi if not null
                String secondaryAbi =null;
                try {
                    secondaryAbi = Build.SUPPORTED_ABIS[1];
                } catch (Exception e) {/*ignore*/}
                String newSecondaryAbi = secondaryAbi != null ?
                        secondaryAbi.substring(0, Math.min(secondaryAbi.length(), 20))
                        : "NULLSTR";
                requestParams.put("secondary_abi", newSecondaryAbi);
                //sign info
                boolean isDebug;
                try {
                    // Reads DEBUG from the app's generated BuildConfig by reflection; any failure,
                    // such as a missing class or field, reports true.
                    Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
                    Field DEBUG = buildConfig.getField("DEBUG");
                    isDebug = DEBUG.getBoolean(null);
                } catch (Exception e) {
                    isDebug = true; /* safety fallback */
                }
                requestParams.put("is_debug",isDebug);

                //treat a non-debuggable app as signed
                requestParams.put("is_signed",
                        (((context.getApplicationInfo()).flags
                                & ApplicationInfo.FLAG_DEBUGGABLE) == 0));

                //get vendor / source of caller apk
                String vendor = "NA";
                try {
                    String packaegName = context.getPackageName();
                    PackageManager pm = context.getPackageManager();
                    // A null installer becomes "NULLSTR", while an exception from the package
                    // manager leaves "NA".
                    vendor = DeviceInfo.orPlaceholder(pm.getInstallerPackageName(packaegName));
                } catch (Exception e) {}

                //put above extracted values
                requestParams.put("vendor",vendor);
                int apiLevel = Build.VERSION.SDK_INT;
                requestParams.put("api_level", apiLevel);
                requestParams.put("stack_trace", crashLog.getCodec());
                requestParams.put("crash_time", crashLog.getMimeType());
                requestParams.put("crash_data", crashLog.getLabel());
                requestParams.put("upload_time", utc_date);
                requestParams.put("is_handled", crashLog.isSelected());
                // The current SDK session id comes from the SdkInfo singleton.
                requestParams.put("sdkSessionId", SdkInfo.getInstance().getSessionId());
                if (toolkitData != null) {
                    requestParams.put("toolkit", toolkitData);
                }
                // An entry is added only after every put succeeded, so a JSONException leaves that
                // log out of the upload, while the clear below still counts every log that was
                // read.
                postData.put(requestParams);
            } catch (JSONException e) {
                Log.e(CrashLogSyncer.class.getCanonicalName(), e.getLocalizedMessage());
            }
        }
        // Nothing is sent when there are no logs or when every entry failed to build.
        if (postData.length() == 0) {
            return Result.success();
        }
        // The logs read above are cleared only on a 200 reply; a crash stored since then stays for
        // a later run. Success is returned either way, so WorkManager does not retry, and unsent
        // logs wait for a later run.
        try {
            boolean response = postCrashLogs(postData);
            if(response)
            errorReporter.clearCrashLogs(crashLogs.size());
        } catch (IOException e) {
            Log.e(CrashLogSyncer.class.getCanonicalName(), e.getLocalizedMessage());
        }
        return Result.success();
    }
}
