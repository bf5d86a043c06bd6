// Stand-in for the Flutter engine's method call handler type.
package messaging;

import app.plugin.ChannelSupport;

import results.ResultCallback;

public interface CallHandler {
    void onMethodCall(ChannelSupport call, ResultCallback result);
}
