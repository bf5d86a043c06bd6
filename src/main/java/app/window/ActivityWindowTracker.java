/*
 * Tracks which listeners want window layout updates for which activities, and tells a layout
 * component when an activity starts or stops being watched. Each registration becomes a
 * ListenerEntry in a copy-on-write list. The first entry for an activity makes the component
 * attach to its window, and later entries receive the layout already recorded for that activity.
 * Unregistering removes entries by callback identity and reports activities left without entries.
 * One static lock serializes registration and unregistration across all instances, and without a
 * component every registration gets an empty layout.
 */
package app.window;

import callbacks.ValueConsumer;

import kotlin.Unit;
import kotlin.collections.EmptyList;

import info.LayoutInfo;

import layout.LayoutBackend;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

public final class ActivityWindowTracker implements LayoutBackend {
    public static volatile ActivityWindowTracker instance;
    /**
     * The list is copy-on-write, so each iteration works on a snapshot, while every change here is
     * made under the lock.
     */
    public final CopyOnWriteArrayList entries;
    public final LayoutComponent host;
    public static final ReentrantLock lock = new ReentrantLock();

    public ActivityWindowTracker(DefaultLayoutComponent host) {
        this.host = host;
        this.entries = new CopyOnWriteArrayList();
        if (host != null) {
            // Hands the component a callback holding this tracker. With no component this is
            // skipped, and both methods below short-circuit.
            host.setCallback(new LayoutChangeCallback(0, this));
        }
    }

    @Override
    public final void unregisterWindow(ValueConsumer callback) {
        lock.lock();
        try {
            if (this.host != null) {
                // Matches are collected first and then removed in one call. The comparison is by
                // reference, so an equal but distinct callback stays registered.
                ArrayList removed = new ArrayList();
                Iterator iterator = this.entries.iterator();
                while (iterator.hasNext()) {
                    ListenerEntry next = (ListenerEntry) iterator.next();
                    if (next.callback == callback) {
                        removed.add(next);
                    }
                }
                this.entries.removeAll(removed);
                Iterator it = removed.iterator();
                while (it.hasNext()) {
                    Activity activity = ((ListenerEntry) it.next()).activity;
                    // The component is only told once no remaining entry tracks the activity
                    boolean untracked = true;
                    // Checked against the list after removal. Example: with two callbacks on one
                    // activity, removing the first leaves one entry, so the component is not told;
                    // removing the second then triggers onActivityUnregistered.
                    if (!this.entries.isEmpty()) {
                        Iterator iterator2 = this.entries.iterator();
                        while (iterator2.hasNext()) {
                            if (((ListenerEntry) iterator2.next()).activity.equals(activity)) {
                                untracked = false;
                                break;
                            }
                        }
                    }
                    if (untracked) {
                        LayoutComponent component = this.host;
                        if (component != null) {
                            ((DefaultLayoutComponent) component).onActivityUnregistered(activity);
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void registerWindow(Context context, Executor executor, ValueConsumer consumer) {
        Activity activity;
        // Only an Activity can be tracked; any other context leaves result null and gets an empty
        // layout at the end.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        Object result = null;
        if (activity != null) {
            lock.lock();
            try {
                LayoutComponent component = this.host;
                if (component == null) {
                    consumer.accept(new LayoutInfo(EmptyList.INSTANCE));
                    return;
                }
                // Computed before the new entry is added, so true means some other listener
                // already watches this activity.
                boolean tracked = false;
                if (!this.entries.isEmpty()) {
                    Iterator it = this.entries.iterator();
                    while (it.hasNext()) {
                        if (((ListenerEntry) it.next()).activity.equals(activity)) {
                            tracked = true;
                            break;
                        }
                    }
                }
                ListenerEntry newEntry = new ListenerEntry(activity, executor, consumer);
                this.entries.add(newEntry);
                if (tracked) {
                    // Hand the last known layout of an already tracked activity to the new listener
                    ListenerEntry existing = null;
                    // The search starts at the head of the list and the new entry was appended, so
                    // the match is an older entry for the same activity. If that entry has no
                    // layout yet, the new listener receives nothing here.
                    Iterator it2 = this.entries.iterator();
                    while (it2.hasNext()) {
                        ListenerEntry candidate = (ListenerEntry) it2.next();
                        if (activity.equals(candidate.activity)) {
                            existing = candidate;
                            break;
                        }
                    }
                    LayoutInfo lastLayout = null;
                    if (existing != null) {
                        lastLayout = existing.lastLayout;
                    }
                    if (lastLayout != null) {
                        newEntry.lastLayout = lastLayout;
                        newEntry.callback.accept(lastLayout);
                    }
                } else {
                    DefaultLayoutComponent defaultComponent = (DefaultLayoutComponent) component;
                    // The token is read from the window's layout attributes. When it is present,
                    // the component is called at once; otherwise a WindowAttachListener for the
                    // component and activity is added to the decor view.
                    IBinder token = null;
                    Window window = activity.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        if (attributes != null) {
                            token = attributes.token;
                        }
                    }
                    if (token != null) {
                        defaultComponent.onWindowAttached(token, activity);
                    } else {
                        WindowAttachListener listener = new WindowAttachListener(defaultComponent, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(listener);
                    }
                }
            } finally {
                lock.unlock();
            }
            // Set after any Activity was processed with a component present, so the empty-layout
            // fallback below runs only for non-activity contexts.
            result = Unit.INSTANCE;
        }
        if (result == null) {
            consumer.accept(new LayoutInfo(EmptyList.INSTANCE));
        }
    }
}
