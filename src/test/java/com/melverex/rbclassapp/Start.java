/*
 * Starts the app the way a launcher would: it asks the package manager for the package's launch
 * intent, loads the activity class named in its component, builds and sets up that activity with
 * the intent, then prints its class and what FlutterEngineKt.getEngine returns for it. main runs
 * the test through JUnitCore, prints each failure's trace and exits with 0 on success, otherwise
 * 1.
 */
package com.melverex.rbclassapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterEngineKt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: runs the manifest's launcher activity under Robolectric, the app's host here. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started " + activity.getClass().getName()
                + ", engine: " + FlutterEngineKt.getEngine(activity));
    }
}
