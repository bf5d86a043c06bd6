// Stand-in for the Flutter engine's activity binding: the activity and the plugins' result listeners.
package bindings;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class ActivityBinding {
    public interface ResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public final Activity activity;
    /**
     * In this stub, plugins register by adding to these lists directly; Flutter's
     * ActivityPluginBinding instead offers add and remove methods for its listeners.
     */
    public final List<ResultListener> resultListeners = new ArrayList<>();
    public final List<PermissionListener> permissionListeners = new ArrayList<>();

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }

    /** Hands the activity's result to every listener; true when one of them took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean taken = false;
        for (ResultListener listener : new ArrayList<>(resultListeners)) {
            taken |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return taken;
    }

    /** Hands the activity's permission result to every listener; true when one of them took it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean taken = false;
        for (PermissionListener listener : new ArrayList<>(permissionListeners)) {
            taken |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return taken;
    }
}
