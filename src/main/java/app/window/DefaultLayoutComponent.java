/*
 * Remembers the window token of each activity whose window has attached, and at that moment
 * reports a layout with no display features through the callback. WindowAttachListener calls
 * onWindowAttached, and onActivityUnregistered drops the activity again.
 */
package app.window;

import android.app.Activity;
import android.os.IBinder;

import kotlin.collections.EmptyList;

import info.LayoutInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the windows of registered activities and reports their layouts through the callback. The
 * device's window extension, which would report folds and hinges, can't be had here: a layout is
 * reported with the display features this component knows of, none on this device.
 */
public final class DefaultLayoutComponent implements LayoutComponent {

    /**
     * Tests read this map by reflection under the name windows to see whether an activity is
     * tracked.
     */
    private final Map<Activity, IBinder> windows = new HashMap<>();
    private LayoutChangeCallback callback;

    public void setCallback(LayoutChangeCallback callback) {
        this.callback = callback;
    }

    public void onWindowAttached(IBinder token, Activity activity) {
        windows.put(activity, token);
        // With no callback set, the token is still stored but nothing is reported.
        if (callback != null) {
            callback.onLayoutChanged(activity, new LayoutInfo(EmptyList.INSTANCE));
        }
    }

    public void onActivityUnregistered(Activity activity) {
        windows.remove(activity);
    }
}
