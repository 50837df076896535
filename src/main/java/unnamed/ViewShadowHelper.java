package unnamed;

import android.text.StaticLayout;
import android.view.View;

/**
 * Each method only forwards to one framework setter. The shadow setters take the value first and
 * the target second.
 */
public abstract class ViewShadowHelper {
    public static void setSpotShadowColor(int color, View view) {
        view.setOutlineSpotShadowColor(color);
    }

    public static void setLineSpacingFallbacks(StaticLayout.Builder builder, boolean useFallbacks) {
        builder.setUseLineSpacingFromFallbacks(useFallbacks);
    }

    public static void setAmbientShadowColor(int color, View view) {
        view.setOutlineAmbientShadowColor(color);
    }
}
