/*
 * Connects a permission requester to a method channel and to the current activity. On engine
 * attach, a PermissionRequester is built from the binding's context and wrapped with two
 * PermissionSupport objects in a ChannelSupport, which becomes the channel's handler; engine
 * detach clears that handler. Activity attach gives the requester the activity and registers it
 * for activity results and permission results, and activity detach undoes both.
 */
package app.plugin;

import aware.ActivityAwarePlugin;

import bindings.ActivityBinding;

import engine.EnginePlugin;

import messaging.PluginMessenger;

import window.CallChannel;

import android.app.Activity;
import android.content.Context;

public final class PermissionsPlugin implements EnginePlugin, ActivityAwarePlugin {

    public CallChannel channel;
    public PermissionRequester handler;
    public ActivityBinding activityBinding;

    @Override
    public final void onDetachedFromEngine(ChannelSupport binding) {
        channel.setHandler(null);
        channel = null;
    }

    @Override
    public final void onAttachedToEngine(ChannelSupport binding) {
        // The binding's primary value is cast to a Context and its secondary value to a messenger,
        // so the binding must carry those types.
        Context context = (Context) binding.primary;
        handler = new PermissionRequester(context);
        PluginMessenger messenger = (PluginMessenger) binding.secondary;
        channel = new CallChannel(messenger, "flutter.baseflow.com/permissions/methods");
        ChannelSupport manager = new ChannelSupport(context, new PermissionSupport(0), handler, new PermissionSupport(1));
        channel.setHandler(manager);
    }

    @Override
    public final void onAttachedToActivity(ActivityBinding binding) {
        attachToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        // The same requester object that was registered on attach is the one removed from both
        // listener lists here.
        PermissionRequester requester = handler;
        if (requester != null) {
            requester.activity = null;
        }
        if (activityBinding != null) {
            activityBinding.resultListeners.remove(requester);
            activityBinding.permissionListeners.remove(requester);
        }
        activityBinding = null;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // A configuration change is treated as a full detach, so the activity reference and both
        // listener registrations are dropped.
        onDetachedFromActivity();
    }

    @Override
    public final void attachToActivity(ActivityBinding binding) {
        Activity activity = binding.activity;
        PermissionRequester requester = handler;
        if (requester != null) {
            requester.activity = activity;
        }
        activityBinding = binding;
        binding.resultListeners.add(requester);
        activityBinding.permissionListeners.add(requester);
    }
}
