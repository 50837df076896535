package unnamed;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

public abstract class AppTypography {
    /**
     * Most styles use AppColors.error for text, one uses warning and one uses success, so those
     * palette entries also control text colour. Slots passed as null take the Typography default
     * styles. Sizes are 28, 22, 16, 14, 13, 12 and 14 sp. The bold styles add letter spacing of 3,
     * 1 and 1 sp.
     */
    public static final Typography typography = new Typography(
            new TextStyle(AppColors.error, TextUnitKt.getSp(28), FontWeight.Companion.getBold(), null, null, FontFamily.Companion.getDefault(), null, TextUnitKt.getSp(3), null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777048, null),
            null, null, null, null, null,
            new TextStyle(AppColors.error, TextUnitKt.getSp(22), FontWeight.Companion.getBold(), null, null, FontFamily.Companion.getDefault(), null, TextUnitKt.getSp(1), null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777048, null),
            new TextStyle(AppColors.error, TextUnitKt.getSp(16), FontWeight.Companion.getSemiBold(), null, null, FontFamily.Companion.getDefault(), null, 0L, null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777176, null),
            null,
            new TextStyle(AppColors.error, TextUnitKt.getSp(14), FontWeight.Companion.getNormal(), null, null, FontFamily.Companion.getDefault(), null, 0L, null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777176, null),
            new TextStyle(AppColors.warning, TextUnitKt.getSp(13), FontWeight.Companion.getNormal(), null, null, FontFamily.Companion.getDefault(), null, 0L, null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777176, null),
            new TextStyle(AppColors.success, TextUnitKt.getSp(12), FontWeight.Companion.getNormal(), null, null, FontFamily.Companion.getDefault(), null, 0L, null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777176, null),
            new TextStyle(AppColors.error, TextUnitKt.getSp(14), FontWeight.Companion.getBold(), null, null, FontFamily.Companion.getDefault(), null, TextUnitKt.getSp(1), null, null, null, 0L, null, null, null, null, null, 0L, null, null, null, null, null, null, 16777048, null),
            null, null, 24894, null);
}
