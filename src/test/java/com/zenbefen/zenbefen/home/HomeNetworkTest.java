/*
 * Exercises the home-network method channel under Robolectric. Each test drives the app through
 * AppHost calls on that channel, simulated Wi-Fi reports and clock steps, then checks the reported
 * state map, the posted notification, the VPN status and the intents the notification carries.
 * resetMonitors runs before each test here and in MobilityTest, because the monitors keep static
 * state across tests in one JVM. visit() reaches an active visit, background() takes the activity
 * out of the foreground so notifications can show, and startVpn() brings the VPN up. Replies are
 * unwrapped through success(), which fails the test on any reply that is not a success.
 */
package com.zenbefen.zenbefen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import app.update.HomeNetworkMonitor;
import app.update.HomeVisitState;
import app.update.MobilityMonitor;
import app.update.NetworkMonitorCallback;
import app.update.NetworkRegistry;
import com.zenbefen.zenbefen.BarkHomeNetwork$BarkHomeNetworkReceiver;
import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.constant.Status;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.VpnFixtures;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** the home-network channel, the home visit, its notification, intent and receiver. */
@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {
    /**
     * Channel name that every home(...) call and AppHost.call in these tests goes through.
     */
    static final String HOME = "app.example.vpn/home-network";
    /**
     * Id under which the home-visit notification is looked up in the NotificationManager shadow
     * and tapped in theNotificationActionTurnsTheVpnOff.
     */
    static final int NOTIFICATION = 23973;

    @Before
    public void setUp() throws Exception {
        // Clears state an earlier test left in the static monitors before the test body runs.
        resetMonitors();
    }

    /** The monitors live for the process (the JVM here): each test starts them afresh. */
    static void resetMonitors() throws Exception {
        // Cleared before AppHost.start so the newly started app sees no service, start request or
        // permission prompt left over from an earlier test.
        MobilityMonitor.barkService = null;
        MobilityMonitor.serviceStartRequested = false;
        MobilityMonitor.permissionRequestInFlight = false;
        AppHost.start();
        // Queued on MobilityMonitor's own executor rather than run here, and not waited on.
        MobilityMonitor.executor.execute(MobilityMonitor::clearLocation);
        ConnectivityManager manager = AppHost.context().getSystemService(ConnectivityManager.class);
        // The reset runs on HomeNetworkMonitor's executor, and get() blocks until it has finished,
        // so the test starts only after the monitor's state has been reset on that thread; an
        // exception inside resurfaces from get().
        HomeNetworkMonitor.executor.submit(() -> {
            for (var callback : shadowOf(manager).getNetworkCallbacks()) {
                // Only NetworkMonitorCallback instances of kind 0 are unregistered; every other
                // registered callback stays in place.
                if (callback instanceof NetworkMonitorCallback && ((NetworkMonitorCallback) callback).kind == 0) {
                    manager.unregisterNetworkCallback(callback);
                }
            }
            HomeNetworkMonitor.appContext = null;
            HomeNetworkMonitor.attached.set(false);
            NetworkRegistry.networks.clear();
            // Puts the shared state back to switched off, with no visit, no absence and status
            // "ready", which is why a fresh state() reads as just {enabled: false}.
            HomeVisitState state = HomeNetworkMonitor.state;
            state.enabled = false;
            state.currentVisit = null;
            state.awaySince = null;
            state.status = "ready";
        }).get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    static Object success(DartExecutor.Reply reply) {
        // The reply's toString is the failure message, so a non-success reply shows what came
        // back.
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    static Object home(String method, Object arguments) {
        return success(AppHost.call(HOME, method, arguments));
    }

    static Map<?, ?> state() {
        // The map may hold null values, which the tests strip with withoutNulls before comparing.
        return (Map<?, ?>) home("state", null);
    }

    /** The home network switched on, the Wi-Fi joined and seen again 21 s later: the visit's id. */
    static String visit() {
        // The first validated report only starts the visit; it becomes active only at the second
        // report after the 21 s step.
        assertEquals(true, home("setEnabled", true));
        AppHost.wifi("validated");
        AppHost.clock(21);
        AppHost.wifi("validated");
        String visit = (String) state().get("currentVisit");
        assertNotNull(visit);
        return visit;
    }

    static Notification notification() {
        // Null when nothing is posted under NOTIFICATION.
        return shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getNotification(NOTIFICATION);
    }

    static void background() {
        // Pause then stop takes the activity out of the foreground, and pump lets the work this
        // queues run; foregroundFlagsFollowResumeAndPause shows that an active visit raises a
        // notification only while backgrounded.
        AppHost.activity.pause().stop();
        AppHost.pump();
    }

    static void startVpn() {
        // Asserting Status.Started here means later checks for Stopped prove that the VPN was
        // actually turned off.
        VpnFixtures.prepare();
        VpnFixtures.startVpn();
        assertEquals(Status.Started, VpnFixtures.status());
    }

    @Test
    public void stateReportsTheSwitchAndTheActiveVisit() {
        // Before anything is switched on, only enabled=false survives once the nulls are dropped.
        assertEquals(Map.of("enabled", false), withoutNulls(state()));
        String visit = visit();
        // Not opened from the notification: only currentVisit names it.
        assertEquals(Map.of("enabled", true, "currentVisit", visit), withoutNulls(state()));
    }

    static Map<?, ?> withoutNulls(Map<?, ?> map) {
        // Works on a copy, so the reply map is left as it was. Map.of rejects null values, so the
        // expected maps cannot hold nulls and null entries are removed from the actual map
        // instead.
        var copy = new java.util.HashMap<>(map);
        copy.values().removeIf(java.util.Objects::isNull);
        return copy;
    }

    @Test
    public void setEnabledOffDismissesTheVisitAndItsNotification() {
        // Backgrounded first so that the visit posts its notification.
        background();
        String visit = visit();
        // Waits up to 5000 ms, since the notification may be posted after visit() returns.
        assertTrue(AppHost.await(() -> notification() != null, 5000));
        assertEquals(true, home("setEnabled", false));
        // Checked without waiting: switching off removes the notification before the reply
        // returns.
        assertNull(notification());
        assertEquals(Map.of("enabled", false), withoutNulls(state()));
        // Switched on again the visit is back, but dismissed: no notification, no claim.
        home("setEnabled", true);
        // No clock step between switching back on and this report, yet the earlier visit id comes
        // back.
        AppHost.wifi("validated");
        assertEquals(visit, state().get("currentVisit"));
        assertNull(notification());
        assertEquals(false, home("claim", visit));
    }

    @Test
    public void authorizeAnswersWhetherNotificationsMayShow() {
        assertEquals(true, home("authorize", null));
        // With notifications disabled in the shadow, authorize answers false.
        shadowOf(AppHost.context().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, home("authorize", null));
    }

    @Test
    public void claimTakesTheVisitOnce() {
        String visit = visit();
        // An unknown id is refused; the real one is taken by the first claim only, and a repeat
        // claim answers false.
        assertEquals(false, home("claim", "another visit"));
        assertEquals(true, home("claim", visit));
        assertEquals(false, home("claim", visit));
    }

    @Test
    public void connectionIsTrueAndOtherMethodsAreNotImplemented() {
        assertEquals(true, home("connection", null));
        // An unknown method gets a notImplemented reply rather than an error reply.
        assertEquals("notImplemented", AppHost.call(HOME, "forget", null).kind);
    }

    @Test
    public void badArgumentsAnswerHomeNetworkUnavailable() {
        // Each method is given the integer 7 instead of its expected argument and must answer the
        // HOME_NETWORK_UNAVAILABLE error code; the method name is the failure message.
        for (String method : new String[] {"setEnabled", "claim", "disconnect"}) {
            DartExecutor.Reply reply = AppHost.call(HOME, method, 7);
            assertEquals(method, "HOME_NETWORK_UNAVAILABLE", reply.code);
        }
    }

    @Test
    public void disconnectTurnsTheVpnOffForTheVisit() {
        startVpn();
        String visit = visit();
        assertEquals(true, home("disconnect", visit));
        // Stopping the VPN happens asynchronously, hence the wait of up to 15 s.
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Stopped, 15000));
        // The visit is settled: no claim, no dialog.
        assertEquals(false, home("claim", visit));
    }

    @Test
    public void disconnectOfAVisitNotActiveLeavesTheVpnOn() {
        startVpn();
        assertEquals(true, home("setEnabled", true));
        AppHost.wifi("validated");
        // Under 20 s the visit is not active yet, and an unknown one never is.
        assertEquals(false, home("disconnect", "unknown"));
        AppHost.clock(21);
        AppHost.wifi("validated");
        assertEquals(false, home("disconnect", "unknown"));
        // Lets any queued work run before checking that the VPN is still up.
        AppHost.pump();
        assertEquals(Status.Started, VpnFixtures.status());
    }

    @Test
    public void anActiveVisitShowsItsNotification() {
        background();
        assertEquals(true, home("setEnabled", true));
        AppHost.wifi("validated");
        // After the first validated report the visit is not yet active, so nothing is posted.
        assertNull(notification());
        AppHost.clock(21);
        AppHost.wifi("validated");
        String visit = (String) state().get("currentVisit");
        Notification shown = notification();
        assertNotNull(shown);
        assertEquals("bark_home_network", shown.getChannelId());
        // getSavedIntent recovers the Intent wrapped in the PendingIntent. The content intent
        // opens MainActivity with the visit id, and the first action targets the receiver with the
        // same extra.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(visit, open.getStringExtra("bark_home_visit"));
        Intent action = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(BarkHomeNetwork$BarkHomeNetworkReceiver.class.getName(), action.getComponent().getClassName());
        assertEquals(visit, action.getStringExtra("bark_home_visit"));
    }

    @Test
    public void visitRulesPresenceReadinessAndAbsence() {
        assertEquals(true, home("setEnabled", true));
        // Connected but not validated: the router is not ready, the visit never becomes active.
        AppHost.wifi("connected");
        AppHost.clock(21);
        AppHost.wifi("connected");
        assertNull(state().get("currentVisit"));
        // A single validated report is now enough: the 21 s spent connected count toward presence,
        // and only readiness was missing.
        AppHost.wifi("validated");
        String visit = (String) state().get("currentVisit");
        assertNotNull(visit);
        // Gone: not active at once; back within 60 s it is the same visit, after 60 s a new one.
        AppHost.wifi("lost");
        assertNull(state().get("currentVisit"));
        // Away for 59 s, under the 60 s limit, so the returning Wi-Fi resumes the same visit id.
        AppHost.clock(59);
        AppHost.wifi("validated");
        assertEquals(visit, state().get("currentVisit"));
        AppHost.wifi("lost");
        // Away for exactly 60 s: the validated report begins a new visit, which is not active yet.
        AppHost.clock(60);
        AppHost.wifi("validated");
        assertNull(state().get("currentVisit"));
        // Twenty more seconds make the new visit active, under an id that differs from the first.
        AppHost.clock(20);
        AppHost.wifi("validated");
        assertNotEquals(visit, state().get("currentVisit"));
        assertNotNull(state().get("currentVisit"));
    }

    @Test
    public void foregroundFlagsFollowResumeAndPause() {
        // Shown: an active visit raises no notification; mobility asks for location only then.
        visit();
        assertNull(notification());
        background();
        // After backgrounding, the next Wi-Fi report posts the notification; it is checked without
        // waiting.
        AppHost.wifi("validated");
        assertNotNull(notification());
        // Mobility is switched on with no location permission granted, unlike MobilityTest's
        // grantLocation cases.
        success(AppHost.call("app.example.vpn/mobility", "sync", Map.of("enabled", true)));
        assertTrue(AppHost.await(MobilityMonitor::isReady, 5000));
        // While backgrounded, no permission prompt is made even though the monitor is ready.
        assertNull(shadowOf(AppHost.activity.get()).getLastRequestedPermission());
        // Back in the foreground, the prompt follows with request code 23971.
        AppHost.activity.restart().resume();
        assertTrue(AppHost.await(() -> shadowOf(AppHost.activity.get()).getLastRequestedPermission() != null, 5000));
        assertEquals(23971, shadowOf(AppHost.activity.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theVisitExtraOpensTheAppForThatVisit() {
        String visit = visit();
        // onNewIntent: another visit's extra attaches nothing, the current one's does.
        AppHost.intent(MainActivity.class, new Intent().putExtra("bark_home_visit", "old visit"));
        assertNull(state().get("visit"));
        AppHost.intent(MainActivity.class, new Intent().putExtra("bark_home_visit", visit));
        assertEquals(visit, state().get("visit"));
        // onCreate: the activity started for the visit (after the visit changed and came back).
        AppHost.wifi("lost");
        AppHost.clock(60);
        String next = visit();
        // The attached visit does not carry over to the new visit.
        assertNull(state().get("visit"));
        Intent launch = new Intent(AppHost.context(), MainActivity.class).putExtra("bark_home_visit", next);
        // setup() runs the launch intent through creation to resume.
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Once setup has run, the extra is gone from the activity's intent, while the visit is
        // attached asynchronously.
        assertFalse(created.getIntent().hasExtra("bark_home_visit"));
        assertTrue(AppHost.await(() -> next.equals(state().get("visit")), 5000));
        // The second activity is destroyed so that it does not outlive the test.
        created.pause().stop().destroy();
    }

    @Test
    public void theNotificationActionTurnsTheVpnOff() {
        startVpn();
        background();
        visit();
        assertTrue(AppHost.await(() -> notification() != null, 5000));
        // A broadcast without the visit is ignored.
        AppHost.broadcast(new Intent().setClass(AppHost.context(), BarkHomeNetwork$BarkHomeNetworkReceiver.class));
        assertEquals(Status.Started, VpnFixtures.status());
        // Taps action 0 of the notification; the VPN stopping and the notification disappearing
        // are awaited together.
        AppHost.tap(NOTIFICATION, 0);
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Stopped && notification() == null, 15000));
    }
}
