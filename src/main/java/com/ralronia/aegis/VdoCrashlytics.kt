/*
 * Installs a process-wide crash hook and schedules a periodic sync job. The hook stores any
 * uncaught exception whose stack trace mentions this SDK's package in OfflineStore, then hands it
 * to whichever handler was installed before. initialize creates the single instance once and
 * enqueues a unique periodic CrashLogSyncer job that runs only with network connectivity.
 */
package com.ralronia.aegis

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ralronia.aegis.core.offline.OfflineStore
import com.ralronia.aegis.workers.CrashLogSyncer
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class VdoCrashlytics private constructor(context: Context) {
    init {
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // handle in all threads
            // note: the following code runs in the thread where the exception occurs
            val stacktrace = Log.getStackTraceString(throwable)
            // This is a substring match on the package name, so any trace passing through SDK
            // frames is stored, and crashes elsewhere in the app are not. Reporting happens before
            // delegation because the next handler or exitProcess may end the process.
            if (stacktrace.contains("com.ralronia.aegis")) {
                // report if caused by code in this SDK
                OfflineStore.getInstance(context).report(throwable, null, false)
            }
            if (defaultUncaughtExceptionHandler != null) {
                // pass the exception on to the previously installed handler
                defaultUncaughtExceptionHandler.uncaughtException(thread, throwable)
            } else {
                // no previous handler, so terminate the process
                exitProcess(2)
            }
        }
    }

    companion object {
        @JvmStatic
        fun initialize(context: Context) {
            // Only the first call installs the handler and schedules the sync, and later calls do
            // nothing, even with another Context.
            if (vdoCrashlytics == null) {
                vdoCrashlytics = VdoCrashlytics(context)
                val periodicSyncConstraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                // The job repeats every 120 minutes with a 15-minute flex window, and its first
                // run comes after 15 minutes. On retry, the backoff grows linearly from 120
                // minutes (120, 240, 360, and so on).
                val periodicSyncRequest = PeriodicWorkRequest
                    .Builder(CrashLogSyncer::class.java, 120, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                    .setConstraints(periodicSyncConstraints)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 120, TimeUnit.MINUTES)
                    .build()
                // KEEP leaves an already enqueued "VdoCrashlytics" job untouched, so repeated
                // setup does not reset its schedule.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "VdoCrashlytics", ExistingPeriodicWorkPolicy.KEEP, periodicSyncRequest
                )
            }
        }

        private var vdoCrashlytics: VdoCrashlytics? = null
    }
}
