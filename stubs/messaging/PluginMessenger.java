// Stand-in for the Flutter engine's messenger (the engine and its Dart UI can't be had here). It keeps
// one handler per channel name, and invokeMethod does what the Dart side does.
package messaging;

import app.plugin.ChannelSupport;

import java.util.HashMap;
import java.util.Map;

import results.ResultCallback;

public final class PluginMessenger {
    private final Map<String, CallHandler> handlers = new HashMap<>();

    public void setHandler(String channel, CallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Calls method on the named channel with its arguments (a map, or the plain value that some
     * channels take) and hands the reply to result. A channel with no handler answers notImplemented.
     */
    public void invokeMethod(String channel, String method, Object arguments, ResultCallback result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs at once on the caller's thread, whereas a real Dart call reaches
            // its Flutter handler asynchronously.
            handler.onMethodCall(new ChannelSupport(method, arguments), result);
        }
    }
}
