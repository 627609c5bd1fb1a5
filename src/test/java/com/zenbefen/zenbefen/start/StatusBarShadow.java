package com.zenbefen.zenbefen.start;

import android.app.StatusBarManager;
import android.content.ComponentName;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStatusBarManager;

/**
 * The status bar's part of TileService.requestListeningState, which Robolectric leaves to a
 * system service that is not there: each request to refresh a tile is kept in tileRequests.
 */
@Implements(StatusBarManager.class)
public class StatusBarShadow extends ShadowStatusBarManager {
    public static final List<ComponentName> tileRequests = new ArrayList<>();

    @Implementation(minSdk = 33)
    protected void requestTileServiceListeningState(ComponentName component) {
        tileRequests.add(component);
    }

    @Resetter
    public static void reset() {
        ShadowStatusBarManager.reset();
        tileRequests.clear();
    }
}
