/*
 * Carries two values through the plugin layer and, when built from the permission parts, answers
 * the permission channel. The two-value constructor leaves the permission parts null, and the
 * context constructor leaves secondary null, so argument() on such an instance returns null.
 * onMethodCall takes the method name and argument from the incoming call object and hands them to
 * PermissionRequester or a PermissionSupport. It replies through the ResultCallback, except for
 * requestPermissions, whose reply is left to the requester.
 */
package app.plugin;

import android.content.Context;

import java.util.List;
import java.util.Map;

import messaging.CallHandler;

import results.ResultCallback;

/**
 * One class in three roles: the engine binding (primary the application Context, secondary the
 * PluginMessenger), a method call (primary the method name, secondary its arguments), and, built
 * from the permission parts, the handler of the permission channel.
 */
public final class ChannelSupport implements CallHandler {

    public final Object primary;

    public final Object secondary;

    public final PermissionSupport settings;

    public final PermissionRequester requester;

    public final PermissionSupport services;

    public ChannelSupport(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
        this.settings = null;
        this.requester = null;
        this.services = null;
    }

    public ChannelSupport(Context context, PermissionSupport settings, PermissionRequester requester, PermissionSupport services) {
        this.primary = context;
        this.secondary = null;
        this.settings = settings;
        this.requester = requester;
        this.services = services;
    }

    /** Reads one entry of a method call's argument map; null when the call has no arguments. */
    public Object argument(String key) {
        // When secondary is set it must be a Map, or the cast throws.
        return secondary == null ? null : ((Map<?, ?>) secondary).get(key);
    }

    /** The permission channel's methods; a permission is named by its code, sent as the plain argument. */
    @Override
    public void onMethodCall(ChannelSupport call, ResultCallback result) {
        // String.valueOf turns a null method name into "null", which falls through to
        // notImplemented instead of throwing.
        switch (String.valueOf(call.primary)) {
            case "checkPermissionStatus":
                // Parsing the argument's text accepts a code sent either as a number or as a
                // string, e.g. 7 or "7".
                result.success(requester.checkPermissionStatus(Integer.parseInt(call.secondary.toString())));
                break;
            case "checkServiceStatus":
                result.success(services.checkServiceStatus());
                break;
            case "requestPermissions":
                // No reply is sent here: the requester answers at once, or later when the
                // permission result arrives.
                requester.requestPermissions((List<?>) call.secondary, result);
                break;
            case "shouldShowRequestPermissionRationale":
                result.success(requester.shouldShowRequestPermissionRationale(Integer.parseInt(call.secondary.toString())));
                break;
            case "openAppSettings":
                // Uses this handler's own primary, the context it was built with, not the call's
                // primary.
                result.success(settings.openAppSettings((Context) primary));
                break;
            default:
                result.notImplemented();
        }
    }
}
