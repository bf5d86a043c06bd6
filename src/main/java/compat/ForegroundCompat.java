/*
 * Promotes a service to the foreground with the microphone foreground-service type, using a fixed
 * notification id.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Puts a service in the foreground as a microphone service (API 29 and up). */
public final class ForegroundCompat {

    /** The notification id that ListenService uses. */
    static final int NOTIFICATION_ID = 4711;

    private ForegroundCompat() {}

    public static void startForeground(Service service, Notification notification) {
        // Calling again with the same id replaces the shown notification rather than adding a
        // second one.
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
