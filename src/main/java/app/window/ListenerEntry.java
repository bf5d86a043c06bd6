package app.window;

import android.app.Activity;

import callbacks.ValueConsumer;

import concurrent.TaskExecutor;

import info.LayoutInfo;

/** One registered callback for one activity; keeps the last layout it was given. */
public final class ListenerEntry {

    public final Activity activity;

    public final TaskExecutor executor;

    public final ValueConsumer callback;

    public LayoutInfo lastLayout;

    public ListenerEntry(Activity activity, TaskExecutor executor, ValueConsumer callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void accept(LayoutInfo layout) {
        lastLayout = layout;
        executor.execute(() -> callback.accept(layout));
    }
}
