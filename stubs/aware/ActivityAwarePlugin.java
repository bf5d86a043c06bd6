// Stand-in for the Flutter engine's activity-aware plugin type.
package aware;

import bindings.ActivityBinding;

public interface ActivityAwarePlugin {
    void onAttachedToActivity(ActivityBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void attachToActivity(ActivityBinding binding);

    void onDetachedFromActivity();
}
