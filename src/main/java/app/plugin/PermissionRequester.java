/*
 * Maps the permission channel's codes to Android permissions, answers status and rationale
 * queries, and runs one permission request against the attached activity. requestPermissions
 * answers at once for codes that are granted or unknown and parks the ResultCallback in
 * pendingResult for the rest. onRequestPermissionsResult, called back through the activity
 * binding, fills in those codes from askedCodes and sends the whole map. answers and askedCodes
 * are shared between the two calls and are cleared when a new request starts.
 */
package app.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import bindings.ActivityBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import results.ResultCallback;

/**
 * Checks and asks for the runtime permissions that the app uses, named by the permission channel's
 * codes, and answers with the channel's status codes.
 */
public final class PermissionRequester implements ActivityBinding.ResultListener, ActivityBinding.PermissionListener {

    static final int REQUEST_CODE = 24;
    static final int MICROPHONE = 7;
    static final int NOTIFICATION = 17;
    static final int DENIED = 0;
    static final int GRANTED = 1;

    public final Context context;

    /**
     * Null while no activity is attached; requests then fail with an error and rationale queries
     * answer false.
     */
    public Activity activity;

    private ResultCallback pendingResult;
    private final Map<Integer, Integer> answers = new HashMap<>();
    private final List<Integer> askedCodes = new ArrayList<>();

    public PermissionRequester(Context context) {
        this.context = context;
    }

    /** The Android permission behind a code; null for a permission the manifest does not declare. */
    static String permissionName(int code) {
        return code == MICROPHONE ? Manifest.permission.RECORD_AUDIO
                : code == NOTIFICATION ? Manifest.permission.POST_NOTIFICATIONS : null;
    }

    int checkPermissionStatus(int code) {
        String name = permissionName(code);
        // A code without a permission name answers DENIED, never GRANTED.
        return name != null && context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED ? GRANTED : DENIED;
    }

    boolean shouldShowRequestPermissionRationale(int code) {
        String name = permissionName(code);
        return activity != null && name != null && activity.shouldShowRequestPermissionRationale(name);
    }

    /** Asks the activity for what is not granted yet; the reply waits for its permission result. */
    void requestPermissions(List<?> codes, ResultCallback result) {
        if (activity == null) {
            result.error("PermissionHandler.PermissionManager", "Unable to detect current Android Activity.", null);
            return;
        }
        answers.clear();
        askedCodes.clear();
        List<String> names = new ArrayList<>();
        for (Object item : codes) {
            int code = Integer.parseInt(item.toString());
            int status = checkPermissionStatus(code);
            // Unknown codes are answered DENIED without asking Android, e.g. codes [7, 5] with the
            // microphone already granted give {7: 1, 5: 0} at once.
            if (status == GRANTED || permissionName(code) == null) {
                answers.put(code, status);
            } else {
                askedCodes.add(code);
                names.add(permissionName(code));
            }
        }
        if (names.isEmpty()) {
            // A copy goes out, so clearing answers on the next request does not change the map
            // already sent.
            result.success(new HashMap<>(answers));
            return;
        }
        pendingResult = result;
        activity.requestPermissions(names.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or arriving with no request waiting, are left to
        // other listeners.
        if (requestCode != REQUEST_CODE || pendingResult == null) {
            return false;
        }
        // Android answers in the order the permissions were asked for.
        for (int i = 0; i < grantResults.length && i < askedCodes.size(); i++) {
            // Codes beyond the length of grantResults, as when it is empty, get no entry in the
            // reply; e.g. asked [7, 17] with {0, -1} gives 7 → 1 and 17 → 0.
            answers.put(askedCodes.get(i), grantResults[i] == PackageManager.PERMISSION_GRANTED ? GRANTED : DENIED);
        }
        ResultCallback result = pendingResult;
        // Cleared before replying, so a repeated result for the same request returns false instead
        // of answering twice.
        pendingResult = null;
        result.success(new HashMap<>(answers));
        return true;
    }

    /** None of the app's permissions is granted through a settings screen that returns a result. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
