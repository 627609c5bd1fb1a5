/*
 * Quick Settings tile for mode slot 6, which TileService reads through modeIndex.
 */
package com.zenbefen.zenbefen.bg;

public final class ModeTileService6 extends TileService {

    public final int index;

    public ModeTileService6() {
        index = 6;
    }

    @Override
    public final int modeIndex() {
        return index;
    }
}
