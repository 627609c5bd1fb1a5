/*
 * Quick Settings tile for mode slot 1, which TileService reads through modeIndex.
 */
package com.zenbefen.zenbefen.bg;

public final class ModeTileService extends TileService {

    public final int index;

    public ModeTileService() {
        index = 1;
    }

    @Override
    public final int modeIndex() {
        return index;
    }
}
