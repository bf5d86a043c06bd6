/*
 * Sits between the component and the tracker: a layout from DefaultLayoutComponent is matched
 * against the tracker's entries by activity. Each match records the layout and runs its consumer
 * on its own executor.
 */
package app.window;

import android.app.Activity;

import info.LayoutInfo;

/** Hands a layout reported for an activity to every listener entry of that activity. */
public final class LayoutChangeCallback {

    public final int mode;

    public final ActivityWindowTracker tracker;

    public LayoutChangeCallback(int mode, ActivityWindowTracker tracker) {
        this.mode = mode;
        this.tracker = tracker;
    }

    public void onLayoutChanged(Activity activity, LayoutInfo layout) {
        for (Object item : tracker.entries) {
            // Every element of entries must be a ListenerEntry, or the cast throws.
            ListenerEntry entry = (ListenerEntry) item;
            if (entry.activity.equals(activity)) {
                entry.accept(layout);
            }
        }
    }
}
