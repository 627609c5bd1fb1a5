// Part of the VPN core stand-in (libbox's box service of the core AAR, not served by any registry).
// A running "box": the TUN it asked the platform for and the local "mixed" inbounds it serves. The
// inbounds come from the config's "inbounds" and, for the app's own core, from the app settings
// ("mixed-port", "enable-tun"). It routes no VPN traffic: the TUN descriptor is held, not read, and
// a mixed inbound forwards straight to the destination (see MixedInbound), resolving names through
// the platform's LocalDNSTransport when the config has a "local" DNS server (see LocalResolver).
// With route.auto_detect_interface, or a TUN from the app settings, it has the platform monitor the
// default interface while it runs.
package com.zenbefen.core.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxInstance {
    private final List<MixedInbound> inbounds = new ArrayList<>();
    private int tunFd = -1;
    private PlatformInterface monitored;
    private InterfaceUpdateListener monitor;

    private BoxInstance() {
    }

    /**
     * Starts what config (and settings, when given) ask for. Anything that fails closes what was
     * already started and throws.
     */
    public static BoxInstance start(JSONObject config, JSONObject settings, PlatformInterface platform) throws Exception {
        BoxInstance box = new BoxInstance();
        try {
            LocalResolver resolver = null;
            JSONObject dns = config.optJSONObject("dns");
            JSONArray servers = dns != null ? dns.optJSONArray("servers") : null;
            for (int i = 0; servers != null && i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (platform != null && server != null && "local".equals(server.optString("type")) && platform.localDNSTransport() != null) {
                    resolver = new LocalResolver(platform.localDNSTransport());
                }
            }
            JSONObject route = config.optJSONObject("route");
            // The app's core in VPN mode ("enable-tun") detects the default interface as well.
            boolean detect = route != null && route.optBoolean("auto_detect_interface", false)
                    || settings != null && settings.optBoolean("enable-tun", false);
            if (platform != null && detect) {
                // The platform reports the default interface to the core while the box runs.
                InterfaceUpdateListener listener = (name, index, expensive, constrained) ->
                        Libbox.log("default interface: " + name + " (index " + index + (expensive ? ", expensive" : "") + (constrained ? ", constrained" : "") + ")");
                platform.startDefaultInterfaceMonitor(listener);
                box.monitored = platform;
                box.monitor = listener;
            }
            List<JSONObject> wanted = new ArrayList<>();
            JSONArray inbounds = config.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                wanted.add(inbounds.getJSONObject(i));
            }
            if (settings != null) {
                if (settings.has("mixed-port")) {
                    wanted.add(new JSONObject().put("type", "mixed").put("tag", "mixed-in")
                            .put("listen", "127.0.0.1").put("listen_port", settings.getInt("mixed-port")));
                }
                if (settings.optBoolean("enable-tun", false) && !hasType(wanted, "tun")) {
                    JSONObject tun = new JSONObject().put("type", "tun").put("tag", "tun-in").put("auto_route", true);
                    if (settings.has("mtu")) {
                        tun.put("mtu", settings.getInt("mtu"));
                    }
                    wanted.add(tun);
                }
            }
            for (JSONObject inbound : wanted) {
                String type = inbound.getString("type");
                if (type.equals("tun")) {
                    if (box.tunFd >= 0) {
                        throw new IllegalArgumentException("more than one tun inbound");
                    }
                    box.tunFd = platform.openTun(new BoxTunOptions(inbound));
                    Libbox.log("tun opened, fd " + box.tunFd);
                } else if (type.equals("mixed")) {
                    box.inbounds.add(MixedInbound.start(inbound, resolver, platform));
                } else {
                    throw new IllegalArgumentException("unsupported inbound type: " + type);
                }
            }
            return box;
        } catch (Exception e) {
            box.close();
            Libbox.log("start failed: " + e);
            throw e;
        }
    }

    private static boolean hasType(List<JSONObject> inbounds, String type) throws JSONException {
        for (JSONObject inbound : inbounds) {
            if (type.equals(inbound.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    /** Stops the inbounds and the interface monitor. The TUN descriptor is the platform's to close. */
    public void close() {
        for (MixedInbound inbound : inbounds) {
            inbound.close();
        }
        inbounds.clear();
        tunFd = -1;
        if (monitor != null) {
            monitored.closeDefaultInterfaceMonitor(monitor);
            monitor = null;
        }
    }
}
