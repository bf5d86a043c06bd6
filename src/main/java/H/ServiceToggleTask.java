/*
 * Runs a deferred overlay action chosen by mode: 0 refreshes the bubble colour, and any other mode
 * toggles ListenService. When ListenService.isRunning it sends a STOP intent; otherwise it starts
 * the service with stored credentials, or opens MainActivity when none are stored.
 * OverlayTouchListener posts it with mode 1 after the double-tap window.
 */
package H;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norsafen.wya_voice.ListenService;
import com.norsafen.wya_voice.MainActivity;
import com.norsafen.wya_voice.OverlayService;

public final class ServiceToggleTask implements Runnable {

    public final int mode;

    public final OverlayService overlay;

    public ServiceToggleTask(OverlayService overlay, int mode) {
        this.mode = mode;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                overlay.updateColor();
                return;
            }
            default: {
                // Stop listening, or start it with the saved settings.
                if (ListenService.isRunning) {
                    overlay.startService(new Intent(overlay, ListenService.class)
                            .setAction("com.norsafen.wya_voice.STOP"));
                } else {
                    SharedPreferences prefs = overlay.getSharedPreferences("wya_voice", Context.MODE_PRIVATE);
                    String token = prefs.getString("token", "");
                    String baseUrl = prefs.getString("baseUrl", "");
                    // These guards keep the length checks below from failing on a null preference
                    // value.
                    if (token == null) token = "";
                    if (baseUrl == null) baseUrl = "";
                    // Both token and baseUrl must be non-empty; either one missing opens the app
                    // instead.
                    if (token.length() == 0 || baseUrl.length() == 0) {
                        // No login yet - the service has nothing to talk to.
                        overlay.startActivity(new Intent(overlay, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else {
                        // Unset locale and target default to "ru-RU" and "" before being passed as
                        // extras.
                        Intent svc = new Intent(overlay, ListenService.class)
                                .setAction("com.norsafen.wya_voice.START")
                                .putExtra("baseUrl", baseUrl)
                                .putExtra("token", token)
                                .putExtra("locale", prefs.getString("locale", "ru-RU"))
                                .putExtra("target", prefs.getString("target", ""));
                        // As a foreground-service start, the platform expects ListenService to
                        // call startForeground soon after it starts.
                        overlay.startForegroundService(svc);
                    }
                }
                return;
            }
        }
    }
}
