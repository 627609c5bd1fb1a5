/*
 * Quick Settings tile for mode slot 4, which TileService reads through modeIndex.
 */
package com.zenbefen.zenbefen.bg;

public final class ModeTileService4 extends TileService {

    public final int index;

    public ModeTileService4() {
        index = 4;
    }

    @Override
    public final int modeIndex() {
        return index;
    }
}
