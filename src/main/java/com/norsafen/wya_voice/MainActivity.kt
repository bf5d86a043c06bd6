/*
 * Sets up the native side for a Flutter UI: the app channel's handler and the permission plugin
 * are bound in onCreate and unbound in onDestroy. Permission and activity results from Android are
 * forwarded to the ActivityBinding. View intents carrying a token query parameter fill
 * deepLinkToken, both at launch and when the running activity receives a new intent.
 */
package com.norsafen.wya_voice

import app.plugin.ChannelSupport
import app.plugin.PermissionsPlugin
import app.plugin.VoiceMethodHandler

import bindings.ActivityBinding

import messaging.PluginMessenger

import window.CallChannel

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Хост Flutter-интерфейса: создаёт мессенджер движка, вешает VoiceMethodHandler на канал приложения
 * и подключает плагин разрешений. Сам интерфейс рисует Flutter, здесь его нет.
 */
class MainActivity : Activity() {

  /** мессенджер, через который Dart-сторона вызывает каналы */
  val messenger = PluginMessenger()
  /**
   * Tests reach this plugin, the binding and the messenger through their Kotlin getters, so
   * renaming them breaks the tests.
   */
  val permissionsPlugin = PermissionsPlugin()
  lateinit var engineBinding: ChannelSupport
  lateinit var activityBinding: ActivityBinding

  /** код подключения из последней ссылки wyavoice://connect?token=…, отдаётся один раз */
  @JvmField var deepLinkToken: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CallChannel(messenger, CHANNEL).setHandler(VoiceMethodHandler(this))
    engineBinding = ChannelSupport(applicationContext, messenger)
    // The plugin is attached to the engine before the activity, and is detached in the reverse
    // order in onDestroy.
    permissionsPlugin.onAttachedToEngine(engineBinding)
    activityBinding = ActivityBinding(this)
    permissionsPlugin.onAttachedToActivity(activityBinding)
    readDeepLink(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent in step with the newest intent.
    setIntent(intent)
    readDeepLink(intent)
  }

  private fun readDeepLink(intent: Intent?) {
    if (intent?.action != Intent.ACTION_VIEW) return
    // A view intent without a token leaves the earlier token in place.
    intent.data?.getQueryParameter("token")?.let { deepLinkToken = it }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activityBinding.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    permissionsPlugin.onDetachedFromActivity()
    permissionsPlugin.onDetachedFromEngine(engineBinding)
    super.onDestroy()
  }

  companion object {
    const val CHANNEL = "com.norsafen.wya_voice/native"
  }
}
