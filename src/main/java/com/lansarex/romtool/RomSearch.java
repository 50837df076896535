/*
 * Defines the ROM-search navigation entry as one shared instance, ROM_SEARCH, with id
 * "rom_search", its label and filled and outlined Search icons.
 */
package com.lansarex.romtool;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.SearchKt;
import androidx.compose.ui.graphics.vector.ImageVector;

public final class RomSearch extends NavItem {
    public static final RomSearch ROM_SEARCH = new RomSearch("rom_search", "ROM检索", SearchKt.getSearch(Icons.Filled.INSTANCE), androidx.compose.material.icons.outlined.SearchKt.getSearch(Icons.Outlined.INSTANCE));

    @Override
    public final boolean equals(Object other) {
        // For a different reference, any RomSearch still counts as equal, which the constant
        // hashCode below matches.
        if (this != other) {
            return other instanceof RomSearch;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -1107641443;
    }

    @Override
    public final String toString() {
        return "RomSearch";
    }

    public RomSearch(String id, String label, ImageVector filledIcon, ImageVector outlinedIcon) {
        super(id, label, filledIcon, outlinedIcon);
    }
}
