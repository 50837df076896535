/*
 * Converts each long from AppColorValues into a Compose Color by reinterpreting its bits as ULong,
 * so both objects always describe the same colours. text and textSecondary are not palette entries
 * of their own.
 */
package unnamed

import androidx.compose.ui.graphics.Color

/** The palette of [AppColorValues] as Compose colours, with the text colours the screens use. */
object AppColors {
    val background = Color(AppColorValues.background.toULong())
    val border = Color(AppColorValues.border.toULong())
    val error = Color(AppColorValues.error.toULong())
    val muted = Color(AppColorValues.muted.toULong())
    val primary = Color(AppColorValues.primary.toULong())
    val primaryVariant = Color(AppColorValues.primaryVariant.toULong())
    val secondary = Color(AppColorValues.secondary.toULong())
    val surface = Color(AppColorValues.surface.toULong())
    val surfaceVariant = Color(AppColorValues.surfaceVariant.toULong())
    val success = Color(AppColorValues.success.toULong())
    val tertiary = Color(AppColorValues.tertiary.toULong())
    val warning = Color(AppColorValues.warning.toULong())
    val brand = Color(AppColorValues.brand.toULong())
    val info = Color(AppColorValues.info.toULong())
    val highlight = Color(AppColorValues.highlight.toULong())
    val accent = Color(AppColorValues.accent.toULong())
    val overlay = Color(AppColorValues.overlay.toULong())
    val outline = Color(AppColorValues.outline.toULong())
    /**
     * Aliases of error and warning, so changing either value in AppColorValues also changes the
     * default text colours.
     */
    val text = error
    val textSecondary = warning
}
