package com.melverex.rbclassapp;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.metadata.StreamInfo;
import com.ralronia.aegis.core.metadata.UsageRecord;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerView;

import example.PlayerActivity;
import platform.PlatformServer;
import platform.StatsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Telemetry under Robolectric (the app's host here), to the stand-in stats server. Usage and crashes:
 * the app makes SDK calls and has an SDK crash, then WorkManager's test host runs the SDK's periodic
 * jobs, which post them; prints what the stand-in received and the tables left. An analytics
 * session: plays a video that the run makes by token through the README's example player to its
 * end, closes the player, and prints the session (the PUT) and its JSON-Patch updates.
 */
@RunWith(RobolectricTestRunner.class)
public class Telemetry {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Telemetry.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void usageAndCrashes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startProcess(app, (thread, e) -> System.out.println("process handler got: " + e));
        PlatformServer server = new PlatformServer(Files.createTempDirectory("media").toFile());
        new StatsServer(server);
        VdoCrashlytics.initialize(app);
        sdkCalls();
        crash(() -> new VdoInitParams.Builder().enableOfflinePlayback());
        crash(() -> {
            throw new IllegalStateException("the app's own fault");
        });
        printTables(app);
        runWorkers(app);
        server.log.forEach(line -> System.out.println("stats stand-in received: " + line));
        printTables(app);
        server.stop();
    }

    @Test
    public void session() throws Exception {
        File folder = Play.video(Files.createTempDirectory("videos").toFile(), "v1", 10, false, "eng");
        PlatformServer server = new PlatformServer(folder.getParentFile());
        server.serveMeta("https://wv.license.example/wv");
        StatsServer stats = new StatsServer(server);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        PlayerActivity.events = new Play.Printer();
        ActivityController<PlayerActivity> controller = Play.open(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        for (int i = 0; i < 150; i++) {
            Play.idle(100);
        }
        controller.pause().stop().destroy();
        Play.idle(500);
        for (List<String> session : stats.sessions.values()) {
            System.out.println("session PUT: " + session.get(0));
            session.subList(1, session.size()).forEach(patch -> System.out.println("update: " + patch));
        }
        server.stop();
    }

    /** A few calls of the SDK's public methods, as an app makes them. */
    static void sdkCalls() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VdoPlayerView view = new VdoPlayerView(activity);
        view.setResizeMode(view.getResizeMode());
        view.setResizeMode(3);
        new VdoInitParams.Builder().setAutoplay(true).setAllowAdbDebugging(false);
    }

    /** Runs that code on a thread of its own and lets what it throws go uncaught. */
    static void crash(Runnable code) throws InterruptedException {
        Thread thread = new Thread(code);
        thread.start();
        thread.join();
    }

    /**
     * A device starts each app process with a default uncaught-exception handler (the runtime's, that
     * ends the process) and with the SDK's singletons unset; Robolectric keeps one class loader for
     * many tests, and its JVM has no such handler. This gives the test or run a new process's state,
     * with that handler, and WorkManager's test host in place of the manifest's start-up provider.
     */
    static void startProcess(Context app, Thread.UncaughtExceptionHandler runtime) throws ReflectiveOperationException {
        Thread.setDefaultUncaughtExceptionHandler(runtime);
        UsageSyncScheduler.instance = null;
        java.lang.reflect.Field crashlytics = VdoCrashlytics.class.getDeclaredField("vdoCrashlytics");
        crashlytics.setAccessible(true);
        crashlytics.set(null, null);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /** What the device's job scheduler does when the SDK's periodic jobs are due and the network is up. */
    static void runWorkers(Context app) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (String name : new String[] {"ApiUsageDataSyncer", "VdoCrashlytics"}) {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
                driver.setAllConstraintsMet(work.getId());
                driver.setInitialDelayMet(work.getId());
                driver.setPeriodDelayMet(work.getId());
            }
        }
    }

    static void printTables(Context app) {
        OfflineStore store = OfflineStore.getInstance(app);
        System.out.println("usage_log: " + store.getUsageRecords().size() + " rows");
        for (UsageRecord record : store.getUsageRecords()) {
            System.out.println("  " + record.getApi() + "." + record.getFunction() + " x" + record.count);
        }
        System.out.println("crash_log: " + store.getCrashLogs().size() + " rows");
        for (StreamInfo crash : store.getCrashLogs()) {
            System.out.println("  " + crash.getCodec().split("\n")[0]);
        }
    }
}
