// Stand-in for the Flutter embedding's DartExecutor, which here plays the Dart side: it keeps the
// handler each channel set, lets a caller call a method or listen to a stream as Dart would, and
// records what Android sends to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public static final Object NO_REPLY = "(no reply)";

    public record Message(String channel, String name, Object arguments) {}

    public final Map<String, Object> handlers = new HashMap<>();
    public final List<Message> sent = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String name, Object arguments) {
        sent.add(new Message(channel, name, arguments));
    }

    /** Calls a method as Dart would and gives the reply, or NO_REPLY. */
    public Object call(String channel, String method, Object arguments) {
        Object[] reply = {NO_REPLY};
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get(channel);
        handler.onMethodCall(new MethodCall(method, arguments), result -> reply[0] = result);
        return reply[0];
    }

    /** Listens as Dart would; each event is recorded under the name "event". */
    public void listen(String channel) {
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) handlers.get(channel);
        handler.onListen(null, event -> send(channel, "event", event));
    }
}
