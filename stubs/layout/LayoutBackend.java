// Stand-in for the window library's layout backend interface, which the Flutter engine calls.
package layout;

import android.content.Context;

import callbacks.ValueConsumer;

import java.util.concurrent.Executor;

public interface LayoutBackend {
    void registerWindow(Context context, Executor executor, ValueConsumer consumer);

    void unregisterWindow(ValueConsumer consumer);
}
