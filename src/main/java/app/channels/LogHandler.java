package app.channels;

import android.os.Handler;
import android.os.Looper;

import app.update.AppPreferences;

import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream handler chosen by kind. Kind 12 serves "com.zenbefen.app/service.logs": while Dart listens
 * it sends the core's log (the stderr the core writes to stderr.log in the working directory) as
 * lists of lines, first what is there, then every second the lines added since.
 */
public final class LogHandler implements EventChannel.StreamHandler {
    public final int kind;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventChannel.EventSink sink;
    private long offset;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            EventChannel.EventSink events = sink;
            if (events == null) {
                return;
            }
            List<String> lines = readNewLines();
            if (!lines.isEmpty()) {
                events.success(lines);
            }
            handler.postDelayed(this, 1000L);
        }
    };

    public LogHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        handler.removeCallbacks(poll);
        sink = events;
        offset = 0L;
        handler.post(poll);
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
        handler.removeCallbacks(poll);
    }

    private List<String> readNewLines() {
        List<String> lines = new ArrayList<>();
        File file = new File(AppPreferences.getWorkingDir(), "stderr.log");
        if (!file.isFile()) {
            return lines;
        }
        try (RandomAccessFile log = new RandomAccessFile(file, "r")) {
            // A shorter file was started anew, so it is read from the beginning.
            if (log.length() < offset) {
                offset = 0L;
            }
            log.seek(offset);
            byte[] added = new byte[(int) Math.min(log.length() - offset, 1 << 20)];
            log.readFully(added);
            String text = new String(added, StandardCharsets.UTF_8);
            // Only complete lines are sent; a partial last line waits for its end.
            int end = text.lastIndexOf('\n');
            if (end < 0) {
                return lines;
            }
            offset += text.substring(0, end + 1).getBytes(StandardCharsets.UTF_8).length;
            for (String line : text.substring(0, end).split("\n", -1)) {
                lines.add(line);
            }
        } catch (IOException e) {
            // An unreadable log sends nothing this time.
        }
        return lines;
    }
}
