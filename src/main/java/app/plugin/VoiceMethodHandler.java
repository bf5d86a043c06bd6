/*
 * Answers channel method calls by driving the listening service, the overlay service and the
 * stored preferences of the app's main activity, and it also relays key event replies.
 * onMethodCall casts the target to MainActivity, dispatches on the method name and replies once
 * through the result callback; unknown names get notImplemented. onMessage instead treats the
 * target as another VoiceMethodHandler whose own target receives the handled flag. The token and
 * overlay branches share one private preferences file.
 */
package app.plugin;

import callbacks.KeyEventResponse;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import messaging.CallHandler;
import messaging.ReplyListener;

import results.ResultCallback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.norsafen.wya_voice.ListenService;
import com.norsafen.wya_voice.MainActivity;
import com.norsafen.wya_voice.OverlayService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceMethodHandler implements CallHandler, ReplyListener {

    public final Object target;

    public VoiceMethodHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(ChannelSupport call, ResultCallback result) {
        String method;
        String token;
        MainActivity mainActivity = (MainActivity) this.target;
        // A missing method name becomes the empty string, which matches no branch and ends in
        // notImplemented.
        if (call.primary != null) {
            method = (String) call.primary;
        } else {
            method = "";
        }
        boolean overlayOn = true;
        if (method.equals("status")) {
            // Builds a two-entry map from the service's static running flag and status message,
            // and LinkedHashMap keeps "running" ahead of "error" in the reply.
            Pair[] pairs = new Pair[2];
            pairs[0] = new Pair("running", ListenService.isRunning);
            pairs[1] = new Pair("error", ListenService.statusMessage);
            Map map = new LinkedHashMap(MapsKt.mapCapacity(2));
            for (int i = 0; i < 2; i++) {
                Pair pair = pairs[i];
                map.put(pair.getFirst(), pair.getSecond());
            }
            result.success(map);
        } else if (method.equals("stop")) {
            Intent intent = new Intent(mainActivity, ListenService.class);
            intent.setAction("com.norsafen.wya_voice.STOP");
            mainActivity.startService(intent);
            result.success(Boolean.TRUE);
        } else if (method.equals("start")) {
            Intent intent = new Intent(mainActivity, ListenService.class);
            intent.setAction("com.norsafen.wya_voice.START");
            // The four arguments are copied into the intent without any checks.
            intent.putExtra("baseUrl", (String) call.argument("baseUrl"));
            intent.putExtra("token", (String) call.argument("token"));
            intent.putExtra("locale", (String) call.argument("locale"));
            intent.putExtra("target", (String) call.argument("target"));
            // The start request uses a foreground service start, while the stop request goes
            // through startService to deliver its STOP action.
            mainActivity.startForegroundService(intent);
            result.success(Boolean.TRUE);
        } else if (method.equals("saveToken")) {
            mainActivity.getSharedPreferences("wya_voice", Context.MODE_PRIVATE).edit().putString("token", (String) call.argument("token")).apply();
            result.success(Boolean.TRUE);
        } else if (method.equals("loadToken")) {
            // Falls back to the empty string when no token is stored, so the reply is never null.
            String saved = mainActivity.getSharedPreferences("wya_voice", Context.MODE_PRIVATE).getString("token", "");
            result.success(saved == null ? "" : saved);
        } else if (method.equals("overlayStatus")) {
            // Replies true only when the stored flag is set and overlay permission is still
            // granted, so a revoked permission yields false even with the flag on.
            if (mainActivity.getSharedPreferences("wya_voice", Context.MODE_PRIVATE).getBoolean("overlayOn", false)) {
                if (!Settings.canDrawOverlays(mainActivity)) {
                    overlayOn = false;
                }
            } else {
                overlayOn = false;
            }
            result.success(Boolean.valueOf(overlayOn));
        } else if (method.equals("overlayEnable")) {
            // Without overlay permission, the system settings page for this package is opened and
            // false is returned. The flag is not stored, so the caller must call again after
            // permission is granted.
            if (!Settings.canDrawOverlays(mainActivity)) {
                mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                result.success(Boolean.FALSE);
                return;
            }
            mainActivity.getSharedPreferences("wya_voice", Context.MODE_PRIVATE).edit().putBoolean("overlayOn", true).apply();
            mainActivity.startService(new Intent(mainActivity, OverlayService.class).setAction("com.norsafen.wya_voice.OVERLAY_SHOW"));
            result.success(Boolean.TRUE);
        } else if (method.equals("overlayDisable")) {
            mainActivity.getSharedPreferences("wya_voice", Context.MODE_PRIVATE).edit().putBoolean("overlayOn", false).apply();
            mainActivity.startService(new Intent(mainActivity, OverlayService.class).setAction("com.norsafen.wya_voice.OVERLAY_HIDE"));
            result.success(Boolean.TRUE);
        } else if (method.equals("takeDeepLinkToken")) {
            // The pending deep-link token is handed out only once: it is cleared after reading, so
            // a second call gets the empty string.
            String pending = mainActivity.deepLinkToken;
            if (pending == null) {
                token = "";
            } else {
                token = pending;
            }
            mainActivity.deepLinkToken = null;
            result.success(token);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onMessage(Object message) {
        VoiceMethodHandler owner = (VoiceMethodHandler) target;
        boolean handled = false;
        // A null message counts as not handled, and a JSON error is logged and also reported as
        // not handled.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponse) owner.target).onHandled(handled);
    }

}
