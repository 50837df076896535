/*
 * Defines the app palette as static long fields built with Compose's ColorKt.Color from literal
 * colour values, which AppColors turns into Compose Color objects. Thirteen fields are assigned in
 * the static block and five in their declarations, and all are final, so the palette is fixed once
 * the class loads.
 */
package unnamed;

import androidx.compose.ui.graphics.ColorKt;

public abstract class AppColorValues {
    public static final long background;
    public static final long border;
    public static final long error;
    public static final long muted;
    public static final long outline;
    public static final long primary;
    public static final long primaryVariant;
    public static final long secondary;
    public static final long surface;
    public static final long surfaceVariant;
    public static final long success;
    public static final long tertiary;
    public static final long warning;
    /**
     * brand and accent repeat the values of primary and primaryVariant. Change them together to
     * keep them matching.
     */
    public static final long brand = ColorKt.Color(4285942690L);
    public static final long info = ColorKt.Color(4283096704L);
    public static final long highlight = ColorKt.Color(4294929259L);
    public static final long accent = ColorKt.Color(4284907242L);
    /**
     * The literal fits in an int, so the int overload of Color is used; it yields the same kind of
     * long as the other fields.
     */
    public static final long overlay = ColorKt.Color(1298562794);

    static {
        primary = ColorKt.Color(4285942690L);
        primaryVariant = ColorKt.Color(4284907242L);
        secondary = ColorKt.Color(4293956603L);
        tertiary = ColorKt.Color(4279176995L);
        surface = ColorKt.Color(4279900734L);
        surfaceVariant = ColorKt.Color(4280953434L);
        background = ColorKt.Color(4280163900L);
        // Most typography styles also use error as their text colour, so editing it recolours
        // headings and body text.
        error = ColorKt.Color(4292927712L);
        warning = ColorKt.Color(4288716992L);
        success = ColorKt.Color(4284506240L);
        border = ColorKt.Color(4279900728L);
        muted = ColorKt.Color(4283453552L);
        outline = ColorKt.Color(2573631210L);
    }
}
