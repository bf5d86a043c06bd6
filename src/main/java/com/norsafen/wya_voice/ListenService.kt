/*
 * Runs as a foreground service that keeps a speech recognizer session going while `listening` is
 * true and sends recognized text as JSON pushes to `$baseUrl/api/native/push`. onStartCommand
 * takes connection settings from the intent, falling back to current values, saves them, posts the
 * ongoing notification, then posts startRecognition to the main handler. appendResult collects
 * phrases in pendingText and arms flushTask on the same handler, which punctuates and sends them;
 * the pushes themselves run one at a time on a single-thread executor. stopListening sends any
 * buffered text at once, clears the running flags and destroys the recognizer; ACTION_STOP and
 * onDestroy both lead there.
 */
package com.norsafen.wya_voice

import compat.ForegroundCompat

import support.PushTask
import H.RecognitionCallback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import org.json.JSONObject

import java.util.concurrent.Executors

/**
 * Foreground-сервис: непрерывно распознаёт речь и отправляет фразы на сервер.
 * Вопросы (что/кто/где/…/ли) отправляются с «?», остальные фразы — с точкой.
 */
class ListenService : Service() {

  /**
   * Volatile, so other threads see the reset done at each recognition start and on stop.
   */
  @JvmField @Volatile var resultPending = false

  @JvmField var recognizer: SpeechRecognizer? = null
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Pushes run off the main thread, one at a time, in submission order.
   */
  val executor = Executors.newSingleThreadExecutor()
  @JvmField var listening = false
  /**
   * Kept without a trailing slash by onStartCommand, so the push URL gets exactly one slash.
   */
  var baseUrl = ""
  var token = ""
  /**
   * Passed as EXTRA_LANGUAGE, and used as the push language on stop when no result language is
   * known.
   */
  @JvmField var locale = "ru-RU"
  var target = ""

  // распознанные фразы копятся здесь и уходят на сервер одним блоком
  // через 3 с после последнего результата
  @JvmField var pendingText = ""
  /**
   * Language of the latest appended phrase; the whole batch is sent with this one value.
   */
  @JvmField var resultLanguage = ""
  @JvmField var partialText = ""

  // состояние текущего цикла распознавания (ведёт слушатель)
  @JvmField var retryCount = 0
  @JvmField var lastEventTime = 0L
  @JvmField var hasFinalResult = false

  /**
   * Example: "где ты" appended at t=0 and "сейчас" at t=2 s gives one push at t=5 s of "где ты
   * сейчас?".
   */
  @JvmField val flushTask = Runnable {
    if (pendingText.isNotEmpty()) {
      sendToServer(addPunctuation(pendingText), resultLanguage)
      pendingText = ""
    }
  }

  val recognitionListener = RecognitionCallback(this)

  /** добавляет фразу к накопленному тексту и откладывает отправку на 3 с */
  fun appendResult(text: String, language: String) {
    // Phrases are joined with a single space; an empty buffer takes the phrase as is.
    pendingText = if (pendingText.isNotEmpty()) "$pendingText $text" else text
    resultLanguage = language
    // Removing before reposting restarts the 3 s wait on each new phrase, so only the last call's
    // timer fires.
    mainHandler.removeCallbacks(flushTask)
    mainHandler.postDelayed(flushTask, 3000L)
  }

  /**
   * Takes only the top hypothesis, trimmed; a null bundle, missing key or empty list gives "".
   */
  fun firstResult(bundle: Bundle?): String =
    bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim() ?: ""

  fun buildRecognizerIntent() = Intent(
    RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
  ).apply {
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
    putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    // Both silence thresholds are set to 5000 ms through raw extra keys.
    putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000L)
    putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000L)
    // Language switching and its allowed-language list are only added on API 34 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced")
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, arrayListOf("ru-RU", "en-US", "lv-LV"))
    }
  }

  fun startRecognition() {
    // Retries posted earlier do nothing once listening has been cleared.
    if (!listening) return
    resultPending = false
    partialText = ""
    hasFinalResult = false
    // The previous recognizer is destroyed first, so only one instance holds the microphone.
    recognizer?.destroy()
    recognizer = SpeechRecognizer.createSpeechRecognizer(this).also { sr ->
      sr.setRecognitionListener(recognitionListener)
      try {
        sr.startListening(buildRecognizerIntent())
      } catch (_: Exception) {
        // A failed start sets the status text and retries after 1.5 s; this loop repeats while
        // listening stays true.
        statusMessage = "Не удалось включить микрофон"
        scheduleRetry(1500L)
      }
    }
  }

  fun scheduleRetry(delay: Long) {
    if (!listening) return
    mainHandler.postDelayed({ startRecognition() }, delay)
  }

  fun sendToServer(text: String, language: String) {
    val url = "$baseUrl/api/native/push"
    val body = JSONObject()
      .put("text", text).put("target", target).put("lang", language)
      .toString()
    executor.execute(PushTask(url, token, body))
  }

  fun stopListening() {
    // The delayed flush is cancelled first so the same text is not sent twice.
    mainHandler.removeCallbacks(flushTask)
    // накопленный текст отправляем сразу, не дожидаясь отложенной отправки
    if (pendingText.isNotBlank()) {
      val text = addPunctuation(pendingText)
      pendingText = ""
      sendToServer(text, resultLanguage.ifBlank { locale })
    }
    listening = false
    resultPending = false
    ListenService.isRunning = false
    // Destruction is posted to the main handler, after any work already queued there.
    mainHandler.post {
      recognizer?.destroy()
      recognizer = null
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Blank input is returned untouched. Examples: "кто там" gives "кто там?", "придёшь ли ты" gives
   * "придёшь ли ты?", "привет" gives "привет.", and "ok!" stays "ok!".
   */
  fun addPunctuation(text: String): String {
    val clean = text.trim()
    if (clean.isEmpty()) return text
    // Text already ending in punctuation is returned trimmed, with nothing added.
    if (clean.last() in ".,!?;:") return clean
    val lower = clean.lowercase()
    val firstWord = lower.split(Regex("\\s+")).firstOrNull() ?: ""
    var trailing = QUESTION_WORDS.contains(firstWord)
    // The leading space means "ли" only counts as a separate word after another word.
    if (lower.endsWith(" ли") || lower.contains(" ли ")) {
      trailing = true
    }
    return "$clean${if (trailing) "?" else "."}"
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    stopListening()
    // shutdown still lets the final push queued by stopListening run.
    executor.shutdown()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopListening()
      return START_NOT_STICKY
    }
    // A missing intent or extra keeps the current value; a fresh instance starts with empty
    // baseUrl and token and so stops at the check below.
    baseUrl = intent?.getStringExtra("baseUrl")?.trimEnd('/') ?: baseUrl
    token = intent?.getStringExtra("token") ?: token
    locale = intent?.getStringExtra("locale") ?: locale
    target = intent?.getStringExtra("target") ?: target
    // Saved only when baseUrl is set; the token is not written to preferences.
    if (baseUrl.isNotEmpty()) getSharedPreferences("wya_voice", MODE_PRIVATE).edit()
      .putString("baseUrl", baseUrl).putString("locale", locale).putString("target", target).apply()
    if (baseUrl.isEmpty() || token.isEmpty()) {
      statusMessage = "Нет кода подключения"
      stopSelf()
      return START_NOT_STICKY
    }

    // тихий канал и постоянное уведомление foreground-сервиса с кнопкой «Пауза»
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only if it does not exist yet.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(NotificationChannel(CHANNEL, "WYA слушает", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Показывает, что микрофон включён"
        setShowBadge(false)
      })
    }
    // Request codes 1 and 2 keep the stop and open-app PendingIntents distinct.
    val stopIntent = PendingIntent.getService(
      this,
      1,
      Intent(this, ListenService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val openApp = PendingIntent.getActivity(
      this,
      2,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification = Notification.Builder(this, CHANNEL)
      .setContentTitle("WYA слушает")
      .setContentText("Микрофон включён — речь уходит на выбранное устройство")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setOngoing(true)
      .setContentIntent(openApp)
      .addAction(Notification.Action.Builder(null, "Пауза", stopIntent).build())
      .build()
    // On API 29+ the call goes to ForegroundCompat; older versions use startForeground with
    // NOTIF_ID.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundCompat.startForeground(this, notification)
    } else {
      startForeground(NOTIF_ID, notification)
    }

    // Checked after going foreground, so the service leaves foreground state through stopSelf.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      statusMessage = "На телефоне нет распознавания речи"
      ListenService.isRunning = false
      stopSelf()
      return START_NOT_STICKY
    }
    listening = true
    ListenService.isRunning = true
    statusMessage = ""
    // Posted, so recognition starts on the main looper after this method returns.
    mainHandler.post { startRecognition() }
    return START_STICKY
  }

  companion object {
    const val ACTION_STOP = "com.norsafen.wya_voice.STOP"
    private const val CHANNEL = "wya_voice_listening"
    private const val NOTIF_ID = 4711

    /**
     * Read by OverlayService every 500 ms to color its button.
     */
    @JvmField @Volatile
    var isRunning = false

    /** последнее сообщение о состоянии (ошибки запуска и микрофона) */
    @JvmField @Volatile
    var statusMessage = ""

    // вопросительные слова (RU/LV): если фраза начинается с одного из них,
    // оканчивается на « ли» или содержит « ли », ставим «?» вместо точки
    private val QUESTION_WORDS = listOf(
      "что", "кто", "где", "когда", "почему", "зачем", "как", "сколько", "куда", "откуда",
      "какой", "какая", "какое", "какие", "чей", "kas", "kur", "kad", "kāpēc", "kā", "cik", "kurš", "kura",
    )
  }
}
