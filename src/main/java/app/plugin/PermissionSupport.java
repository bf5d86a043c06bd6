/*
 * Serves both the settings and the services slot of the permission handler. openAppSettings starts
 * the system details screen for this app's package and reports whether that worked, and
 * checkServiceStatus always answers SERVICE_NOT_APPLICABLE.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Mode 0 opens the app's settings screen; mode 1 answers the status of a permission's service. */
public final class PermissionSupport {

    static final int SERVICE_NOT_APPLICABLE = 2;

    public final int mode;

    public PermissionSupport(int mode) {
        this.mode = mode;
    }

    boolean openAppSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The microphone and notifications hang on no service that can be switched off. */
    int checkServiceStatus() {
        return SERVICE_NOT_APPLICABLE;
    }
}
