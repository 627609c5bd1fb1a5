/*
 * Base Quick Settings tile that shows and toggles the VPN, optionally tied to a mode slot through
 * modeIndex, where 0 means no slot. While listening it binds a ServiceClient and builds a
 * BarkTileState from the client's status, the session manager's tunnel and cleanup flags, the mode
 * store and any pending native command. It redraws label, state and subtitle only when they
 * change. Client callbacks post TileFlagRunnables carrying the revision read at posting time,
 * which the lifecycle methods increment. Clicks give a TileToggleAction the click sequence, intent
 * revision, assigned mode and requested state.
 */
package com.zenbefen.zenbefen.bg;

import app.bridge.HashHelper;

import app.runnable.RefreshRunnable;

import kotlin.collections.CollectionsKt;

import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;

import app.update.ServiceConfig;

import app.service.BarkTileState;
import app.service.ServiceClient;
import app.service.ServiceListener;
import app.service.TileFlagRunnable;
import app.service.TileToggleAction;
import app.service.VpnSessionManager;
import app.service.ViewItem;

import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkNativeCommand;
import com.zenbefen.zenbefen.R;

import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public class TileService extends android.service.quicksettings.TileService implements ServiceListener {

    /**
     * This tile is passed for both constructor arguments.
     */
    public final ServiceClient tileController = new ServiceClient(this, this);

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted to the main-looper handler by onStartListening and removed by onStopListening.
     */
    public final RefreshRunnable refreshTask = new RefreshRunnable(this);

    /**
     * Cached result of BarkModeStore.tileModes(), used to match the slot's assigned mode id.
     */
    public List modes = CollectionsKt.emptyList();
    /**
     * Reset to -1 in onStartListening, and updateTile reloads modes whenever this differs from the
     * store's catalog revision.
     */
    public long lastCatalogRevision = -1;
    /**
     * Volatile because onStateChanged and onBindFailed read it before handing work to the
     * main-looper handler.
     */
    public volatile long revision;
    /**
     * Incremented on each click and in onDestroy, and each TileToggleAction receives the value
     * current when it was built.
     */
    public long clickSequence;

    /**
     * When non-null, this replaces the computed subtitle. It is cleared in onStartListening and
     * whenever the intent snapshot's revision differs from lastIntentKey.
     */
    public String subtitleOverride;

    public String lastIntentKey;
    public boolean listening;
    public boolean destroyed;
    /**
     * Set when rebind throws and cleared in onStartListening. While it is set and no override
     * exists, the tile shows the retry subtitle.
     */
    public boolean hasError;

    /**
     * The last ViewItem pushed to the tile, which updateTile compares against to skip redundant
     * redraws.
     */
    public ViewItem lastState;
    public long lastRefreshTime;

    public TileService() {
    }

    public final boolean hasMode() {
        // Slots start at 1, and the base class returns 0, so a plain TileService ignores assigned
        // modes.
        return modeIndex() > 0;
    }

    public final void requestStatus() {
        // The timestamp is recorded before rebinding, so it advances even when rebind throws.
        this.lastRefreshTime = SystemClock.elapsedRealtime();
        try {
            this.tileController.rebind();
        } catch (Exception e) {
            this.hasError = true;
        }
    }

    /**
     * The shown subclasses override this with 1 through 6.
     */
    public int modeIndex() {
        return 0;
    }

    @Override
    public final void onBindFailed() {
        long current = this.revision;
        // Posts flag 1, whereas onStateChanged posts 0, together with the revision read just
        // above.
        this.handler.post(new TileFlagRunnable(this, current, 1));
    }

    @Override
    public final void onClick() {
        super.onClick();
        // A click while unbound starts a rebind but does not wait for it, so the state below is
        // computed with an unknown (null) status.
        if (!this.tileController.isBound()) {
            requestStatus();
        }
        // null for a tile without a slot.
        String assigned = hasMode() ? BarkModeStore.INSTANCE.assigned(modeIndex()) : null;
        BoxService.Companion companion = VpnSessionManager.companion;
        ServiceConfig snapshot = companion.currentIntent$app_release();
        BarkTileState tileState = computeTileState(assigned, snapshot);
        // The counter is incremented before the action is built, so each click gets a distinct
        // sequence number.
        long sequence = this.clickSequence + 1;
        this.clickSequence = sequence;
        TileToggleAction tileToggleAction = new TileToggleAction(this, sequence, snapshot.revision, assigned, tileState.nextEnabled);
        // On a locked device the toggle runs only after the user unlocks. Otherwise it runs
        // immediately.
        if (isLocked()) {
            unlockAndRun(tileToggleAction::invoke);
        } else {
            tileToggleAction.invoke();
        }
    }

    @Override
    public final void onDestroy() {
        // Bumping both counters leaves any already-built action or runnable holding a value older
        // than the current one, and all queued handler messages are then dropped.
        this.destroyed = true;
        this.clickSequence++;
        this.listening = false;
        this.revision++;
        this.tileController.unbind();
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // A second start without an onStopListening in between does nothing.
        if (this.listening) {
            return;
        }
        this.listening = true;
        this.revision++;
        // Clearing the override, error flag, last drawn view and catalog revision makes the next
        // updateTile rebuild and redraw everything.
        this.subtitleOverride = null;
        this.hasError = false;
        this.lastState = null;
        this.lastCatalogRevision = -1L;
        // The tile is drawn once before requestStatus starts a rebind.
        updateTile();
        requestStatus();
        this.handler.post(this.refreshTask);
    }

    @Override
    public final void onStopListening() {
        this.listening = false;
        this.revision++;
        // Stops the refresh loop before unbinding, and the revision bump leaves already-posted
        // TileFlagRunnables with an older value.
        this.handler.removeCallbacks(this.refreshTask);
        this.tileController.unbind();
        super.onStopListening();
    }

    /**
     * Errors reported by the client are not reflected on the tile.
     */
    @Override
    public final void onError(Alert code, String message) {
    }

    @Override
    public final void onStateChanged(Status status) {
        long current = this.revision;
        this.handler.post(new TileFlagRunnable(this, current, 0));
    }

    public final void updateTile() {
        String label;
        // Calls made while not listening, including after onDestroy, do nothing.
        if (!this.listening) {
            return;
        }
        BarkModeStore store = BarkModeStore.INSTANCE;
        String assigned = hasMode() ? store.assigned(modeIndex()) : null;
        // Modes are reloaded only for slot tiles, and only when the store's catalog revision has
        // moved.
        if (hasMode() && this.lastCatalogRevision != store.getCatalogRevision$app_release()) {
            this.modes = store.tileModes();
            this.lastCatalogRevision = store.getCatalogRevision$app_release();
        }
        BarkModeStore.Mode mode = null;
        if (hasMode()) {
            // Linear search for the first mode whose id equals the assigned id. mode stays null if
            // none matches.
            Iterator it = this.modes.iterator();
            while (true) {
                if (it.hasNext()) {
                    Object next = it.next();
                    if (Intrinsics.areEqual(((BarkModeStore.Mode) next).getId(), assigned)) {
                        mode = (BarkModeStore.Mode) next;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        BoxService.Companion companion = VpnSessionManager.companion;
        ServiceConfig snapshot = companion.currentIntent$app_release();
        // A changed intent revision drops any subtitle override.
        if (!Intrinsics.areEqual(this.lastIntentKey, snapshot.revision)) {
            this.subtitleOverride = null;
        }
        BarkTileState tileState = computeTileState(assigned, snapshot);
        String override = this.subtitleOverride;
        boolean on = tileState.on;
        String subtitle = override;
        // Priority is override, then the bind error, then a slot tile with no matching mode that a
        // click would enable, then the transition or on/off text. Example: changing true with
        // nextEnabled false picks the first transition message.
        if (subtitle == null) {
            if (this.hasError) {
                subtitle = "Служба VPN недоступна. Нажмите для повтора";
            } else if (hasMode() && mode == null && tileState.nextEnabled) {
                subtitle = "Выберите режим";
            } else {
                subtitle = tileState.changing ? !tileState.nextEnabled ? "Подключение… Нажмите для отмены" : "Переключение… Нажмите для подключения" : on ? "VPN включён" : "VPN выключен";
            }
        }
        if (hasMode()) {
            label = mode != null ? mode.getName() : null;
            if (label == null) {
                // Used when no mode matches or the matched mode has no name, and built from the
                // slot number.
                label = HashHelper.concat(modeIndex(), "Polaris · режим ");
            }
        } else {
            label = "Polaris";
        }
        ViewItem viewItem = new ViewItem(label, on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE, subtitle);
        // Identical label, state and subtitle skip every tile call.
        if (viewItem.equals(this.lastState)) {
            return;
        }
        Tile qsTile = getQsTile();
        // With no tile, nothing is drawn and lastState stays unchanged, so the next call tries
        // again.
        if (qsTile == null) {
            return;
        }
        qsTile.setLabel(label);
        Icon icon = Icon.createWithResource(this, R.drawable.ic_tile);
        qsTile.setIcon(icon);
        qsTile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        qsTile.setContentDescription(label + ". " + subtitle);
        // setSubtitle needs API 29 and setStateDescription API 30, so older releases show the
        // subtitle only in the content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qsTile.setSubtitle(subtitle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            qsTile.setStateDescription(subtitle);
        }
        qsTile.updateTile();
        // Recorded only after the tile was actually pushed.
        this.lastState = viewItem;
    }

    // on: the tile shows as active; changing: a transition is under way; nextEnabled: what a click asks for.
    public final BarkTileState computeTileState(String assigned, ServiceConfig snapshot) {
        boolean hasMode = hasMode();
        ServiceClient controller = this.tileController;
        Status status;
        // When unbound the status is null, which counts like Started for on and does not by itself
        // mark a transition.
        if (controller.isBound()) {
            status = controller.currentState();
        } else {
            status = null;
        }
        BoxService.Companion companion = VpnSessionManager.companion;
        boolean tunnelEstablished = companion.getTunnelEstablished();
        boolean nativeCleanupConfirmed = companion.getNativeCleanupConfirmed();
        BarkModeStore store = BarkModeStore.INSTANCE;
        String active = store.getActive();
        String saved = store.getSavedSelection$app_release();
        // True while a native command for this intent revision has not yet completed.
        boolean pending = BarkNativeCommand.INSTANCE.isPending$app_release(snapshot.revision);
        // The assigned mode counts as selected when it is active, or saved while nothing is active.
        boolean modeSelected = !hasMode || assigned != null
                && (Intrinsics.areEqual(active, assigned) || active == null && Intrinsics.areEqual(saved, assigned));
        // The intent snapshot targets this slot's assigned mode, and tiles without a slot always
        // match.
        boolean intentMatches = !hasMode || assigned != null && Intrinsics.areEqual(snapshot.modeID, assigned);
        boolean desiredEnabled = snapshot.desiredEnabled;
        // Example: Started, tunnel up, mode selected and nothing pending gives on=true. With a
        // pending command, on stays true only if the intent enables this same mode.
        boolean on = (status == null || status == Status.Started) && tunnelEstablished && modeSelected
                && (!pending || desiredEnabled && intentMatches);
        // While pending, a click enables unless the intent already enables this mode. Otherwise it
        // enables only when the tunnel is down or another mode is selected, and not while this
        // mode's enable intent is still Starting or awaiting native cleanup.
        boolean nextEnabled = pending ? !desiredEnabled || !intentMatches
                : (!tunnelEstablished || !modeSelected) && (status != Status.Starting || !desiredEnabled || !intentMatches)
                && (nativeCleanupConfirmed || !desiredEnabled || !intentMatches);
        // True when a command is pending, the status is Starting or Stopping, the status is
        // Started without a tunnel, or native cleanup is unconfirmed while the tunnel is down.
        boolean changing = !(!pending && status != Status.Starting && status != Status.Stopping
                && (status != Status.Started || tunnelEstablished) && (nativeCleanupConfirmed || tunnelEstablished));
        return new BarkTileState(on, changing, nextEnabled);
    }
}
