// Stand-in for the Flutter engine's plugin type; the binding holds the app context and the messenger.
package engine;

import app.plugin.ChannelSupport;

public interface EnginePlugin {
    void onAttachedToEngine(ChannelSupport binding);

    void onDetachedFromEngine(ChannelSupport binding);
}
