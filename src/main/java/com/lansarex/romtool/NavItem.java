/*
 * Base for navigation entries, holding the id, display label and filled and outlined icons that
 * each subclass passes in once through the constructor.
 */
package com.lansarex.romtool;

import androidx.compose.ui.graphics.vector.ImageVector;

public abstract class NavItem {
    public final String id;
    public final String label;
    public final ImageVector filledIcon;
    public final ImageVector outlinedIcon;

    public NavItem(String id, String label, ImageVector filledIcon, ImageVector outlinedIcon) {
        this.id = id;
        this.label = label;
        this.filledIcon = filledIcon;
        this.outlinedIcon = outlinedIcon;
    }
}
