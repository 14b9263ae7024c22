/*
 * Holds a single compile-time string constant, shared under the name
 * EXTRA_DESTROY_ENGINE_WITH_ACTIVITY.
 */
package io.flutter.embedding.android

object FlutterFlags {
  const val EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity"
}
