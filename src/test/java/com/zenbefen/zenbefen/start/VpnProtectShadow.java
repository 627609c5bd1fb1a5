package com.zenbefen.zenbefen.start;

import android.net.VpnService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * VpnService.protect(int) asks netd, which Robolectric does not have. As the system does for the
 * VPN app, the socket is exempted from the tunnel: its descriptor number is kept and printed.
 */
@Implements(VpnService.class)
public class VpnProtectShadow extends ShadowVpnService {
    /** Each descriptor protected, in order. */
    public static final List<Integer> protectedFds = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        protectedFds.add(socket);
        AppHost.out.println("protected socket " + socket);
        return true;
    }
}
