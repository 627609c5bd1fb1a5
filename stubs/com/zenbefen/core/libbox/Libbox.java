// Stand-in for libbox's package functions (gomobile class Libbox of the VPN core AAR, not served by
// any registry). The stand-in core writes its own log to the file stderr is redirected to, keeps the
// memory-limit switch, and makes command servers (see CommandServer).
package com.zenbefen.core.libbox;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Libbox {
    private static PrintStream stderr;
    private static volatile boolean memoryLimit = true;

    private Libbox() {
    }

    /** Sends the core's error output to the file at path (appended). */
    public static void redirectStderr(String path) throws IOException {
        PrintStream next = new PrintStream(new FileOutputStream(path, true), true, StandardCharsets.UTF_8.name());
        PrintStream previous;
        synchronized (Libbox.class) {
            previous = stderr;
            stderr = next;
        }
        if (previous != null) {
            previous.close();
        }
    }

    /** Whether the core keeps itself under a memory limit. */
    public static void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    /** One line of the core's log: to the redirected stderr if there is one, else to System.err. */
    public static void log(String line) {
        synchronized (Libbox.class) {
            (stderr != null ? stderr : System.err).println("core: " + line);
        }
    }
}
