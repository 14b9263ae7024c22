// Stand-in for Flutter's FlutterActivity, a host that can't be had here: it gives the activity a
// stand-in FlutterEngine when it is created, and nothing more.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
