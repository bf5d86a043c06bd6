// Stand-in for the Flutter engine's method channel: a named channel on a messenger.
package window;

import messaging.CallHandler;
import messaging.PluginMessenger;

public final class CallChannel {
    private final PluginMessenger messenger;
    private final String name;

    public CallChannel(PluginMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(CallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
