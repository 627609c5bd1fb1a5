package com.zenbefen.zenbefen.start;

import android.app.Activity;
import android.content.Intent;
import android.service.quicksettings.TileService;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The Dart side and the system, played from lines of text. One command a line:
 * <pre>
 * call CHANNEL METHOD [JSON]         a Dart call; prints the reply
 * listen CHANNEL [JSON]              listens on an event channel; prints each event
 * cancel CHANNEL                     stops listening
 * answer CHANNEL METHOD JSON         what Dart answers when native code invokes METHOD
 * tile CLASS start|stop|click|lock|unlock   drives a quick-settings tile (CLASS in bg/)
 * broadcast ACTION [JSON-extras]     sends a broadcast
 * intent CLASS [JSON-extras] [ACTION]  delivers an intent to MainActivity or starts CLASS
 * result ok|cancel                   answers the activity MainActivity started for a result
 * permission grant|deny              answers MainActivity's last permission prompt
 * wait MILLIS                        lets time pass, running what is due
 * # ...                              a comment
 * </pre>
 * Calls native code makes towards Dart print as "dart CHANNEL METHOD ARGS"; started and stopped
 * services, and notifications, print as they happen.
 */
public final class StartScript {
    private final BufferedReader in;

    public StartScript(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public void run() throws IOException {
        AppHost.start();
        AppHost.out.println("started " + AppHost.activity.get().getClass().getSimpleName());
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                execute(line);
            } catch (RuntimeException | ReflectiveOperationException e) {
                AppHost.out.println("failed " + line + ": " + e);
            }
        }
        AppHost.stop();
        AppHost.out.println("stopped");
    }

    @SuppressWarnings("unchecked")
    private void execute(String line) throws ReflectiveOperationException {
        String[] part = line.split("\\s+", 4);
        switch (part[0]) {
            case "call": {
                String json = part.length > 3 ? part[3] : null;
                DartExecutor.Reply reply = AppHost.call(part[1], part[2], AppHost.fromJson(json));
                AppHost.out.println(part[1] + " " + part[2] + " -> " + AppHost.show(reply));
                break;
            }
            case "listen":
                AppHost.listen(part[1], AppHost.fromJson(rest(line, 2)));
                break;
            case "cancel":
                AppHost.dart.cancel(part[1], null);
                AppHost.pump();
                break;
            case "answer":
                AppHost.answer(part[1], part[2], AppHost.fromJson(part.length > 3 ? part[3] : null));
                break;
            case "tile": {
                Class<?> type = Class.forName("com.zenbefen.zenbefen.bg." + part[1]);
                TileService tile = AppHost.tile((Class<? extends TileService>) type, part[2]);
                var qs = tile.getQsTile();
                AppHost.out.println("tile " + part[1] + " " + (qs == null ? "no tile"
                        : qs.getState() + " " + qs.getLabel() + " / " + qs.getSubtitle()));
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(part[1]).setPackage(AppHost.context().getPackageName());
                putExtras(intent, (Map<String, Object>) AppHost.fromJson(rest(line, 2)));
                AppHost.broadcast(intent);
                break;
            }
            case "intent": {
                String[] args = line.split("\\s+", 3);
                Class<?> type = Class.forName("com.zenbefen.zenbefen." + args[1]);
                Intent intent = new Intent();
                String extras = args.length > 2 ? args[2] : null;
                if (extras != null && !extras.startsWith("{")) {
                    intent.setAction(extras);
                    extras = null;
                } else if (extras != null && extras.contains("} ")) {
                    intent.setAction(extras.substring(extras.lastIndexOf("} ") + 2));
                    extras = extras.substring(0, extras.lastIndexOf("} ") + 1);
                }
                putExtras(intent, (Map<String, Object>) AppHost.fromJson(extras));
                Activity shown = AppHost.intent((Class<? extends Activity>) type, intent);
                AppHost.out.println("activity " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " finished" : " shown"));
                break;
            }
            case "result":
                AppHost.activityResult("ok".equals(part[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                break;
            case "permission":
                AppHost.permissionResult("grant".equals(part[1]));
                break;
            case "wait": {
                long end = System.currentTimeMillis() + Long.parseLong(part[1]);
                AppHost.await(() -> System.currentTimeMillis() >= end, Long.parseLong(part[1]) + 1000);
                break;
            }
            default:
                AppHost.out.println("unknown command: " + part[0]);
        }
    }

    private static String rest(String line, int words) {
        String[] part = line.split("\\s+", words + 1);
        return part.length > words ? part[words] : null;
    }

    private static void putExtras(Intent intent, Map<String, Object> extras) {
        if (extras == null) return;
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            Object value = extra.getValue();
            if (value instanceof Integer) intent.putExtra(extra.getKey(), (Integer) value);
            else if (value instanceof Long) intent.putExtra(extra.getKey(), (Long) value);
            else if (value instanceof Boolean) intent.putExtra(extra.getKey(), (Boolean) value);
            else if (value instanceof Number) intent.putExtra(extra.getKey(), ((Number) value).doubleValue());
            else intent.putExtra(extra.getKey(), String.valueOf(value));
        }
    }
}
