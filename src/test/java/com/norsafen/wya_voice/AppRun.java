/*
 * Drives the app end to end: it launches MainActivity, through a deep link when the first line is
 * one, reads steps from the input file and, after each step, runs the service starts the app
 * requested. Each started service class keeps one controller, so repeated starts reach the same
 * instance until it stops itself. At the end it destroys the remaining services and waits for
 * every ListenService's executor to finish.
 */
package com.norsafen.wya_voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import results.ResultCallback;

/**
 * The start: runs the real MainActivity under Robolectric and plays the hosts' part from an input
 * file (-Dinput=FILE), one step a line:
 *   link URI                  open (first line) or re-open the app through a deep link
 *   call METHOD [key=value…]  the Flutter UI calls the app channel; the reply is printed
 *   say PHRASE                the speech recognizer hears PHRASE
 *   wait MS                   time passes
 * Services the app asks Android to start are run after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /**
     * One controller per service class, the way Android keeps one running instance of a service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ListenService> listeners = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input")));
        // Registers a speech recognition service so that a lookup for one finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        // Microphone permission is granted up front so the app's checks for it pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = new Intent(app, MainActivity.class);
        if (!lines.isEmpty() && lines.get(0).startsWith("link ")) {
            // The link line is removed so the loop below does not deliver it again; substring(5)
            // drops "link ".
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(lines.remove(0).substring(5).trim()));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        for (String line : lines) {
            // Splits into the step word and the rest, e.g. "say turn it on" gives "say" and "turn
            // it on"; a blank line gives an empty word, which the default case skips silently.
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "link":
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                    break;
                case "call":
                    // E.g. "call start token=t locale=ru-RU" calls start with {token: "t", locale:
                    // "ru-RU"}. Every value is a string, a key without "=" gets "", and limit 2
                    // keeps any later "=" in the value.
                    String[] parts = rest.split("\\s+");
                    Map<String, Object> arguments = new HashMap<>();
                    for (int i = 1; i < parts.length; i++) {
                        String[] pair = parts[i].split("=", 2);
                        arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                    // A reply that comes later is printed when it arrives.
                    controller.get().getMessenger().invokeMethod(MainActivity.CHANNEL, parts[0], arguments, printer(parts[0]));
                    break;
                case "say":
                    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                    Bundle results = new Bundle();
                    // The phrase is the only hypothesis in the results.
                    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(rest)));
                    if (recognizer == null) {
                        System.out.println("say: no recognizer is listening");
                    } else {
                        shadowOf(recognizer).triggerOnResults(results);
                    }
                    break;
                case "wait":
                    // Runs the main-looper tasks that come due within the given milliseconds.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                    break;
                default:
                    if (!words[0].isEmpty()) System.out.println("unknown step: " + line);
            }
            runServices();
        }
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        // Waits up to 15 seconds for each ListenService executor so its queued work can finish
        // before the test ends.
        for (ListenService listener : listeners) listener.getExecutor().awaitTermination(15, TimeUnit.SECONDS);
    }

    /** Runs each service start the app asked for, as Android would, and ends the ones that stopped. */
    private void runServices() {
        // Runs pending main-looper work first, so the service starts it posts are seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's component name.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                    if (service.get() instanceof ListenService) listeners.add((ListenService) service.get());
                }
                // Every start is delivered with flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
                // A service that stopped itself is destroyed and dropped, so its next start
                // creates a new instance.
                if (shadowOf(service.get()).isStoppedBySelf()) services.remove(type).destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idles again so work posted by the service, including further starts, runs before the
            // queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Prints replies prefixed with the method name, e.g. "start -> true".
     */
    private static ResultCallback printer(String method) {
        return new ResultCallback() {
            @Override public void success(Object result) { System.out.println(method + " -> " + result); }
            @Override public void error(String code, String message, Object details) { System.out.println(method + " -> error " + code + ": " + message); }
            @Override public void notImplemented() { System.out.println(method + " -> notImplemented"); }
        };
    }
}
