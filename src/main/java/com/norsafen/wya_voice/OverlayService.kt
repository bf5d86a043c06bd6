/*
 * Shows a round microphone button in a system overlay window and keeps its color in step with
 * ListenService.isRunning by polling. onStartCommand adds the button once when overlay drawing is
 * allowed and the action isn't ACTION_HIDE; any other start removes the button, ends polling and
 * stops the service. The start position comes from "overlayX"/"overlayY" in the "wya_voice"
 * preferences. Touch state lives in the Ref holders handed to OverlayTouchListener together with
 * the layout params and this service.
 */
package com.norsafen.wya_voice

import H.OverlayTouchListener

import kotlin.jvm.internal.Ref

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView

/** Плавающая кнопка микрофона поверх всех экранов (SYSTEM_ALERT_WINDOW); цвет показывает, слушает ли ListenService. */
class OverlayService : Service() {

  @JvmField var windowManager: WindowManager? = null
  private var overlayView: ImageView? = null
  /**
   * Null means not painted yet, so the first updateColor call always sets a background; it is
   * reset to null when the button is removed.
   */
  private var lastActiveState: Boolean? = null
  @JvmField val handler = Handler(Looper.getMainLooper())

  override fun onBind(intent: Intent?): IBinder? = null

  /** обновить цвет кнопки, если статус ListenService изменился; проверка повторяется каждые 500 мс */
  fun updateColor() {
    // With no view the poll loop ends here, since nothing is reposted.
    if (overlayView == null) return
    val active = ListenService.isRunning
    if (lastActiveState != active) {
      lastActiveState = active
      overlayView!!.setBackground(GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // "#B3341A" marks listening, "#F47A20" marks idle.
        setColor(Color.parseColor(if (active) "#B3341A" else "#F47A20"))
      })
    }
    // Reposts itself every 500 ms; removeCallbacksAndMessages(null) on hide or destroy ends the
    // loop.
    handler.postDelayed({ updateColor() }, 500L)
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    if (overlayView != null) try {
      windowManager?.removeView(overlayView!!)
    } catch (_: Exception) {}
    overlayView = null
    lastActiveState = null
    super.onDestroy()
  }

  /**
   * Truncates: at density 2.75, 52 dp gives 143 px.
   */
  private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action != ACTION_HIDE && Settings.canDrawOverlays(this)) {
      // Repeated start commands reuse the existing button instead of adding a second one.
      if (overlayView == null) {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val btn = ImageView(this).apply {
          setImageResource(android.R.drawable.ic_btn_speak_now)
          setColorFilter(Color.WHITE)
          val pad = dpToPx(12)
          setPadding(pad, pad, pad, pad)
          elevation = dpToPx(6).toFloat()
        }
        val params = WindowManager.LayoutParams(
          dpToPx(52), dpToPx(52),
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT,
        ).apply {
          // With START|TOP gravity, x and y are offsets from the top-left corner.
          gravity = Gravity.START or Gravity.TOP
          x = getSharedPreferences("wya_voice", MODE_PRIVATE).getInt("overlayX", dpToPx(12))
          y = getSharedPreferences("wya_voice", MODE_PRIVATE).getInt("overlayY", dpToPx(200))
        }
        overlayView = btn
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        // Single tap toggles listening from the saved settings, double tap opens the app, drag moves it.
        btn.setOnTouchListener(OverlayTouchListener(
          Ref.FloatRef(), Ref.FloatRef(), Ref.IntRef(), params, Ref.IntRef(), Ref.BooleanRef(),
          touchSlop, this, btn, Ref.LongRef(), Ref.ObjectRef<Runnable>(),
        ))
        windowManager!!.addView(btn, params)
        // Paints the initial color and starts the polling loop.
        updateColor()
      }
      return START_STICKY
    }
    // Hide path, also taken when overlay permission is missing.
    handler.removeCallbacksAndMessages(null)
    if (overlayView != null) try {
      windowManager?.removeView(overlayView!!)
    } catch (_: Exception) {}
    overlayView = null
    lastActiveState = null
    stopSelf()
    return START_NOT_STICKY
  }

  companion object {
    const val ACTION_HIDE = "com.norsafen.wya_voice.OVERLAY_HIDE"
  }
}
