/*
 * Drives ListenService end to end under Robolectric. setUp starts a loopback PushServer that
 * prints each accepted push into out. start() sends "start" over MainActivity's channel and then
 * runs the service from the intent the activity started. Tests fire recognizer callbacks through
 * ShadowSpeechRecognizer and move main-looper time with idle() to reach the service's timers. They
 * read the printed pushes only after draining the service's executor.
 */
package com.norsafen.wya_voice;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static android.speech.SpeechRecognizer.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.*;
import android.speech.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import server.PushServer;
import support.PushTask;

@RunWith(RobolectricTestRunner.class)
public class ListenServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private HttpServer server;
    private String url;
    private MainActivity activity;
    private ServiceController<ListenService> controller;
    private ListenService service;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive each test in the same JVM, so without this reset a status from an
        // earlier test would leak into the assertions.
        ListenService.isRunning = false;
        ListenService.statusMessage = "";
        // Port 0 lets the OS pick a free port, which the next line reads back; only requests
        // bearing "tok" get printed, the token start("tok") hands to the service.
        server = PushServer.start(0, "tok", new PrintStream(out, true, UTF_8));
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        server.stop(0);
    }

    private void start(String token) {
        // A mutable copy is needed because Map.of is immutable; a null token leaves the key out,
        // the case startStopsWithoutTokenOrRecognizer checks.
        Map<String, Object> args = new HashMap<>(Map.of("baseUrl", url, "locale", "ru-RU", "target", "tv"));
        if (token != null) args.put("token", token);
        Reply.call(activity, MainActivity.CHANNEL, "start", args);
        // Robolectric records started services without running them, so the intent the activity
        // started is popped and taken through onCreate and onStartCommand with startId 1.
        controller = Robolectric.buildService(ListenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
        idle(0);
    }

    private void listen() {
        // An entry for RecognitionService.SERVICE_INTERFACE makes recognition look available;
        // without it the service stops with the no-recognition status.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        start("tok");
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever became due; idle(0) runs
     * only tasks already due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static SpeechRecognizer sr() { return ShadowSpeechRecognizer.getLatestSpeechRecognizer(); }

    private static Bundle results(String text, String... lang) {
        Bundle b = new Bundle();
        b.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        if (lang.length > 0) b.putString("detected_language", lang[0]);
        return b;
    }

    private String pushes() throws Exception {
        // Pushes run on the service's executor, so waiting for a no-op submitted after them lets
        // them finish before out is read; get throws TimeoutException after 10 s.
        service.getExecutor().submit(() -> {}).get(10, TimeUnit.SECONDS);
        return out.toString(UTF_8);
    }

    private static String push(String text, String lang) {
        // Matches PushServer's output: "push ", the JSON body, then println's newline; text and
        // lang go in without JSON escaping.
        return "push {\"text\":\"" + text + "\",\"target\":\"tv\",\"lang\":\"" + lang + "\"}\n";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 s of real time, and drains the main looper
        // each round so work from other threads can post back.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(0); }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void resultsPushedTogether3sAfterLast() throws Exception {
        listen();
        shadowOf(sr()).triggerOnResults(results("как дела"));
        idle(2000);
        shadowOf(sr()).triggerOnResults(results("привет"));
        // It is now 4999 ms after the first result but 2999 ms after the second, which restarted
        // the 3 s wait, so nothing is pushed yet.
        idle(2999);
        assertEquals("", pushes());
        idle(1);
        // Both results leave as one push: joined by a space, punctuated as a whole, with lang
        // taken from the start locale.
        assertEquals(push("как дела привет?", "ru-RU"), pushes());
    }

    @Test
    public void silenceAfterSpeechPushesPartialAndRestarts() throws Exception {
        listen();
        SpeechRecognizer first = sr();
        shadowOf(first).triggerOnPartialResults(results("алло"));
        shadowOf(first).triggerOnError(ERROR_NO_MATCH);
        // The replacement recognizer appears exactly 400 ms after the error, and the partial text
        // is pushed 3000 ms after it with a full stop.
        idle(399);
        assertSame(first, sr());
        idle(1);
        assertNotSame(first, sr());
        idle(2600);
        assertEquals(push("алло.", "ru-RU"), pushes());
    }

    @Test
    public void silenceWithoutSpeechWaitsFor3LoudFrames() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        AtomicBoolean loud = new AtomicBoolean();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // reads starts at 1, so while loud is false the frames run 1000, 1000, 700 and
                // repeat, never three loud frames in a row.
                boolean quiet = reads.incrementAndGet() % 3 == 0 && !loud.get();
                Arrays.fill(buf, off, off + size, (short) (quiet ? 700 : 1000));
                return size;
            }
        });
        listen();
        SpeechRecognizer first = sr();
        shadowOf(first).triggerOnError(ERROR_SPEECH_TIMEOUT);
        // The old recognizer is destroyed at once, yet no new one starts over 30 reads of that
        // pattern while the result stays pending; all-1000 frames then bring one.
        assertTrue(shadowOf(first).isDestroyed());
        await(() -> reads.get() > 30);
        idle(0);
        assertSame(first, sr());
        assertTrue(service.resultPending);
        loud.set(true);
        await(() -> sr() != first);
    }

    @Test
    public void errorsSetStatusAndRetryWithBackoff() {
        listen();
        // In order, the waits are 500, 1000, 2000, 4000 and 4000 ms, then 1500 for a busy
        // recognizer; once onReadyForSpeech clears the status, a network error waits 500 ms again.
        retry(ERROR_NETWORK, 500);
        assertEquals("Нет интернета", ListenService.statusMessage);
        retry(ERROR_AUDIO, 1000);
        assertEquals("Микрофон недоступен", ListenService.statusMessage);
        retry(ERROR_SERVER, 2000);
        retry(ERROR_SERVER, 4000);
        retry(ERROR_SERVER, 4000);
        retry(ERROR_RECOGNIZER_BUSY, 1500);
        shadowOf(sr()).triggerOnReadyForSpeech(new Bundle());
        assertEquals("", ListenService.statusMessage);
        retry(ERROR_NETWORK, 500);
    }

    private static void retry(int error, long delay) {
        SpeechRecognizer before = sr();
        shadowOf(before).triggerOnError(error);
        idle(delay - 1);
        assertSame(before, sr());
        idle(1);
        assertNotSame(before, sr());
    }

    @Test
    public void stopPushesPendingAndStops() throws Exception {
        listen();
        shadowOf(sr()).triggerOnResults(results("kur tu", "lv-LV"));
        Reply.call(activity, MainActivity.CHANNEL, "stop", Map.of());
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The pending result goes out at once, not after 3 s, with the detected lv-LV instead of
        // the locale; the later idle(3000) shows it is not sent twice.
        assertEquals(push("kur tu?", "lv-LV"), pushes());
        assertFalse(ListenService.isRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        idle(3000);
        assertEquals(push("kur tu?", "lv-LV"), pushes());
    }

    @Test
    public void startStopsWithoutTokenOrRecognizer() {
        start(null);
        assertEquals("Нет кода подключения", ListenService.statusMessage);
        assertTrue(shadowOf(service).isStoppedBySelf());
        start("tok");
        assertEquals("На телефоне нет распознавания речи", ListenService.statusMessage);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void punctuationRules() {
        // Built without onCreate, which addPunctuation does not need. Only the first case gets a
        // full stop and the others shown get a question mark; text already ending in ! is only
        // trimmed.
        ListenService s = Robolectric.buildService(ListenService.class).get();
        assertEquals("дом.", s.addPunctuation("дом"));
        assertEquals("Где ты?", s.addPunctuation("Где ты"));
        assertEquals("kur tu?", s.addPunctuation("kur tu"));
        assertEquals("знаешь ли ты?", s.addPunctuation("знаешь ли ты"));
        assertEquals("придёт ли?", s.addPunctuation("придёт ли"));
        assertEquals("Всё хорошо!", s.addPunctuation("  Всё хорошо! "));
    }

    @Test
    public void pushTaskNeverThrows() throws Exception {
        // The wrong token gets 401, and connecting to port 0 fails; run() must return normally
        // both times, printing nothing.
        new PushTask(url + "/api/native/push", "wrong", "{}").run();
        new PushTask("http://127.0.0.1:0/api/native/push", "tok", "{}").run();
        assertEquals("", out.toString(UTF_8));
    }
}
