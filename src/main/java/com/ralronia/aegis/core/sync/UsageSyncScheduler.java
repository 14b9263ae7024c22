/*
 * Keeps one lazily created instance. On first creation with a non-null context, it enqueues a
 * unique periodic WorkManager job running ApiUsageDataSyncer and stores the offline store and
 * package name. logCaller uses these to record which method called in, when that method's own
 * caller is in the app's package.
 */
package com.ralronia.aegis.core.sync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;

import java.util.concurrent.TimeUnit;

public final class UsageSyncScheduler {
    public static UsageSyncScheduler instance;
    public OfflineStore manager;
    public static String packageName;

    // creates the instance once and schedules the periodic usage data sync
    public static UsageSyncScheduler getInstance(Context context) {
        // With a null context and no instance yet, this returns null and schedules nothing.
        if(instance == null && context != null){
            UsageSyncScheduler internalInstance = new UsageSyncScheduler();
            if (instance != null) {
                throw new RuntimeException("Singleton class Logger can only be accessed by `getInstance()` method");
            }
            internalInstance.manager = OfflineStore.getInstance(context);
            instance = internalInstance;
            packageName = context.getPackageName();
            Constraints request = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs every 120 minutes within a 15-minute flex window, first after a 15-minute
            // delay, and only while a network is connected. Failed runs retry with linear backoff
            // starting at 120 minutes.
            PeriodicWorkRequest periodRequest = new PeriodicWorkRequest.Builder(ApiUsageDataSyncer.class,
                    120, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                    .setConstraints(request)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 120, TimeUnit.MINUTES)
                    .build();
            // KEEP leaves an already enqueued job of this name untouched, so later process starts
            // do not reset its schedule.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("ApiUsageDataSyncer",
                            ExistingPeriodicWorkPolicy.KEEP,
                            periodRequest);
        }
        return instance;
    }

    // reports the method that called into here, if its own caller belongs to the app's package
    public void logCaller(){
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if(stackTrace.length>3){
            // Stack element 3 is the method reported, and element 4 decides whether it is
            // reported.
            StackTraceElement caller = stackTrace[3];
            StackTraceElement callerCaller = stackTrace[3+1];
            // This is a substring match on the class name. packageName is set only after
            // getInstance has run with a context.
            if(callerCaller.getClassName().contains(packageName))
            {
                String methodName = caller.getMethodName();
                String className = caller.getClassName();
                // Records the reporting method and its class in the offline store.
                manager.log(methodName, className);
            }
        }
    }
}
