/*
 * Runs MainActivity under Robolectric and calls its two channels, the app channel and the
 * permission channel, checking the replies and the intents the app starts. next pulls service
 * starts one at a time from the started-service queue, and runService runs ListenService directly,
 * so each test decides which starts actually run. Each test gets a fresh activity, and
 * ListenService's static status is reset first.
 */
package com.norsafen.wya_voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognitionService;

import app.plugin.VoiceMethodHandler;
import callbacks.KeyEventResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // The status reply reflects these static fields, so they are reset for each test.
        ListenService.isRunning = false;
        ListenService.statusMessage = "";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    Object call(String method, Object args) {
        // Returns only the success value of the reply.
        return Reply.call(activity, MainActivity.CHANNEL, method, args).value;
    }

    Reply perm(String method, Object arg) {
        // Arguments go through as given, e.g. a bare code 7 or a list of codes.
        return Reply.call(activity, "flutter.baseflow.com/permissions/methods", method, arg);
    }

    void runService(Intent intent) {
        // Creates a new ListenService and runs one start with the given intent.
        Robolectric.buildService(ListenService.class, intent).create().startCommand(0, 1);
    }

    Intent link(String token) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("wyavoice://connect?token=" + token));
    }

    Intent next(Class<?> service) {
        // Consumes the next requested service start and checks which class it targets.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startAndStop() {
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        // Before any start, status reports not running and no error.
        assertEquals(Map.of("running", false, "error", ""), call("status", null));
        var args = Map.of("baseUrl", "http://h", "token", "t", "locale", "ru-RU", "target", "pc");
        assertEquals(true, call("start", args));
        var started = next(ListenService.class);
        // Each start argument is passed to the service as a string extra of the same name.
        for (String key : args.keySet()) assertEquals(args.get(key), started.getStringExtra(key));
        runService(started);
        assertEquals(Map.of("running", true, "error", ""), call("status", null));
        call("stop", null);
        // Stopping is sent to the service as a start with ACTION_STOP.
        assertEquals(ListenService.ACTION_STOP, next(ListenService.class).getAction());
    }

    @Test
    public void startWithoutToken() {
        call("start", Map.of("baseUrl", "http://h"));
        runService(shadowOf(app).getNextStartedService());
        // Without a token the service records its error in status and is not running.
        assertEquals(Map.of("running", false, "error", "Нет кода подключения"), call("status", null));
    }

    @Test
    public void tokensAndUnknownMethod() {
        assertEquals("", call("loadToken", null));
        call("saveToken", Map.of("token", "abc"));
        assertEquals("abc", call("loadToken", null));
        // A method the app channel does not know answers notImplemented.
        assertTrue(Reply.call(activity, MainActivity.CHANNEL, "nope", null).notImplemented);
    }

    @Test
    public void overlay() {
        // Without overlay permission, enabling answers false, opens the overlay permission
        // settings and stores no overlayOn flag.
        assertEquals(false, call("overlayEnable", null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(activity.getSharedPreferences("wya_voice", 0).contains("overlayOn"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("overlayEnable", null));
        next(OverlayService.class);
        assertEquals(true, call("overlayStatus", null));
        call("overlayDisable", null);
        // Disabling sends ACTION_HIDE to OverlayService, and status answers false afterwards.
        assertEquals(OverlayService.ACTION_HIDE, next(OverlayService.class).getAction());
        assertEquals(false, call("overlayStatus", null));
    }

    @Test
    public void deepLinkToken() {
        controller = Robolectric.buildActivity(MainActivity.class, link("T1")).setup();
        activity = controller.get();
        assertEquals("T1", call("takeDeepLinkToken", null));
        // The token is handed out once; a second take answers an empty string until a new link
        // arrives.
        assertEquals("", call("takeDeepLinkToken", null));
        controller.newIntent(link("T2"));
        assertEquals("T2", call("takeDeepLinkToken", null));
    }

    @Test
    public void keyEventReply() throws Exception {
        List<Boolean> got = new ArrayList<>();
        VoiceMethodHandler reply = new VoiceMethodHandler(new VoiceMethodHandler((KeyEventResponse) got::add));
        reply.onMessage(new JSONObject("{\"handled\":true}"));
        reply.onMessage(null);
        reply.onMessage(new JSONObject("{}"));
        // A reply with handled true gives true; a null message, or one without handled, gives
        // false.
        assertEquals(List.of(true, false, false), got);
    }

    @Test
    public void requestPermissions() {
        Reply reply = perm("requestPermissions", List.of(7, 17));
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A result with another request code is ignored, and the reply stays pending.
        activity.onRequestPermissionsResult(99, asked, new int[] {0, 0});
        assertEquals(0, reply.answers);
        activity.onRequestPermissionsResult(24, asked, new int[] {0, -1});
        assertEquals(1, reply.answers);
        // grantResults {0, -1} map to 1 for code 7 and 0 for code 17, since PERMISSION_GRANTED is
        // 0.
        assertEquals(Map.of(7, 1, 17, 0), reply.value);
    }

    @Test
    public void requestWithoutActivity() {
        activity.getPermissionsPlugin().onDetachedFromActivity();
        // With the activity detached, the request is refused with an error and no permission
        // dialog is asked for.
        assertNotNull(perm("requestPermissions", List.of(7)).errorCode);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionQueries() {
        assertEquals(0, perm("checkPermissionStatus", 7).value);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, perm("checkPermissionStatus", 7).value);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertEquals(true, perm("shouldShowRequestPermissionRationale", 7).value);
        assertEquals(true, perm("openAppSettings", null).value);
        var settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.norsafen.wya_voice", settings.getDataString());
        // Service status is 2, not applicable, whatever the code.
        assertEquals(2, perm("checkServiceStatus", 7).value);
        assertTrue(perm("nope", null).notImplemented);
    }

    @Test
    public void destroyDetaches() {
        var binding = activity.getActivityBinding();
        controller.destroy();
        assertTrue(binding.permissionListeners.isEmpty());
        assertTrue(binding.resultListeners.isEmpty());
        // After destroy the binding holds no listeners and the permission channel has no handler.
        assertTrue(perm("checkServiceStatus", 7).notImplemented);
    }
}
