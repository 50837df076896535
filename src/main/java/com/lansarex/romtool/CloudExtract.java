/*
 * Defines the cloud-extract navigation entry as one shared instance, CLOUD_EXTRACT, which passes
 * its id, label and filled and outlined Cloud icons to NavItem.
 */
package com.lansarex.romtool;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloudKt;
import androidx.compose.ui.graphics.vector.ImageVector;

public final class CloudExtract extends NavItem {
    public static final CloudExtract CLOUD_EXTRACT = new CloudExtract("cloud_extract", "云提取", CloudKt.getCloud(Icons.Filled.INSTANCE), androidx.compose.material.icons.outlined.CloudKt.getCloud(Icons.Outlined.INSTANCE));

    @Override
    public final boolean equals(Object other) {
        // Equality depends only on type, so any two CloudExtract objects are equal; the fixed
        // hashCode below keeps hashing consistent with that.
        return this == other || (other instanceof CloudExtract);
    }

    @Override
    public final int hashCode() {
        return 1589942887;
    }

    @Override
    public final String toString() {
        return "CloudExtract";
    }

    public CloudExtract(String id, String label, ImageVector filledIcon, ImageVector outlinedIcon) {
        super(id, label, filledIcon, outlinedIcon);
    }
}
