// Stand-in for ML Kit's obfuscated model download task, whose result ActionInvoker kind 6 awaits.
package app.update;

import java.util.concurrent.Future;

public final class DownloadTask {
    public final Future<?> result;

    public DownloadTask(Future<?> result) {
        this.result = result;
    }
}
