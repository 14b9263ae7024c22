/*
 * Checks that the manifest gives the app's package a launch intent, and that MainActivity, built
 * with that intent and taken through setup, holds a Flutter engine that is the same object its
 * getFlutterEngine returns.
 */
package com.melverex.rbclassapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterEngineKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheFlutterHostWithAnEngine() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher", launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(FlutterEngineKt.getEngine(activity));
        assertSame(activity.getFlutterEngine(), FlutterEngineKt.getEngine(activity));
    }
}
