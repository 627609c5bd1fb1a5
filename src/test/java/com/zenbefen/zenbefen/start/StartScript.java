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
 * call CHANNEL METHOD [JSON]         a Dart call; prints the reply ($last in JSON: the last
 *                                    successful reply's value, e.g. an operation token;
 *                                    $last.KEY: that map's value at KEY, as JSON; $token:
 *                                    the last begin_vpn_operation's token; {"$bytes":[1,2]}:
 *                                    a byte array, as Dart sends a Uint8List)
 * listen CHANNEL [JSON]              listens on an event channel; prints each event
 * cancel CHANNEL                     stops listening
 * answer CHANNEL METHOD JSON         what Dart answers when native code invokes METHOD
 * tile CLASS start|stop|click|lock|unlock   drives a quick-settings tile (CLASS in bg/); an
 *                                    activity the tile opens is started
 * pick TEXT                          taps the row TEXT in the list of the activity last started
 * broadcast ACTION [JSON-extras]     sends a broadcast
 * intent CLASS [JSON-extras] [ACTION]  delivers an intent to MainActivity or starts CLASS
 * result ok|cancel                   answers the activity MainActivity started for a result
 * permission grant|deny              answers MainActivity's last permission prompt
 * wait MILLIS                        lets time pass, running what is due
 * send CHANNEL METHOD [JSON]         a Dart call answered later (a popup's pick); the reply
 *                                    prints when it arrives (JSON as for call)
 * popup [TITLE]                      prints the popup menu on screen, or taps its item TITLE
 * corrupt PATH                       damages a file of the app (PATH in its data dir): flips
 *                                    its last byte
 * grant PERMISSION                   the user granted PERMISSION earlier (no prompt shows);
 *                                    grant vpn: the user consented to the VPN dialog earlier
 * tap ID [ACTION-INDEX]              taps notification ID (once it shows), or that action button
 * wifi connected|validated|lost      the system reports the Wi-Fi network to the network monitors
 * install PACKAGE user|system #RRGGBB LABEL   the system installs an app using the internet,
 *                                    its icon a square of that colour
 * notifications on|off               the user allows or turns off the app's notifications
 * traffic SENT RECEIVED              the app's traffic counters (bytes) from now on
 * idle on|off                        the device enters or leaves idle (doze) mode; the system
 *                                    sends its DEVICE_IDLE_MODE_CHANGED broadcast
 * clock SECONDS                      the clock moves on by SECONDS
 * app background|foreground          the user leaves MainActivity (paused, stopped) or returns
 * request true|false                 a native request to turn the VPN on or off for Dart
 *                                    (BarkSystemControl.request; "setEnabled" once Dart is ready)
 * vpn start|stop                     brings the VPN up (after VpnFixtures.prepare) or down as Dart does
 * vpn prepare                        only VpnFixtures.prepare: access, mode, options, core setup
 * blackbox serve|post JSON|reject TOKEN  the black-box event-stream stand-in (stubs/servers):
 *                                    serve sets zenbefen.blackbox.base; post streams an event
 * update serve DIR|stall BYTES|release|device APK [noinstall]  the update host's stand-in
 *                                    (stubs/servers) serving DIR's files, zenbefen.update.base
 *                                    set; stall holds the next file after BYTES until release
 *                                    drops it; device: arm64, app signed like APK, may install
 * core settings JSON|start           Dart's gRPC call to the core stand-in: ChangeZenbefenSettings
 *                                    with JSON, or Start of the prepared mode's config
 * network wifi|cellular|none         the system's default network from now on (non-VPN, internet,
 *                                    validated; interface wlan0 or rmnet0), or none
 * activity destroy|create            the system destroys MainActivity (its engine detaches), or
 *                                    the user opens the app again; services keep running
 * probe serve|requests               the probe check endpoints' stand-in (stubs/servers): serve
 *                                    sets zenbefen.probe.base and zenbefen.probe.server;
 *                                    requests prints the requests it answered and the configs
 *                                    the core stand-in was started with
 * probe answer PATH STATUS|next STATUS [DELAY]  what the stand-in answers for PATH from now
 *                                    on, or for the next request (after DELAY ms)
 * probe vpn                          the VPN up as Dart brings it, running a managed mode with
 *                                    a vless-ws and an ss2022 variant (ProbeFixtures)
 * # ...                              a comment
 * </pre>
 * Calls native code makes towards Dart print as "dart CHANNEL METHOD ARGS"; started and stopped
 * services, notifications, activities the app starts and sockets it protects print as they happen.
 */
public final class StartScript {
    private final BufferedReader in;
    private String last = "";
    private Object lastValue;
    private final Map<DartExecutor.Reply, String> sent = new java.util.LinkedHashMap<>();
    private servers.BlackBoxStreamServer blackBoxServer;
    private Activity shown;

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
                sent.entrySet().removeIf(e -> e.getKey().isDone() && print(e.getValue() + " -> " + AppHost.show(e.getKey())));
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
                DartExecutor.Reply reply = AppHost.call(part[1], part[2], AppHost.fromJson(arguments(part)));
                if ("success".equals(reply.kind)) last = String.valueOf(lastValue = reply.value);
                if ("success".equals(reply.kind) && part[2].equals("begin_vpn_operation")) VpnFixtures.token = last;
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
                Intent before = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                TileService tile = AppHost.tile((Class<? extends TileService>) type, part[2]);
                var qs = tile.getQsTile();
                AppHost.out.println("tile " + part[1] + " " + (qs == null ? "no tile"
                        : qs.getState() + " " + qs.getLabel() + " / " + qs.getSubtitle()));
                // Only an activity the tile itself opened.
                Intent opened = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                if (opened == null || opened == before) break;
                shown = AppHost.intent((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened);
                AppHost.out.println("activity " + shown.getClass().getSimpleName() + " shown " + opened.getExtras());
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
                shown = AppHost.intent((Class<? extends Activity>) type, intent);
                AppHost.out.println("activity " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " finished" : " shown"));
                break;
            }
            case "pick":
                AppHost.out.println(AppHost.listPick(shown, rest(line, 1)) ? "picked " + rest(line, 1) : "no row " + rest(line, 1));
                AppHost.out.println("activity " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " finished" : " shown"));
                break;
            case "result":
                AppHost.activityResult("ok".equals(part[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                break;
            case "permission":
                AppHost.permissionResult("grant".equals(part[1]));
                break;
            case "send":
                sent.put(AppHost.dart.invokeMethod(part[1], part[2], AppHost.fromJson(arguments(part))), part[1] + " " + part[2]);
                AppHost.pump();
                break;
            case "corrupt": {
                java.nio.file.Path file = new java.io.File(AppHost.context().getDataDir(), part[1]).toPath();
                try {
                    byte[] bytes = java.nio.file.Files.readAllBytes(file);
                    bytes[bytes.length - 1] ^= 1;
                    java.nio.file.Files.write(file, bytes);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                break;
            }
            case "popup":
                if (part.length > 1) AppHost.out.println(AppHost.popupPick(rest(line, 1)) ? "popup picked " + rest(line, 1) : "popup has no " + rest(line, 1));
                else AppHost.out.println("popup " + AppHost.popupItems());
                break;
            case "wait": {
                long end = System.currentTimeMillis() + Long.parseLong(part[1]);
                AppHost.await(() -> System.currentTimeMillis() >= end, Long.parseLong(part[1]) + 1000);
                // What fell due by the end runs as well.
                AppHost.pump();
                break;
            }
            case "grant":
                if (part[1].equals("vpn")) org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
                else org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(part[1]);
                break;
            case "wifi":
                AppHost.wifi(part[1]);
                break;
            case "app":
                if (part[1].equals("background")) AppHost.activity.pause().stop();
                else AppHost.activity.restart().resume();
                AppHost.pump();
                break;
            case "install": {
                String[] app = line.split("\\s+", 5);
                AppHost.install(app[1], app[4], app[2].equals("system"), android.graphics.Color.parseColor(app[3]));
                break;
            }
            case "notifications":
                org.robolectric.Shadows.shadowOf(AppHost.context().getSystemService(android.app.NotificationManager.class))
                        .setNotificationsEnabled(part[1].equals("on"));
                break;
            case "traffic":
                TrafficStatsShadow.set(android.os.Process.myUid(), Long.parseLong(part[1]), Long.parseLong(part[2]));
                break;
            case "idle":
                org.robolectric.Shadows.shadowOf(AppHost.context().getSystemService(android.os.PowerManager.class))
                        .setIsDeviceIdleMode(part[1].equals("on"));
                AppHost.pump();
                break;
            case "clock":
                AppHost.clock(Long.parseLong(part[1]));
                break;
            case "request":
                com.zenbefen.zenbefen.BarkSystemControl.INSTANCE.request(Boolean.parseBoolean(part[1]));
                AppHost.pump();
                break;
            case "vpn":
                try {
                    if (part[1].equals("prepare")) {
                        VpnFixtures.prepare();
                        AppHost.out.println("vpn prepared: core gRPC port " + VpnFixtures.grpcPort + ", options " + VpnFixtures.options());
                    } else if (part[1].equals("start")) {
                        VpnFixtures.prepare();
                        AppHost.out.println("vpn start -> " + AppHost.show(VpnFixtures.startVpn()));
                    } else {
                        AppHost.out.println("vpn stop -> " + AppHost.show(VpnFixtures.stopVpn()));
                    }
                } catch (AssertionError e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                break;
            case "tap":
                AppHost.tap(Integer.parseInt(part[1]), part.length > 2 ? Integer.parseInt(part[2]) : -1);
                break;
            case "blackbox":
                if (part[1].equals("serve")) {
                    try {
                        blackBoxServer = new servers.BlackBoxStreamServer();
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    System.setProperty("zenbefen.blackbox.base", blackBoxServer.baseUrl());
                    AppHost.out.println("blackbox serving " + blackBoxServer.baseUrl());
                } else if (part[1].equals("post")) {
                    AppHost.out.println("blackbox posted id " + blackBoxServer.post(rest(line, 2)));
                } else {
                    blackBoxServer.reject(part[2]);
                }
                AppHost.pump();
                break;
            case "update":
                try {
                    if (part[1].equals("serve")) {
                        AppHost.out.println("update serving " + UpdateHost.serve(new java.io.File(part[2])).baseUrl());
                    } else if (part[1].equals("stall")) {
                        UpdateHost.server.stall(Long.parseLong(part[2]));
                    } else if (part[1].equals("release")) {
                        UpdateHost.server.release();
                    } else {
                        UpdateHost.device(new java.io.File(part[2]), part.length < 4);
                    }
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                AppHost.pump();
                break;
            case "core":
                try {
                    AppHost.out.println("core " + part[1] + " -> " + (part[1].equals("settings")
                            ? VpnFixtures.coreSettings(rest(line, 2)) : VpnFixtures.coreStart(VpnFixtures.modePath())));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                AppHost.pump();
                break;
            case "network":
                AppHost.out.println("network " + part[1] + " -> " + AppHost.network(part[1]));
                break;
            case "activity":
                if (part[1].equals("destroy")) AppHost.leave();
                else AppHost.reopen();
                break;
            case "probe":
                try {
                    if (part[1].equals("serve")) {
                        ProbeFixtures.serve();
                        AppHost.out.println("probe serving " + System.getProperty("zenbefen.probe.base"));
                    } else if (part[1].equals("answer")) {
                        ProbeFixtures.checks.serve(part[2], Integer.parseInt(part[3]));
                    } else if (part[1].equals("next")) {
                        String[] next = line.split("\\s+");
                        ProbeFixtures.checks.next(Integer.parseInt(next[2]), next.length > 3 ? Long.parseLong(next[3]) : 0);
                    } else if (part[1].equals("vpn")) {
                        ProbeFixtures.startVpn();
                        AppHost.out.println("probe vpn -> " + VpnFixtures.status());
                    } else {
                        AppHost.out.println("probe requests " + ProbeFixtures.checks.requests);
                        AppHost.out.println("probe core started " + ProbeFixtures.coreStarts());
                    }
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                } catch (AssertionError e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                break;
            default:
                AppHost.out.println("unknown command: " + part[0]);
        }
    }

    /** A call's JSON with $last, $last.KEY and $token replaced, or null. */
    private String arguments(String[] part) {
        return part.length > 3 ? lastKeys(part[3]).replace("$last", last).replace("$token", String.valueOf(VpnFixtures.token)) : null;
    }

    /** $last.KEY: the value at KEY of the last successful reply (a map), as JSON. */
    private String lastKeys(String json) {
        java.util.regex.Matcher key = java.util.regex.Pattern.compile("\\$last\\.(\\w+)").matcher(json);
        StringBuilder out = new StringBuilder();
        while (key.find()) {
            Object value = lastValue instanceof Map ? ((Map<?, ?>) lastValue).get(key.group(1)) : null;
            key.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
                    value instanceof String ? org.json.JSONObject.quote((String) value) : AppHost.show(value)));
        }
        return key.appendTail(out).toString();
    }

    private static boolean print(String text) {
        AppHost.out.println(text);
        return true;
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
