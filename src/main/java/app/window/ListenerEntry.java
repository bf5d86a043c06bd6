/*
 * Holds one consumer registered for one activity, together with the executor it must be called on.
 */
package app.window;

import android.app.Activity;

import callbacks.ValueConsumer;

import info.LayoutInfo;

import java.util.concurrent.Executor;

/** One registered callback for one activity; keeps the last layout it was given. */
public final class ListenerEntry {

    public final Activity activity;

    public final Executor executor;

    public final ValueConsumer callback;

    public LayoutInfo lastLayout;

    public ListenerEntry(Activity activity, Executor executor, ValueConsumer callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void accept(LayoutInfo layout) {
        // lastLayout is set on the calling thread before the executor runs, so a later reader sees
        // it even while the consumer call is still queued.
        lastLayout = layout;
        executor.execute(() -> callback.accept(layout));
    }
}
