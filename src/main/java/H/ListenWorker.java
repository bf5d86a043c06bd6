/*
 * Carries out one ListenService action chosen by mode: starting recognition (mode 0 and any
 * unlisted mode), flushing the collected phrase to the server, destroying the recognizer, or
 * running a microphone energy gate. Mode 3 blocks on audio reads, so RecognitionCallback runs it
 * on a new thread. It reads 20 ms frames while service.resultPending and service.listening both
 * hold, then posts a ResultDispatchTask to mainHandler, which decides whether to restart
 * recognition.
 */
package H;

import android.speech.SpeechRecognizer;

import com.norsafen.wya_voice.ListenService;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ListenWorker implements Runnable {

    public final int mode;

    public final ListenService service;

    public ListenWorker(ListenService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                service.startRecognition();
                return;
            }
            case 1: {
                // Flush the collected phrase in its language, or in the configured locale.
                // Cancel the delayed flush first, so this phrase is not flushed a second time when
                // that timer fires.
                service.mainHandler.removeCallbacks(service.flushTask);
                if (!StringsKt.isBlank(service.pendingText)) {
                    String text = service.addPunctuation(service.pendingText);
                    String language = service.resultLanguage;
                    // A blank detected language falls back to service.locale, the same rule
                    // onResults uses.
                    String lang = StringsKt.isBlank(language) ? service.locale : language;
                    // The pending text is emptied before sending, so it stays cleared even if
                    // sendToServer throws.
                    service.pendingText = "";
                    service.sendToServer(text, lang);
                }
                return;
            }
            case 2: {
                SpeechRecognizer recognizer = service.recognizer;
                if (recognizer != null) {
                    recognizer.destroy();
                }
                // With the field nulled, later code such as onResults calls startRecognition
                // instead of reusing the destroyed recognizer.
                service.recognizer = null;
                return;
            }
            case 3: {
                // Runs the AudioRecord energy gate off the main thread.
                Ref.BooleanRef wake = new Ref.BooleanRef();
                android.media.AudioRecord ar = null;
                try {
                    int sampleRate = 16000;
                    int channelConfig = android.media.AudioFormat.CHANNEL_IN_MONO;
                    int audioFormat = android.media.AudioFormat.ENCODING_PCM_16BIT;
                    // getMinBufferSize returns zero or a negative error code for an unsupported
                    // configuration; throwing here sends that case to the catch, which still sets
                    // wake.
                    int bufferSize = android.media.AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                    if (bufferSize <= 0) throw new IllegalStateException("no audio config");
                    ar = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC,
                            sampleRate, channelConfig, audioFormat, bufferSize * 2);
                    if (ar.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                        throw new IllegalStateException("init");
                    }
                    ar.startRecording();
                    short[] buf = new short[320]; // 20 ms frames
                    int loud = 0;
                    while (service.resultPending && service.listening) {
                        // read blocks until samples arrive; a zero or negative count (an error
                        // code) skips the energy check and the loop reads again.
                        int n = ar.read(buf, 0, buf.length);
                        if (n > 0) {
                            double sum = 0;
                            for (int i = 0; i < n; i++) sum += (double) buf[i] * buf[i];
                            // For example, a frame whose samples are all ±1000 gives sum/n =
                            // 1,000,000 and rms = 1000, which counts as loud.
                            double rms = Math.sqrt(sum / n);
                            // Speech-ish: sustained energy above ambient noise.
                            if (rms > 700) loud++; else loud = 0;
                            // loud counts consecutive loud frames: loud, loud, quiet resets it to
                            // 0, so three in a row are needed.
                            if (loud >= 3) { // ~60 ms of sustained energy -> wake the recognizer
                                wake.element = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // No permission / busy mic: preserve always-listening by restarting.
                    wake.element = true;
                } finally {
                    // Runs whether the loop ended or threw; stop and release are guarded
                    // separately, so a failing stop still releases the mic.
                    if (ar != null) {
                        try { ar.stop(); } catch (Exception ignored) {}
                        try { ar.release(); } catch (Exception ignored) {}
                    }
                }
                // Posted even when wake is false, because a flag was cleared; ResultDispatchTask
                // then clears resultPending without restarting.
                service.mainHandler.post(new ResultDispatchTask(service, wake));
                return;
            }
            default: {
                service.startRecognition();
                return;
            }
        }
    }
}
