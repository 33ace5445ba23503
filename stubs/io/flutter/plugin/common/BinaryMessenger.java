// Stand-in for the Flutter embedding's BinaryMessenger: what the channels talk to Dart through.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    void send(String channel, String name, Object arguments);
}
