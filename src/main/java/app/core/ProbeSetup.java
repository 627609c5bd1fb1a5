package app.core;

import android.net.Network;

import com.zenbefen.core.libbox.CommandServer;
import com.zenbefen.core.libbox.Libbox;
import com.zenbefen.core.libbox.OverrideOptions;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProbeSetup {
    public static final String buildProbeConfig(int port, String outboundJson, String token, String sstServer) throws JSONException {
        // Inputs are rejected before parsing: the outbound text must be under 16384 characters and
        // the listen port within 1024 to 65535.
        if (outboundJson.length() >= 16384) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (1024 > port || port >= 65536) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The token must be 16 to 80 characters long. It is used as the password of the fixed
        // inbound user "probe".
        if (16 > token.length() || token.length() >= 81) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONObject json = new JSONObject(outboundJson);
        String type = json.getString("type");
        // The outbound must be one of four types and must carry the tag "probe", so the route's
        // final entry finds it. It also must not chain through a detour.
        if (!CollectionsKt.listOf(new String[]{"vless", "shadowsocks", "hysteria2", "awg"}).contains(type)
                || !Intrinsics.areEqual(json.optString("tag"), "probe") || json.has("detour")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // optBoolean defaults to true, so an awg entry passes only when useIntegratedTun is
        // present and false.
        if (Intrinsics.areEqual(type, "awg") && json.optBoolean("useIntegratedTun", true)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // With sstServer set, the outbound must point at that server and must not pin an interface
        // or a resolver. The server must also be a dotted IPv4 address.
        if (sstServer != null) {
            if (!Intrinsics.areEqual(json.optString("server"), sstServer) || json.has("bind_interface") || json.has("domain_resolver")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            boolean isIpv4 = false;
            if (Pattern.compile("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}").matcher(sstServer).matches()) {
                List<String> split = StringsKt.split(sstServer, new char[]{'.'}, false, 0);
                isIpv4 = true;
                if (!split.isEmpty()) {
                    Iterator<String> it = split.iterator();
                    while (it.hasNext()) {
                        int octet = Integer.parseInt(it.next());
                        if (octet < 0 || octet >= 256) {
                            isIpv4 = false;
                            break;
                        }
                    }
                }
            }
            if (!isIpv4) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            // Each supported protocol must use its fixed server port.
            int expectedPort;
            if (type.equals("vless")) {
                if (!Intrinsics.areEqual(json.getJSONObject("transport").optString("type"), "ws")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                expectedPort = 443;
            } else if (type.equals("hysteria2")) {
                expectedPort = 9445;
            } else if (type.equals("shadowsocks")) {
                if (!Intrinsics.areEqual(json.optString("method"), "2022-blake3-aes-256-gcm") || json.has("plugin")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                expectedPort = 9444;
            } else {
                throw new IllegalStateException("unsupported");
            }
            if (json.getInt("server_port") != expectedPort) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Both TLS-based types need TLS enabled, insecure unset, server_name fixed to
            // server.example, and no reality block.
            if (type.equals("vless") || type.equals("hysteria2")) {
                JSONObject tls = json.getJSONObject("tls");
                if (!tls.optBoolean("enabled") || tls.optBoolean("insecure")) {
                    throw new IllegalArgumentException("Failed requirement.");
                } else if (!Intrinsics.areEqual(tls.optString("server_name"), "server.example")) {
                    throw new IllegalArgumentException("Failed requirement.");
                } else if (tls.has("reality")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
        }
        JSONObject user = new JSONObject().put("username", "probe").put("password", token);
        JSONObject log = new JSONObject().put("disabled", true);
        JSONObject localServer = new JSONObject().put("type", "local").put("tag", "local");
        JSONObject dns = new JSONObject().put("servers", new JSONArray().put(localServer));
        JSONObject route = new JSONObject().put("final", "probe").put("auto_detect_interface", true).put("default_domain_resolver", "local");
        JSONObject inbound = new JSONObject().put("type", "mixed").put("tag", "measurement").put("listen", "127.0.0.1").put("listen_port", port).put("users", new JSONArray().put(user));
        // awg goes under endpoints and the other types under outbounds; the validated object is
        // embedded unchanged.
        return new JSONObject().put("log", log).put(Intrinsics.areEqual(type, "awg") ? "endpoints" : "outbounds", new JSONArray().put(json)).put("dns", dns).put("route", route).put("inbounds", new JSONArray().put(inbound)).toString();
    }

    public static final CommandServer startCommandServer(Network network, String roGeoipDirectory, Function1 mainThreadClosure, Function0 onPathFailure, Function0 handler) throws Exception {
        // The platform interface receives onPathFailure, the network and mainThreadClosure, while
        // handler reaches the server wrapped in MultiCallback(11, ...).
        ProbePlatformInterface pathHandler = new ProbePlatformInterface(onPathFailure, network, mainThreadClosure, 21);
        CommandServer server = Libbox.newCommandServer(new MultiCallback(11, handler), pathHandler);
        try {
            // On success the running server is returned for the caller to stop and close.
            server.startOrReloadService(roGeoipDirectory, new OverrideOptions());
            return server;
        } catch (Exception exp) {
            // On a start failure both the service and the server are closed. Errors from either
            // close are swallowed, so the original start exception is the one rethrown.
            try {
                server.closeService();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            try {
                server.close();
            } catch (Throwable error2) {
                ResultKt.createFailure(error2);
            }
            throw exp;
        }
    }
}
