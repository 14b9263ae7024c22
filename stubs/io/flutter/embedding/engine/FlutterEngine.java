// Stand-in for the Flutter engine, a host program that can't be had here: it holds no Dart VM
// and runs nothing; it only lets the app's host activities and their helpers run.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    private final Context context;

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
