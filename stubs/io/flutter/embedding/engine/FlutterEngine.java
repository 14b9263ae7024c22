// Stand-in for the Flutter engine, a host program that can't be had here: it holds no Dart VM
// and runs nothing; it only lets the app's host activities and their helpers run, and keeps what
// their channels send to the Dart side (DartExecutor).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
