/*
 * Tests the mobility channel. A sync call with a map holding enabled starts or stops
 * BarkMobilityService, which keeps the flag and the latest location fix in the "bark_mobility"
 * preferences. When location permission is missing, the foreground activity is prompted with
 * request code 23971 and the service starts only after a granted result.
 * HomeNetworkTest.resetMonitors is shared so that MobilityMonitor's static fields start each test
 * clean, and the tests that expect the service grant fine location first.
 */
package com.zenbefen.zenbefen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import com.zenbefen.zenbefen.BarkMobilityService;
import com.zenbefen.zenbefen.start.AppHost;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the mobility channel, BarkMobilityService with MobilityMonitor, the 23971 prompt. */
@RunWith(RobolectricTestRunner.class)
public class MobilityTest {
    /**
     * Channel name for every sync call and for the unknown-method check.
     */
    static final String MOBILITY = "app.example.vpn/mobility";

    @Before
    public void setUp() throws Exception {
        // Also starts AppHost, so each test begins with a fresh app and clean monitors.
        HomeNetworkTest.resetMonitors();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    static void sync(Object arguments) {
        // Only the reply kind is checked; non-map arguments answer success too, as the next tests
        // show.
        assertEquals("success", AppHost.call(MOBILITY, "sync", arguments).kind);
    }

    static void grantLocation() {
        // Granted on the Robolectric application itself, so the service finds the permission and
        // no prompt is raised.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static SharedPreferences preferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return AppHost.context().getSharedPreferences("bark_mobility", 0);
    }

    static boolean running() {
        // Non-null only while the service is started.
        return AppHost.service(BarkMobilityService.class) != null;
    }

    @Test
    public void syncWithAMapStartsTheMobilityService() {
        grantLocation();
        sync(Map.of("enabled", true));
        assertTrue(AppHost.await(MobilityTest::running, 5000));
        assertTrue(preferences().getBoolean("enabled", false));
        // A notification under id 23972 is posted once the service runs.
        assertNotNull(shadowOf(AppHost.context().getSystemService(android.app.NotificationManager.class)).getNotification(23972));
    }

    @Test
    public void syncWithoutAMapOrAnotherMethodDoesNothing() throws Exception {
        grantLocation();
        // Both null and a bare boolean answer success but start nothing and store nothing.
        sync(null);
        sync(true);
        assertEquals("notImplemented", AppHost.call(MOBILITY, "forget", Map.of("enabled", true)).kind);
        // Waits for an empty task on BackgroundWork's executor and pumps the main looper, so work
        // queued by the calls above gets a chance to run before the negative checks.
        app.update.BackgroundWork.executor.submit(() -> { }).get();
        AppHost.pump();
        assertFalse(running());
        assertFalse(preferences().contains("enabled"));
    }

    @Test
    public void theServiceKeepsTheLocationWhileMobilityIsOn() {
        grantLocation();
        sync(Map.of("enabled", true));
        LocationManager locations = AppHost.context().getSystemService(LocationManager.class);
        assertTrue(AppHost.await(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 55.75 is exactly representable as a float, so the == comparison with the stored float
        // below is exact.
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(1_700_000_000_000L);
        shadowOf(locations).simulateLocation(fix);
        assertTrue(AppHost.await(() -> preferences().getFloat("latitude", 0f) == 55.75f, 5000));
        // Switched off: the service stops, the updates end and the location is forgotten.
        sync(Map.of("enabled", false));
        // Stopping is asynchronous; the stored latitude is removed as well.
        assertTrue(AppHost.await(() -> !running() && !preferences().contains("latitude"), 5000));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void thePromptForLocationIsFollowedUp() {
        // No grantLocation here, so the missing permission leads to a prompt instead of the
        // service.
        sync(Map.of("enabled", true));
        assertTrue(AppHost.await(() -> shadowOf(AppHost.activity.get()).getLastRequestedPermission() != null, 5000));
        assertEquals(23971, shadowOf(AppHost.activity.get()).getLastRequestedPermission().requestCode);
        assertFalse(running());
        // A granted result is what finally starts the service.
        AppHost.permissionResult(true);
        assertTrue(AppHost.await(MobilityTest::running, 5000));
    }

    @Test
    public void aDeniedPromptStartsNothingAndIsAskedAgainOnReturn() {
        sync(Map.of("enabled", true));
        var activity = shadowOf(AppHost.activity.get());
        assertTrue(AppHost.await(() -> activity.getLastRequestedPermission() != null, 5000));
        // Kept to compare by identity: a different request object means a second prompt was made.
        var first = activity.getLastRequestedPermission();
        AppHost.permissionResult(false);
        assertFalse(running());
        // Coming back to the app asks again.
        AppHost.activity.pause().resume();
        assertTrue(AppHost.await(() -> activity.getLastRequestedPermission() != first, 5000));
        assertFalse(running());
    }
}
