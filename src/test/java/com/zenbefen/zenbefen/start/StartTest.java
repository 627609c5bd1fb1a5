/*
 * Checks that starting the app host sets Application.instance as the host's context and wires up
 * every listed platform channel. Each event channel must have a registered handler, and each
 * method channel must answer an unknown method with a notImplemented reply. tearDown stops the
 * host after each test.
 */
package com.zenbefen.zenbefen.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenbefen.zenbefen.Application;
import io.flutter.embedding.engine.dart.DartExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String[] METHOD_CHANNELS = {
        "com.zenbefen.app/method",
        "com.example.barkvpn/system-control",
        "app.example.vpn/transport-quality",
        "app.example.vpn/updates",
        "app.example.vpn/app_update_badge",
        "app.example.vpn/black_box",
        "app.example.vpn/home-network",
        "app.example.vpn/mobility",
        "app.example.vpn/access",
        "app.example.vpn/haptics",
        "app.example.vpn/mode-picker",
        "app.example.vpn/device-diagnostics",
    };
    /**
     * Event channels are checked only for a registered handler; no call is made on them.
     */
    static final String[] EVENT_CHANNELS = {
        "app.example.vpn/transport-quality-network",
        "com.zenbefen.app/service.logs",
        "com.zenbefen.app/service.status",
        "com.zenbefen.app/service.alerts",
        "com.zenbefen.app/stats",
    };

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void appStartsWithEveryChannelHandled() {
        AppHost.start();
        assertSame(Application.instance, AppHost.context());
        for (String channel : EVENT_CHANNELS) assertTrue(channel, AppHost.dart.hasHandler(channel));
        for (String channel : METHOD_CHANNELS) {
            // The method name is one no handler knows, so the only passing reply is the handler's
            // notImplemented fallback.
            DartExecutor.Reply reply = AppHost.call(channel, "noSuchMethod", null);
            assertEquals(channel, "notImplemented", reply.kind);
        }
    }
}
