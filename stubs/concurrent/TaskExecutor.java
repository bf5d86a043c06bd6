// Stand-in for a runtime helper: the executor a layout listener is called on.
package concurrent;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
}
