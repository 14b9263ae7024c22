// Stand-in for the engine's DartExecutor, its messenger to the Dart side. No Dart runs here: it
// keeps each method call sent to it ("channel: method"), in the order received, for a run or test
// to read.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void send(String channel, String method, Object arguments) {
        received.add(channel + ": " + method + (arguments == null ? "" : " " + arguments));
    }

    public List<String> getReceived() {
        return received;
    }
}
