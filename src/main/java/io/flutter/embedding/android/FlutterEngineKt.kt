/*
 * Gives every Activity an engine property: the flutterEngine of a FlutterActivity or
 * FlutterFragmentActivity, and null for any other activity.
 */
@file:JvmName("FlutterEngineKt")

package io.flutter.embedding.android

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine

val Activity.engine: FlutterEngine?
	get() {
	  return if (this is FlutterActivity) {
	    this.flutterEngine
	  } else if (this is FlutterFragmentActivity) {
	    this.flutterEngine
	  } else {
	    null
	  }
	}
