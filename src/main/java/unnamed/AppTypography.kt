/*
 * Builds the one Material 3 Typography for the app, with every style in FontFamily.Default and its
 * colour taken from AppColors, which is read when this object is first used.
 */
package unnamed

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppTypography {
    /**
     * Most styles use AppColors.error for text, one uses warning and one uses success, so those
     * palette entries also control text colour. Slots not given here keep the Typography defaults.
     * Sizes are 28, 22, 16, 14, 13, 12 and 14 sp. The bold styles add letter spacing of 3,
     * 1 and 1 sp.
     */
    val typography = Typography(
        displayLarge = TextStyle(color = AppColors.error, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 3.sp),
        titleLarge = TextStyle(color = AppColors.error, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 1.sp),
        titleMedium = TextStyle(color = AppColors.error, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default),
        bodyLarge = TextStyle(color = AppColors.error, fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
        bodyMedium = TextStyle(color = AppColors.warning, fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
        bodySmall = TextStyle(color = AppColors.success, fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
        labelLarge = TextStyle(color = AppColors.error, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 1.sp),
    )
}
