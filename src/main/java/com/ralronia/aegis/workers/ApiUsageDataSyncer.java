/*
 * Uploads API function usage counts as one JSON request. doWork reads the usage records from the
 * offline store, maps each "api.function" pair to its count, adds device and app details, and
 * passes the object to postUsage. postUsage POSTs it and reports whether the server answered 200.
 * The records are cleared only after such a reply; otherwise they stay in the store for a later
 * run.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.metadata.UsageRecord;
import com.ralronia.aegis.core.offline.OfflineStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker {

    /**
     * Returns true only on HTTP 200, so a 201 or 204 counts as failure; network errors reach the
     * caller as IOException.
     */
    public static boolean postUsage(JSONObject postData) throws IOException {

        URL url = new URL("https://stats.example/api/usage/log/");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            /* required to enable writing */
        conn.setDoOutput(true);

            /* mandatory parameters */
        conn.setRequestMethod("POST"); // GET for retrieval
        // put appropriate headers as seen fit
        /* optional parameters */

        conn.setRequestProperty("Content-Type", "application/json");
            /* writing post data */
        OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        // The whole body is written and the stream closed before getResponseCode, which completes
        // the request and waits for the status.
        osw.write(postData.toString());
        osw.flush();
        osw.close();

            /* connecting */
        conn.connect();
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
            // The reply body is only logged; its content does not affect the result.
            Log.i(ApiUsageDataSyncer.class.getCanonicalName(), "response: " + stringBuilder.toString());
            return true;
        } else {
            Log.e(ApiUsageDataSyncer.class.getCanonicalName(), "error response code = " + responseCode);
            return false;
        }
    }

    public ApiUsageDataSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        OfflineStore errorReporter = OfflineStore.getInstance(getApplicationContext());
        List<UsageRecord> usageRecords = errorReporter.getUsageRecords();
        JSONObject requestParams = new JSONObject();
        //loop over api/fn and get count
        JSONObject usageData = new JSONObject();
        for (UsageRecord usageRecord : usageRecords) {
            try {
                String model = usageRecord.getApi() + "." + usageRecord.getFunction();
                // Records sharing an api and function map to the same key, so a later count
                // replaces an earlier one.
                usageData.put(model, usageRecord.count);
            } catch (JSONException e) {
                Logger.log(ApiUsageDataSyncer.class.getCanonicalName(), Log.getStackTraceString(e));
            }
        }
        // With no records the worker succeeds without any network request.
        if (usageRecords.size() == 0) {
            return Result.success();
        }
        // The platform's per-device ANDROID_ID setting identifies the device.
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();

        try {

            requestParams.put("device_id", androidId);
            requestParams.put("package_name", packageName);
            // The SDK version is a fixed string rather than a value read at run time.
            requestParams.put("sdk_version", "1.28.11");
            requestParams.put("os", "android");
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // Any UI mode other than television is reported as mobile.
            String deviceType = manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? "television" : "mobile";
            requestParams.put("device_type", deviceType);
            int apiLevel = Build.VERSION.SDK_INT;
            requestParams.put("api_level", apiLevel);
            requestParams.put("fns", usageData);
        } catch (JSONException e) {
            Log.d(ApiUsageDataSyncer.class.getCanonicalName(), Log.getStackTraceString(e));
        }
        try {
            boolean response = postUsage(requestParams);
            if(response)
            errorReporter.clearUsageRecords();
        } catch (IOException e) {
            Logger.log(ApiUsageDataSyncer.class.getCanonicalName(), Log.getStackTraceString(e));
        }
        // Success is returned even after an IOException or a non-200 reply, so WorkManager does
        // not retry; the records kept in the store wait for the next run.
        return Result.success();
    }
}
