package H;

import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.norsafen.wya_voice.ListenService;

import kotlin.text.StringsKt;

/**
 * For silence, this flushes the partial text, then either retries quickly or waits on the mic
 * energy gate. Other errors set a status message and retry with backoff.
 */
public final class RecognitionCallback implements RecognitionListener {

    public final ListenService service;

    public RecognitionCallback(ListenService service) {
        this.service = service;
    }

    @Override public void onReadyForSpeech(Bundle params) {
        ListenService.statusMessage = "";
        // Reaching readiness resets the backoff, so the next error starts again at 500 ms.
        service.retryCount = 0;
    }

    @Override public void onBeginningOfSpeech() {
    }

    @Override public void onRmsChanged(float rmsdB) {
    }

    @Override public void onBufferReceived(byte[] buffer) {
    }

    @Override public void onEvent(int eventType, Bundle params) {
    }

    @Override public void onEndOfSpeech() {
        // Результат придёт в onResults().
    }

    @Override public void onError(int error) {
        // ERROR_NO_MATCH и ERROR_SPEECH_TIMEOUT (тишина) — не ошибка: если в памяти есть
        // частичный результат, отправляем его как финал.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            if (!StringsKt.isBlank(service.partialText)) {
                service.appendResult(service.partialText, service.locale);
                // This timestamp feeds the 5 s quick-restart check just below.
                service.lastEventTime = System.currentTimeMillis();
                service.partialText = "";
            }
            // Речь была меньше 5 с назад — быстро поднимаем новую сессию.
            if (service.hasFinalResult
                    && System.currentTimeMillis() - service.lastEventTime < 5000) {
                service.scheduleRetry(400);
                return;
            }
            // The resultPending check stops a second gate thread from starting while one is still
            // waiting.
            if (service.listening && !service.resultPending) {
                // Otherwise drop the recognizer and wait on the mic for sound before restarting it.
                service.resultPending = true;
                SpeechRecognizer recognizer = service.recognizer;
                if (recognizer != null) {
                    recognizer.destroy();
                }
                service.recognizer = null;
                // The gate blocks in AudioRecord.read, so it runs on its own thread rather than
                // the main thread.
                new Thread(new ListenWorker(service, 3)).start();
            }
            return;
        }
        ListenService.statusMessage = error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || error == SpeechRecognizer.ERROR_NETWORK
                ? "Нет интернета"
                : error == SpeechRecognizer.ERROR_AUDIO
                ? "Микрофон недоступен"
                : error == SpeechRecognizer.ERROR_SERVER
                ? "Сервер распознавания не ответил"
                : error == SpeechRecognizer.ERROR_CLIENT
                ? "Распознавание перезапускается"
                : error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                ? "Нет разрешения на микрофон"
                : error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                ? "Служба распознавания переподключается"
                : "Распознавание: ошибка " + error + ", переподключаюсь";

        // retryCount 0, 1, 2 and 3 or more give 500, 1000, 2000 and 4000 ms. The shift stops at 3,
        // so the 5000 cap is never reached.
        long delay;
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            // Busy recognizer: fixed pause.
            delay = 1500;
        } else {
            // Бэкофф: 500*2^n, но не дольше 5 с. Успешный onResults/onReadyForSpeech
            // сбрасывает счётчик.
            delay = Math.min(5000, 500L << Math.min(service.retryCount, 3));
        }
        // The counter also grows on busy errors, so a later error of another kind waits longer.
        service.retryCount++;
        service.scheduleRetry(delay);
    }

    @Override public void onPartialResults(Bundle partialResults) {
        String partial = service.firstResult(partialResults);
        if (!StringsKt.isBlank(partial)) {
            service.partialText = partial;

            // Every partial result pushes the pending flush 3 s from now, so it only fires
            // once the pause between phrases exceeds 3 s.
            if (service.pendingText.length() > 0) {
                Handler h = service.mainHandler;
                h.removeCallbacks(service.flushTask);
                h.postDelayed(service.flushTask, 3000);
            }
            service.hasFinalResult = true;
        }
    }

    @Override public void onResults(Bundle results) {
        String spoken = service.firstResult(results);
        // Without a detected language fall back to the configured locale.
        String lang = results != null ? results.getString("detected_language") : null;
        if (lang == null) {
            lang = "";
        }
        if (!StringsKt.isBlank(spoken)) {
            service.appendResult(spoken, StringsKt.isBlank(lang) ? service.locale : lang);
            service.lastEventTime = System.currentTimeMillis();
        }
        // The partial is cleared after a final result, so a later silence error does not send it
        // again.
        service.partialText = "";
        service.retryCount = 0;
        if (!service.listening) {
            return;
        }
        // Keep listening with the same recognizer; if that fails, start recognition anew.
        SpeechRecognizer recognizer = service.recognizer;
        if (recognizer == null) {
            service.startRecognition();
            return;
        }
        try {
            // Any exception while reusing the recognizer falls back to starting recognition from
            // scratch.
            recognizer.startListening(service.buildRecognizerIntent());
        } catch (Exception e) {
            service.startRecognition();
        }
    }
}
