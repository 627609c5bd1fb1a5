// Stand-in for gomobile's mobile package (class Mobile of the VPN core AAR, not served by any
// registry). setup serves the core's gRPC API (hcore.Core, see CoreService) on the loopback
// "host:port" the app gives, over HTTP/2 (see GrpcServer); stop stops the running box; close also
// stops serving; getServerPublicKey gives the public half of a key pair made once per process.
package com.zenbefen.core.mobile;

import com.zenbefen.core.libbox.Libbox;
import com.zenbefen.core.libbox.PlatformInterface;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

public final class Mobile {
    private static final CoreService core = new CoreService();
    private static GrpcServer server;
    private static String serving;
    private static KeyPair keyPair;

    private Mobile() {
    }

    public static void setup(SetupOptions options, PlatformInterface platform) {
        String listen = options.getListen();
        int colon = listen.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("invalid listen address: " + listen);
        }
        String host = listen.substring(0, colon);
        int port = Integer.parseInt(listen.substring(colon + 1));
        for (String dir : new String[]{options.getWorkingDir(), options.getTempDir()}) {
            if (!dir.isEmpty() && !new File(dir).isDirectory() && !new File(dir).mkdirs()) {
                throw new IllegalStateException("cannot create " + dir);
            }
        }
        synchronized (Mobile.class) {
            core.setup(options, platform);
            if (server != null && listen.equals(serving)) {
                return;
            }
            if (server != null) {
                server.close();
                server = null;
            }
            try {
                server = GrpcServer.start(InetAddress.getByName(host.replace("[", "").replace("]", "")), port, core);
            } catch (IOException e) {
                throw new IllegalStateException("listen " + listen + ": " + e.getMessage(), e);
            }
            serving = listen;
            Libbox.log("gRPC API on " + listen + " (mode " + options.getMode() + ")");
        }
    }

    /** Stops the running box; the core keeps serving its API. */
    public static void stop() {
        core.stop();
    }

    /** Called after the device wakes; the stand-in keeps no timers or idle connections to refresh. */
    public static void wake() {
        core.requireSetup();
        Libbox.log("woken");
    }

    /** Stops the box and the API server. */
    public static void close(long mode) {
        core.stop();
        synchronized (Mobile.class) {
            if (server != null) {
                server.close();
                server = null;
                serving = null;
                Libbox.log("gRPC API closed (mode " + mode + ")");
            }
        }
    }

    /** The public key of the core's gRPC server (X.509 encoded). */
    public static byte[] getServerPublicKey() {
        synchronized (Mobile.class) {
            if (keyPair == null) {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(256);
                    keyPair = generator.generateKeyPair();
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
            return keyPair.getPublic().getEncoded();
        }
    }
}
