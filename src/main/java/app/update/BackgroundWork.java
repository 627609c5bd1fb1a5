package app.update;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread for small jobs handed over from the Flutter channels. */
public final class BackgroundWork {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BackgroundWork() {
    }
}
