// Stand-in for the window library's layout backend interface, which the Flutter engine calls.
package layout;

import android.content.Context;

import callbacks.ValueConsumer;
import concurrent.TaskExecutor;

public interface LayoutBackend {
    void registerWindow(Context context, TaskExecutor executor, ValueConsumer consumer);

    void unregisterWindow(ValueConsumer consumer);
}
