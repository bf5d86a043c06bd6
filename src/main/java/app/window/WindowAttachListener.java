/*
 * Attached to an activity's decor view, it passes the window token to DefaultLayoutComponent the
 * first time the view attaches.
 */
package app.window;

import android.app.Activity;
import android.view.View;

/** Reports an activity's window to the component once its decor view is attached, then stops listening. */
public final class WindowAttachListener implements View.OnAttachStateChangeListener {

    public final DefaultLayoutComponent component;

    public final Activity activity;

    public WindowAttachListener(DefaultLayoutComponent component, Activity activity) {
        this.component = component;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Removed before reporting, so a view that detaches and attaches again is not reported a
        // second time.
        view.removeOnAttachStateChangeListener(this);
        component.onWindowAttached(view.getWindowToken(), activity);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
