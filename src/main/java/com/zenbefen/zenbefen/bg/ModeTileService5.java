/*
 * Quick Settings tile for mode slot 5, which TileService reads through modeIndex.
 */
package com.zenbefen.zenbefen.bg;

public final class ModeTileService5 extends TileService {

    public final int index;

    public ModeTileService5() {
        index = 5;
    }

    @Override
    public final int modeIndex() {
        return index;
    }
}
