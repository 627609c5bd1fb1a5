/*
 * Drives the quick-settings tile services and the tile preferences activity through AppHost under
 * Robolectric. Each test checks a tile's state, label and subtitle, and whether the VPN ends up
 * running with the expected mode. setUp starts the host, prepares the VPN fixture and loads a
 * catalog of three modes, so each test begins stopped with that catalog; tearDown stops the host.
 * Tiles are driven by action strings passed to AppHost.tile. The helpers shows and runs poll
 * through AppHost.await for up to 20000 ms, because tile updates and VPN start arrive
 * asynchronously. restrictVpn makes command recording fail, which the failure tests rely on.
 */
package com.zenbefen.zenbefen.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;
import android.service.quicksettings.Tile;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.update.AppPreferences;
import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkTilePreferencesActivity;
import com.zenbefen.zenbefen.bg.ModeTileService;
import com.zenbefen.zenbefen.bg.ModeTileService2;
import com.zenbefen.zenbefen.bg.ModeTileService3;
import com.zenbefen.zenbefen.bg.TileService;
import com.zenbefen.zenbefen.constant.Status;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.StatusBarShadow;
import com.zenbefen.zenbefen.start.VpnFixtures;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the quick-settings tiles and the tile preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    /** The two mode ids the tiles know; the tiles name them "Dynamic" and "Smart". */
    static final String DYNAMIC = "e33010320711b8044c89928dcc4e9248c5fed774b9e0ea999637f544844852f2";
    static final String SMART = "6e72df573ad21ef0eda7b1ba9d1c7cae42779caeb12f05ddaf269758338bed2a";

    @Before
    public void setUp() {
        AppHost.start();
        VpnFixtures.prepare();
        // Beside the fixture's mode (the selected one), the two tile modes.
        List<Object> modes = List.of(mode(VpnFixtures.MODE_ID, VpnFixtures.FINGERPRINT), mode(SMART, "c2".repeat(32)),
                mode(DYNAMIC, "c1".repeat(32)));
        // The catalog call must succeed before any test runs. It names the fixture user as access
        // owner and the fixture mode as the fallback selection, which is why the plain toggle tile
        // starts MODE_ID. The two tile modes get distinct 64-character fingerprints built by
        // repeating "c2" and "c1" 32 times.
        assertEquals("success", AppHost.call("com.example.barkvpn/system-control", "catalog",
                Map.of("modes", modes, "accessOwner", VpnFixtures.USER_ID, "fallbackSelected", VpnFixtures.MODE_ID)).kind);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * The name is "Mode " plus the first four characters of the id, for example "Mode e330" for
     * DYNAMIC. The tests still expect tiles and the picker to show "Dynamic" and "Smart", so those
     * labels are not taken from this field.
     */
    static Map<String, Object> mode(String id, String fingerprint) {
        return Map.of("id", id, "name", "Mode " + id.substring(0, 4), "fingerprint", fingerprint, "direct", "false",
                "origin", "owned", "config", VpnFixtures.MODE_CONFIG);
    }

    /**
     * Sends one action to the tile service of that type and returns its Tile. Tests keep the
     * returned Tile and expect it to reflect the state changes caused by later actions.
     */
    static Tile tile(Class<? extends android.service.quicksettings.TileService> type, String action) {
        return AppHost.tile(type, action).getQsTile();
    }

    /**
     * Only true if state, label and subtitle all match at the same moment within 20000 ms. equals
     * is called on the expected strings, so a null label or subtitle on the tile gives false
     * rather than an exception.
     */
    static boolean shows(Tile tile, int state, String label, String subtitle) {
        return AppHost.await(() -> tile.getState() == state && label.equals(tile.getLabel())
                && subtitle.equals(tile.getSubtitle()), 20000);
    }

    /** The VPN is up with the mode: the core was started with its config, and it is the active one. */
    static boolean runs(String modeId) {
        // The path is resolved once, before waiting, so the mode must already exist in the store.
        // The wait then needs three things at once: status Started, this mode active, and the
        // stored active config path equal to this mode's file.
        String path = BarkModeStore.INSTANCE.file(BarkModeStore.INSTANCE.mode(modeId)).getPath();
        return AppHost.await(() -> VpnFixtures.status() == Status.Started && modeId.equals(BarkModeStore.INSTANCE.getActive())
                && path.equals(AppPreferences.getPreferences().getString("flutter.active_config_path", null)), 20000);
    }

    static Activity preferences(Intent intent) {
        return AppHost.intent(BarkTilePreferencesActivity.class, intent);
    }

    static ViewGroup content(Activity activity) {
        // Tests treat child 0 of this view as the message TextView and child 1 as the mode
        // ListView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void toggleTileTurnsTheVpnOnAndOff() {
        // The toggle tile shows the fixture mode's state, since setUp made that mode the selected
        // one.
        Tile tile = tile(TileService.class, "start");
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Polaris", "VPN выключен"));
        // Listening binds the VPN service for its status.
        TileService service = (TileService) AppHost.tile(TileService.class, "start");
        assertTrue(AppHost.await(service.tileController::isBound, 5000));
        tile(TileService.class, "click");
        assertTrue(shows(tile, Tile.STATE_ACTIVE, "Polaris", "VPN включён"));
        assertTrue(runs(VpnFixtures.MODE_ID));
        tile(TileService.class, "click");
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Polaris", "VPN выключен"));
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Stopped, 20000));
        // After "stop" the tile stops listening, and the controller must be unbound again.
        AppHost.tile(TileService.class, "stop");
        assertFalse(service.tileController.isBound());
    }

    @Test
    public void lockedClickRunsThroughUnlockAndRun() {
        // "lock" comes before "start", so the service reports itself locked and the click has to
        // go through the unlock path.
        Tile tile = tile(TileService.class, "lock");
        AppHost.tile(TileService.class, "start");
        android.service.quicksettings.TileService service = AppHost.tile(TileService.class, "click");
        // The system ran the click once the user unlocked.
        assertFalse(service.isLocked());
        assertTrue(shows(tile, Tile.STATE_ACTIVE, "Polaris", "VPN включён"));
    }

    @Test
    public void emptySlotOpensThePreferencesForItAndItsPickAssignsTheSlot() {
        // Slot 3 has no mode assigned, so it shows a placeholder subtitle. Its click opens the
        // preferences activity instead of touching the VPN.
        Tile tile = tile(ModeTileService3.class, "start");
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Polaris · режим 3", "Выберите режим"));
        tile(ModeTileService3.class, "click");
        Intent opened = shadowOf(AppHost.activity.get().getApplication()).getNextStartedActivity();
        assertEquals(BarkTilePreferencesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("bark.modeTileSlot", 0));
        assertEquals(Status.Stopped, VpnFixtures.status());
        // The captured intent is launched by hand, so the activity receives the slot extra of 3.
        Activity picker = preferences(opened);
        assertEquals("Режим кнопки", picker.getTitle().toString());
        assertTrue(AppHost.listPick(picker, "Smart"));
        assertTrue(picker.isFinishing());
        assertEquals(SMART, BarkModeStore.INSTANCE.assigned(3));
        // The tile is stopped and started again so it reads the new slot assignment. Its label
        // then becomes "Smart".
        tile(ModeTileService3.class, "stop");
        assertTrue(shows(tile(ModeTileService3.class, "start"), Tile.STATE_INACTIVE, "Smart", "VPN выключен"));
    }

    @Test
    public void modeTileSwitchesTheVpnToItsModeAndOffAgain() {
        // The slot is assigned before "start", so the tile labels itself with that mode from the
        // first update.
        BarkModeStore.INSTANCE.assign(2, SMART);
        Tile tile = tile(ModeTileService2.class, "start");
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Smart", "VPN выключен"));
        tile(ModeTileService2.class, "click");
        assertTrue(runs(SMART));
        assertTrue(shows(tile, Tile.STATE_ACTIVE, "Smart", "VPN включён"));
        tile(ModeTileService2.class, "click");
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Smart", "VPN выключен"));
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Stopped, 20000));
    }

    @Test
    public void modeTileSwitchesFromAnotherRunningMode() {
        BarkModeStore.INSTANCE.assign(2, SMART);
        // The toggle tile starts the fixture mode first. The slot-2 tile must stay inactive,
        // because only its own mode running counts as on.
        tile(TileService.class, "click");
        assertTrue(runs(VpnFixtures.MODE_ID));
        Tile tile = tile(ModeTileService2.class, "start");
        // Another mode runs: this slot's tile is off, and a click switches.
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Smart", "VPN выключен"));
        tile(ModeTileService2.class, "click");
        assertTrue(runs(SMART));
        assertTrue(shows(tile, Tile.STATE_ACTIVE, "Smart", "VPN включён"));
    }

    @Test
    public void failedCommandShowsOnTheTile() {
        // With VPN configuration disallowed, the command cannot be recorded. The tile shows the
        // failure subtitle and stays inactive, and the VPN stays stopped.
        restrictVpn();
        Tile tile = tile(TileService.class, "start");
        tile(TileService.class, "click");
        assertTrue(shows(tile, Tile.STATE_INACTIVE, "Polaris", "Не удалось сохранить команду VPN"));
        assertEquals(Status.Stopped, VpnFixtures.status());
    }

    /** This user may not set up VPNs: no VPN command can be recorded. */
    static void restrictVpn() {
        // Sets the restriction on the Robolectric UserManager shadow for the current user.
        shadowOf(AppHost.context().getSystemService(UserManager.class))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CONFIG_VPN, true);
    }

    @Test
    public void preferencesListTheTileModesAndSwitchTheVpn() {
        // The picker opens with an empty Intent, which carries no slot and no component. In that
        // case its title is the connect title, and a pick switches the running VPN.
        tile(TileService.class, "click");
        assertTrue(runs(VpnFixtures.MODE_ID));
        Activity picker = preferences(new Intent());
        assertEquals("Подключить режим", picker.getTitle().toString());
        ListView list = (ListView) content(picker).getChildAt(1);
        // The list holds only the two tile modes, Dynamic then Smart. The running fixture mode is
        // left out.
        assertEquals(List.of("Dynamic", "Smart"), List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppHost.listPick(picker, "Dynamic"));
        assertTrue(runs(DYNAMIC));
        // The activity only finishes after the switch completes, so this is awaited rather than
        // checked at once.
        assertTrue(AppHost.await(picker::isFinishing, 20000));
    }

    @Test
    public void failedSwitchShowsTheErrorAndKeepsTheListOpen() {
        // The failed switch shows its message in child 0, keeps the list enabled for another try,
        // leaves the activity open and the VPN stopped.
        restrictVpn();
        Activity picker = preferences(new Intent());
        assertTrue(AppHost.listPick(picker, "Smart"));
        assertEquals("Не удалось сохранить команду VPN. Повторите попытку", ((TextView) content(picker).getChildAt(0)).getText().toString());
        assertTrue(content(picker).getChildAt(1).isEnabled());
        assertFalse(picker.isFinishing());
        assertEquals(Status.Stopped, VpnFixtures.status());
    }

    @Test
    public void preferencesForTheFirstTileAssignSlotOneAndRefreshThatTile() {
        BarkModeStore.INSTANCE.assign(1, DYNAMIC);
        // A component name of ModeTileService maps to slot 1. Slot 1 holds DYNAMIC, so row 0 is
        // the checked row.
        Intent fromTile = new Intent().putExtra(Intent.EXTRA_COMPONENT_NAME, new ComponentName(AppHost.context(), ModeTileService.class));
        Activity picker = preferences(fromTile);
        ListView list = (ListView) content(picker).getChildAt(1);
        // The slot's mode is the checked row.
        assertEquals(0, list.getCheckedItemPosition());
        // The recorded tile requests are cleared so that only requests caused by the pick remain.
        // The assertions then expect exactly one request, for ModeTileService, and slot 2 left
        // unassigned.
        StatusBarShadow.tileRequests.clear();
        assertTrue(AppHost.listPick(picker, "Smart"));
        assertEquals(SMART, BarkModeStore.INSTANCE.assigned(1));
        assertNull(BarkModeStore.INSTANCE.assigned(2));
        assertEquals(List.of(new ComponentName(AppHost.context(), ModeTileService.class)), StatusBarShadow.tileRequests);
    }
}
