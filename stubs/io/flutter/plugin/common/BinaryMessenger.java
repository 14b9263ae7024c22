// Stand-in for Flutter's BinaryMessenger, the engine's line to the Dart side, which can't be had
// here: it takes each method call that a channel sends, by the channel's name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, String method, Object arguments);
}
