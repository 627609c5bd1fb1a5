// Stand-in for ML Kit's obfuscated background task runner, whose run(task) and executor the merged
// lambdas of ActionInvoker (kinds 4 and 5) call.
package app.update;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BackgroundTasks {
    public static final Executor executor = Executors.newSingleThreadExecutor();

    private BackgroundTasks() {
    }

    public static Object run(Runnable task) {
        task.run();
        return null;
    }
}
