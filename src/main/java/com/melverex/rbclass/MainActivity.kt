/*
 * Runs the Flutter engine in a FlutterFragmentActivity, adding nothing of its own.
 */
package com.melverex.rbclass

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity: FlutterFragmentActivity() {
}
