/*
 * Handles touches on the overlay bubble window, keeping gesture state in mutable Ref holders
 * passed in by its creator so values survive between events. ACTION_DOWN records the pointer and
 * window start positions, and ACTION_MOVE moves the window once the pointer passes touchSlop.
 * ACTION_UP either saves the dragged position or tells single from double taps with a 300 ms
 * window, deferring the single-tap ServiceToggleTask on overlay.handler.
 */
package H;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norsafen.wya_voice.MainActivity;
import com.norsafen.wya_voice.OverlayService;

import kotlin.jvm.internal.Ref;

// A single tap toggles listening, a double tap opens the app, a drag moves the bubble.
public final class OverlayTouchListener implements View.OnTouchListener {

    public final Ref.FloatRef startX;

    public final Ref.FloatRef startY;

    /**
     * Window x at touch-down; each move adds the total pointer offset to it rather than stepping
     * from the previous move.
     */
    public final Ref.IntRef originX;

    public final WindowManager.LayoutParams params;

    public final Ref.IntRef originY;

    /**
     * Set once the pointer passes touchSlop and kept until the next ACTION_DOWN; while true,
     * ACTION_UP saves the position instead of counting a tap.
     */
    public final Ref.BooleanRef dragged;

    public final int touchSlop;

    /** Service that owns the overlay bubble. */
    public final OverlayService overlay;

    public final ImageView bubble;

    /**
     * Time of the last tap that scheduled a single tap; reset to 0 after a double tap so the next
     * tap cannot pair with it.
     */
    public final Ref.LongRef lastTap;

    /** Holds the delayed single-tap task so it can be canceled on double tap. */
    public final Ref.ObjectRef pendingTap;

    public OverlayTouchListener(Ref.FloatRef startX, Ref.FloatRef startY, Ref.IntRef originX, WindowManager.LayoutParams params,
                         Ref.IntRef originY, Ref.BooleanRef dragged, int touchSlop, OverlayService overlay, ImageView bubble,
                         Ref.LongRef lastTap, Ref.ObjectRef pendingTap) {
        this.startX = startX;
        this.startY = startY;
        this.originX = originX;
        this.params = params;
        this.originY = originY;
        this.dragged = dragged;
        this.touchSlop = touchSlop;
        this.overlay = overlay;
        this.bubble = bubble;
        this.lastTap = lastTap;
        this.pendingTap = pendingTap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The same handler posts and removes the pending tap, so removeCallbacks can find it.
        Handler handler = overlay.handler;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX.element = event.getRawX();
                startY.element = event.getRawY();
                originX.element = params.x;
                originY.element = params.y;
                dragged.element = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - startX.element;
                float dy = event.getRawY() - startY.element;
                // Slop is checked per axis: with touchSlop 8, dx 5 and dy 10 starts a drag.
                if (!dragged.element && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragged.element = true;
                }
                if (dragged.element) {
                    // For example, origin 100 and dx 40.7 give params.x 140, as the cast
                    // truncates.
                    params.x = originX.element + (int) dx;
                    params.y = originY.element + (int) dy;
                    // A failed layout update is ignored; params already hold the new position for
                    // the next update.
                    try { if (overlay.windowManager != null) overlay.windowManager.updateViewLayout(bubble, params); } catch (Exception ignored) {}
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged.element) {
                    // Only a drag saves; the values go to the wya_voice preferences, and apply
                    // writes them asynchronously.
                    overlay.getSharedPreferences("wya_voice", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("overlayX", params.x)
                            .putInt("overlayY", params.y)
                            .apply();
                    return true;
                }
                long now = System.currentTimeMillis();
                // Taps at t and t+250 ms form a double tap and cancel the single task before it
                // runs; a tap at t+350 ms comes after that task ran and starts a new single tap.
                if (now - lastTap.element <= 300) {
                    // Second quick tap (double) -> cancel pending single, open the panel.
                    Runnable pending = (Runnable) pendingTap.element;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    pendingTap.element = null;
                    lastTap.element = 0L;
                    // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity;
                    // SINGLE_TOP reuses MainActivity if it is already on top.
                    overlay.startActivity(new Intent(overlay, MainActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    return true;
                }
                lastTap.element = now;
                // Defer the single-tap start so a following second tap can cancel it and open the panel.
                Runnable task = new ServiceToggleTask(overlay, 1);
                pendingTap.element = task;
                handler.postDelayed(task, 300);
                return true;
        }
        // Other actions, such as ACTION_CANCEL, are not consumed.
        return false;
    }
}
