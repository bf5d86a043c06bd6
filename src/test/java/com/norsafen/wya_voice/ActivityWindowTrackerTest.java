/*
 * Checks ActivityWindowTracker against a DefaultLayoutComponent with a queue-backed executor. This
 * lets a test control when consumer calls run and tell them apart from calls made directly on the
 * registering thread. Layouts reach got1 and got2 through the consumers c1 and c2. The tests cover
 * the first report, replay to a later listener, waiting for the decor view, unregistering, locking
 * against another thread, and contexts that are not activities.
 */
package com.norsafen.wya_voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.Looper;
import app.window.ActivityWindowTracker;
import app.window.DefaultLayoutComponent;
import app.window.ListenerEntry;
import callbacks.ValueConsumer;
import info.LayoutInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityWindowTrackerTest {
    private final List<Runnable> queue = new ArrayList<>();
    /**
     * Queues tasks instead of running them; only runQueue runs them.
     */
    private final Executor executor = queue::add;
    private final DefaultLayoutComponent component = new DefaultLayoutComponent();
    private final ActivityWindowTracker tracker = new ActivityWindowTracker(component);
    private final List<LayoutInfo> got1 = new ArrayList<>(), got2 = new ArrayList<>();
    private final ValueConsumer<LayoutInfo> c1 = got1::add, c2 = got2::add;

    private void runQueue() {
        // Runs a snapshot, so tasks queued while running wait for the next call.
        List<Runnable> tasks = new ArrayList<>(queue);
        queue.clear();
        tasks.forEach(Runnable::run);
    }

    private static Activity launched() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean tracked(Activity activity) throws Exception {
        Field f = DefaultLayoutComponent.class.getDeclaredField("windows");
        f.setAccessible(true);
        // Reads the component's private windows map to see whether the activity is still tracked.
        return ((Map<?, ?>) f.get(component)).containsKey(activity);
    }

    @Test
    public void registerDeliversLayoutThroughExecutorAndReplaysItToSecondListener() {
        Activity activity = launched();
        // The first layout goes through the executor, so nothing arrives until the queue runs.
        tracker.registerWindow(activity, executor, c1);
        assertTrue(got1.isEmpty());
        runQueue();
        assertEquals(1, got1.size());
        assertTrue(got1.get(0).displayFeatures.isEmpty());

        // A second listener is given the stored layout at once, without the executor, and it is
        // the same object.
        tracker.registerWindow(activity, executor, c2);
        assertEquals(1, got2.size());
        assertSame(got1.get(0), got2.get(0));
    }

    @Test
    public void windowNotYetAttachedIsReportedWhenDecorViewAttaches() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // After create only, the window has no token yet, so nothing can be reported.
        assertNull(controller.get().getWindow().getAttributes().token);
        tracker.registerWindow(controller.get(), executor, c1);
        runQueue();
        assertTrue(got1.isEmpty());

        controller.start().resume().visible();
        // Idling the looper lets the decor view attach, which reports the layout through
        // WindowAttachListener.
        shadowOf(Looper.getMainLooper()).idle();
        runQueue();
        assertEquals(1, got1.size());
    }

    @Test
    public void unregisterTellsComponentOnlyWhenActivityHasNoEntryLeft() throws Exception {
        Activity activity = launched();
        tracker.registerWindow(activity, executor, c1);
        runQueue();
        tracker.registerWindow(activity, executor, c2);

        // Removing c1 leaves c2, so the component keeps the activity. A new attach then reaches
        // only c2, giving c1 one layout and c2 two: the replay plus the new one.
        tracker.unregisterWindow(c1);
        assertEquals(1, tracker.entries.size());
        assertSame(c2, ((ListenerEntry) tracker.entries.get(0)).callback);
        assertTrue(tracked(activity));
        component.onWindowAttached(new Binder(), activity);
        runQueue();
        assertEquals(1, got1.size());
        assertEquals(2, got2.size());

        tracker.unregisterWindow(c2);
        assertTrue(tracker.entries.isEmpty());
        assertFalse(tracked(activity));
    }

    @Test
    public void unregisterWaitsWhileAnotherThreadRegisters() throws Exception {
        Activity activity = launched();
        tracker.registerWindow(activity, executor, c1);
        runQueue();
        Thread[] other = new Thread[1];
        boolean[] waited = new boolean[1];
        // This consumer is called on the registering thread during registerWindow. The thread it
        // starts must still be blocked in unregisterWindow 300 ms later.
        tracker.registerWindow(activity, executor, layout -> {
            other[0] = new Thread(() -> tracker.unregisterWindow(c1));
            other[0].start();
            try {
                other[0].join(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            waited[0] = other[0].isAlive();
        });
        other[0].join();
        assertTrue(waited[0]);
        // Once registration returns, c1 is removed and the new entry is the one left.
        assertEquals(1, tracker.entries.size());
    }

    @Test
    public void nonActivityContextOrNoComponentGetsEmptyLayoutOnce() {
        // A non-activity context gets one empty layout directly, with nothing queued.
        tracker.registerWindow(RuntimeEnvironment.getApplication(), executor, c1);
        assertEquals(1, got1.size());
        assertTrue(got1.get(0).displayFeatures.isEmpty());

        // With no component, an activity is answered the same way and no entry is kept.
        ActivityWindowTracker bare = new ActivityWindowTracker(null);
        bare.registerWindow(launched(), executor, c2);
        assertEquals(1, got2.size());
        assertTrue(got2.get(0).displayFeatures.isEmpty());
        assertTrue(bare.entries.isEmpty());
        assertTrue(queue.isEmpty());
    }
}
