// Part of the VPN core stand-in (libbox's TunOptions implementation in the core AAR, not served by
// any registry): the TUN a "tun" inbound asks for ("mtu", "address" as one CIDR or a list,
// "auto_route"). An inbound without addresses gets the private IPv4 /30 sing-box-style cores use.
package com.zenbefen.core.libbox;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BoxTunOptions implements TunOptions {
    private static final String DEFAULT_INET4_ADDRESS = "172.19.0.1/30";

    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4 = new ArrayList<>();
    private final List<RoutePrefix> inet6 = new ArrayList<>();

    BoxTunOptions(JSONObject inbound) throws UnknownHostException {
        this.mtu = inbound.optInt("mtu", 9000);
        this.autoRoute = inbound.optBoolean("auto_route", false);
        List<String> cidrs = new ArrayList<>();
        Object address = inbound.opt("address");
        if (address instanceof JSONArray) {
            JSONArray list = (JSONArray) address;
            for (int i = 0; i < list.length(); i++) {
                cidrs.add(list.optString(i));
            }
        } else if (address instanceof String) {
            cidrs.add((String) address);
        }
        if (cidrs.isEmpty()) {
            cidrs.add(DEFAULT_INET4_ADDRESS);
        }
        for (String cidr : cidrs) {
            int slash = cidr.indexOf('/');
            String host = slash < 0 ? cidr : cidr.substring(0, slash);
            byte[] raw = InetAddress.getByName(host).getAddress();
            int prefix = slash < 0 ? raw.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
            (raw.length == 4 ? inet4 : inet6).add(new RoutePrefix(host, prefix));
        }
    }

    @Override
    public int getMTU() {
        return mtu;
    }

    @Override
    public RoutePrefixIterator getInet4Address() {
        return iterator(inet4);
    }

    @Override
    public RoutePrefixIterator getInet6Address() {
        return iterator(inet6);
    }

    /** The core's DNS server inside the TUN: the address after the TUN's own IPv4 address. */
    @Override
    public String getDNSServerAddress() {
        if (inet4.isEmpty()) {
            return "";
        }
        try {
            byte[] raw = InetAddress.getByName(inet4.get(0).address()).getAddress();
            for (int i = raw.length - 1; i >= 0 && ++raw[i] == 0; i--) {
            }
            return InetAddress.getByAddress(raw).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    @Override
    public boolean getAutoRoute() {
        return autoRoute;
    }

    private static RoutePrefixIterator iterator(List<RoutePrefix> prefixes) {
        Iterator<RoutePrefix> it = prefixes.iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return it.next();
            }
        };
    }
}
